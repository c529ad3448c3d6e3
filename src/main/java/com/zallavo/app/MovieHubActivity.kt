/*
 * Shows a browsable hub of category rows for movies, series or live channels, chosen by the "type"
 * extra. onCreate reads the session and builds the API client, then loadRows either reuses rows
 * from ContentHubCache or fetches categories and streams in a coroutine. Fetched rows get a
 * leading row of the 30 newest cards, are cached when non-empty, and are stored in categoryRows
 * before displayRows builds the adapter. openCard later reuses categoryRows to build the live
 * playback queue, and toHubCard turns each JSON entry into a card.
 */
package com.zallavo.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class MovieHubActivity : NovaActivity() {
    private lateinit var session: NovaSession
    private lateinit var api: XuiApi
    private lateinit var progress: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var rowsView: RecyclerView
    /**
     * "series" and "live" select their own API actions and titles; any other value is handled like
     * "vod", but the history row in displayRows is only added for exactly "vod".
     */
    private var type = "vod"
    private var categoryRows: List<MovieRow> = emptyList()
    /**
     * Becomes true only after categoryRows holds a result, so onResume does nothing while the
     * first load is still running or has failed.
     */
    private var loaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_movie_hub)
        type = intent.getStringExtra("type") ?: "vod"
        progress = findViewById(R.id.progress); errorText = findViewById(R.id.errorText); rowsView = findViewById(R.id.movieRows)
        rowsView.layoutManager = LinearLayoutManager(this)
        rowsView.itemAnimator = null
        rowsView.setItemViewCacheSize(6)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener{finish()}
        findViewById<TextView>(R.id.hubTitle).text = if (type == "series") "Series" else if (type == "live") "TV en vivo" else "Películas"
        findViewById<TextView>(R.id.hubSubtitle).text = if (type == "series") "Tus historias, temporada tras temporada" else if (type == "live") "Todos tus canales, sin perder tiempo" else "Historias para todos los gustos"
        errorText.isFocusable = true
        // A session that could not be read is read again by the retry before the rows load.
        fun openSession() = runCatching { session = SessionStore.read(this); api = ApiProvider.api(session) }
            .onSuccess { loadRows() }
            .onFailure { showError("No fue posible recuperar la sesión.") }
        // The retry hides the error and shows the spinner first; with a session already read, only
        // the rows are requested again.
        errorText.setOnClickListener { errorText.visibility = View.GONE; progress.visibility = View.VISIBLE; if (::session.isInitialized) loadRows() else openSession() }
        openSession()
    }

    override fun onResume() {
        super.onResume()
        if (!loaded) return
        if (rowsView.adapter == null) displayRows()
    }

    private fun loadRows() {
        // Rows are cached per server, user and type, e.g. "baseUrl|username|series", so switching
        // account or section never reuses another list.
        val cacheKey = "${session.baseUrl}|${session.username}|$type"
        // A cache hit returns without any network call; the cached list already contains the
        // newest row built on the first load.
        ContentHubCache.get(cacheKey)?.let { rows ->
            categoryRows = rows
            loaded = true
            progress.visibility = View.GONE
            displayRows()
            return
        }
        lifecycleScope.launch {
            runCatching {
                val categoryAction = if (type == "series") "get_series_categories" else if (type == "live") "get_live_categories" else "get_vod_categories"
                val streamAction = if (type == "series") "get_series" else if (type == "live") "get_live_streams" else "get_vod_streams"
                // Entries that are not JSON objects are dropped, so a malformed element never
                // reaches stringOrNull.
                val categories = api.content(session.username, session.password, categoryAction).mapNotNull{ it.takeIf(JsonElement::isJsonObject)?.asJsonObject }
                if (type == "live") {
                    // Fetch the complete list once, then distribute it locally by category.
                    val allStreams = api.content(session.username, session.password, streamAction).mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject }
                    // Categories without category_id are skipped, and streams are matched to
                    // categories by string equality, so a stream whose category is not listed
                    // never appears.
                    categories.mapNotNull { category ->
                        val id = category.stringOrNull("category_id") ?: return@mapNotNull null
                        val title = category.stringOrNull("category_name") ?: "Canales"
                        val movies = allStreams
                            .filter { it.stringOrNull("category_id") == id }
                            .mapNotNull { it.toHubCard(type, session) }
                            .sortedWith(compareByDescending<MovieCard> { it.addedAt }.thenBy { it.name.lowercase() })
                        if (movies.isEmpty()) null else MovieRow(id, title, movies, contentType = type)
                    }
                } else categories.mapNotNull { category ->
                    val id = category.stringOrNull("category_id") ?: return@mapNotNull null
                    // Each category request is wrapped separately, so one failing category is
                    // dropped as null instead of failing the whole load; only a failed category
                    // list reaches onFailure.
                    runCatching {
                        val title = category.stringOrNull("category_name") ?: "Contenido"
                        val movies = api.contentByCategory(session.username, session.password, streamAction, id)
                            .mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject?.toHubCard(type, session) }
                            .sortedWith(compareByDescending<MovieCard> { it.addedAt }.thenBy { it.name.lowercase() })
                        if (movies.isEmpty()) null else MovieRow(id, title, movies, contentType = type)
                    }.getOrElse { null }
                }
            }.onSuccess { loaded ->
                val newest = loaded.flatMap { it.movies }
                    .distinctBy { it.id }
                    .sortedWith(compareByDescending<MovieCard> { it.addedAt }.thenBy { it.name.lowercase() })
                    .take(30)
                categoryRows = buildList {
                    if (newest.isNotEmpty()) add(MovieRow("0", "Recientemente agregadas", newest, false, type))
                    addAll(loaded)
                }
                // An empty catalog is not cached, so the error text's retry asks the server again.
                if (categoryRows.isNotEmpty()) ContentHubCache.put(cacheKey, categoryRows)
                // The qualified name is needed because the lambda parameter named loaded hides the
                // field.
                this@MovieHubActivity.loaded = true
                progress.visibility = View.GONE
                displayRows()
            }.onFailure { showError("No fue posible cargar el contenido.") }
        }
    }

    private fun displayRows() {
        val rows = if (type == "vod") {
            // History is read again on every display, carrying each movie's saved position and
            // duration.
            val history = MovieProgressStore.list(this).map { MovieCard(it.id, it.name, it.image, it.extension, it.position, it.duration, "vod") }
            buildList {
                // The newest row is picked by its title and placed first, with "Continuar viendo"
                // right after it and the remaining categories below.
                categoryRows.firstOrNull { it.title == "Recientemente agregadas" }?.let(::add)
                if (history.isNotEmpty()) add(MovieRow("", "Continuar viendo", history, false, "vod"))
                addAll(categoryRows.filterNot { it.title == "Recientemente agregadas" })
            }
        } else categoryRows
        // Television devices and screens at least 600dp wide get 4 columns; phones get 2.
        val columns = if (isTelevision() || resources.configuration.smallestScreenWidthDp >= 600) 4 else 2
        rowsView.adapter = MovieRowsAdapter(rows, columns, this::openCard, this::openAll)
        // Logs the row and card counts that were actually handed to the adapter, together with
        // memory details.
        NovaTelemetry.event(
            this,
            "catalog_rendered",
            NovaTelemetry.memoryDetails() + mapOf(
                "type" to type,
                "rows" to rows.size,
                "cards" to rows.sumOf { it.movies.size }
            )
        )
        // With no rows the error text appears, and its retry calls loadRows again because the
        // session is already set.
        if (rows.isEmpty()) showError("No hay contenido disponible.") else focusFirstContent()
    }

    private fun focusFirstContent() {
        // Waits for the first row to be laid out, then focuses its first card.
        rowsView.post {
            rowsView.scrollToPosition(0)
            // The second post runs after the scroll has laid out row 0; if that holder is not a
            // MovieRowsAdapter.Holder nothing is focused.
            rowsView.post {
                val firstRow = rowsView.findViewHolderForAdapterPosition(0) as? MovieRowsAdapter.Holder
                val movies = firstRow?.movies ?: return@post
                movies.post { movies.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
            }
        }
    }

    /**
     * The category screen opens only if ParentalControl allows the row title, and it receives the
     * row's type, category id and title.
     */
    fun openAll(row: MovieRow) = ParentalControl.ensureAllowed(this, row.title) {
        startActivity(Intent(this, ContentActivity::class.java).putExtra("type", row.contentType).putExtra("category_id", row.categoryId).putExtra("title", row.title))
    }
    /**
     * Series open their detail screen, live cards start playback directly, and anything else opens
     * the movie detail screen.
     */
    fun openCard(card: MovieCard) {
        if (card.contentType == "series") startActivity(Intent(this, SeriesDetailActivity::class.java).putExtra("series_id", card.id).putExtra("name", card.name).putExtra("cover", card.image))
        else if (card.contentType == "live") {
            // The queue spans every loaded live card in row order, with duplicates from the newest
            // row removed, and prefers a card's direct URL over the session-built one.
            PlaybackQueue.items = categoryRows.flatMap { it.movies }.filter { it.contentType == "live" }.distinctBy { it.id }.map {
                PlaybackItem(it.id, it.name, it.directUrl ?: session.streamUrl("live", it.id, it.extension), it.image, it.extension)
            }
            // If the card is not in the queue, indexOfFirst gives -1 and the index falls back to
            // 0.
            PlaybackQueue.index = PlaybackQueue.items.indexOfFirst { it.id == card.id }.coerceAtLeast(0)
            // The channel is recorded in live history before the player starts.
            LiveHistoryStore.add(this, LibraryItem(card.id, "live", card.name, card.image, card.extension))
            startActivity(Intent(this, PlayerActivity::class.java)
                .putExtra("stream_url", card.directUrl ?: session.streamUrl("live", card.id, card.extension))
                .putExtra("playback_mode", "live")
                .putExtra("content_id", card.id)
                .putExtra("content_image", card.image)
                .putExtra("content_extension", card.extension)
                .putExtra("title", card.name))
        }
        else startActivity(Intent(this, MovieDetailActivity::class.java).putExtra("movie_id", card.id).putExtra("name", card.name).putExtra("cover", card.image).putExtra("extension", card.extension))
    }
    /**
     * The error text takes focus so a remote can press it to retry.
     */
    private fun showError(message: String) { progress.visibility = View.GONE; errorText.text = "$message\nPresiona aquí para reintentar."; errorText.visibility = View.VISIBLE; errorText.requestFocus() }
}

// Convierte una entrada del catálogo en tarjeta; sin identificador no hay tarjeta.
private fun JsonObject.toHubCard(type: String, session: NovaSession): MovieCard? {
    // Series use series_id and other types use stream_id; an entry without it yields no card.
    val id = if (type == "series") {
        stringOrNull("series_id")
    } else {
        stringOrNull("stream_id")
    } ?: return null

    // Without container_extension, live streams default to "ts" and others to "mp4".
    val extension = stringOrNull("container_extension") ?: if (type == "live") "ts" else "mp4"
    val direct = stringOrNull("direct_source")
        ?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
    val image = stringOrNull("stream_icon") ?: stringOrNull("cover") ?: stringOrNull("movie_image")
    // A non-numeric "added" falls back to last_modified and then to 0, which puts the card last in
    // newest-first order.
    val added = stringOrNull("added")?.toLongOrNull()
        ?: stringOrNull("last_modified")?.toLongOrNull()
        ?: 0L

    return MovieCard(
        id = id,
        name = stringOrNull("name") ?: "Contenido",
        image = image,
        extension = extension,
        addedAt = added,
        contentType = type,
        directUrl = direct
    )
}
