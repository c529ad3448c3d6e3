/*
 * Shows one screen of live channels, movies or series fetched through XuiApi with the stored
 * session credentials, sorted alphabetically, with a floating letter that follows the scroll
 * position. onCreate binds the views, reads the intent extras, then calls loadSession before
 * loadContent, because loadContent reads the lateinit api, username and password. loadContent runs
 * in a coroutine, installs the adapter and the scroll listener, and leaves loadedItems and
 * allLiveItems for openItem. For live lists the adapter gets loadChannelEpg, which fetches each
 * channel's programme once, caches the text by stream_id and uses epgLoading to stop duplicate
 * requests.
 */
package com.zallavo.app

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.launch

class ContentActivity : NovaActivity() {
    private lateinit var session: NovaSession
    private lateinit var username: String
    private lateinit var password: String
    private lateinit var api: XuiApi
    private lateinit var titleText: TextView
    private lateinit var errorText: TextView
    private lateinit var progress: ProgressBar
    private lateinit var list: RecyclerView
    private lateinit var currentLetter: TextView
    /**
     * The sorted list currently shown; updateCurrentLetter indexes it by adapter position, and it
     * is the zapping catalog when allLiveItems is empty.
     */
    private var loadedItems: List<JsonObject> = emptyList()
    // Catálogo completo de TV en vivo, independiente del filtro de categoría visible.
    private var allLiveItems: List<JsonObject> = emptyList()
    /**
     * Finished meta text per stream_id, including the plain "EN VIVO" fallback after a failure, so
     * a failed lookup is not retried while this activity lives.
     */
    private val epgCache = mutableMapOf<String, String>()
    /**
     * Stream ids whose EPG request is still running.
     */
    private val epgLoading = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content)
        titleText = findViewById(R.id.titleText)
        errorText = findViewById(R.id.errorText)
        progress = findViewById(R.id.progress)
        list = findViewById(R.id.contentList)
        currentLetter = findViewById(R.id.currentLetter)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        titleText.text = intent.getStringExtra("title") ?: "Contenido"
        val type = intent.getStringExtra("type") ?: "live"
        // Example: a phone with smallest width 411dp gets 2 columns, while a 600dp tablet or any
        // television gets 4.
        val columns = if (isTelevision() || resources.configuration.smallestScreenWidthDp >= 600) 4 else 2
        list.layoutManager = GridLayoutManager(this, columns)
        // "0" means no category filter; live lists filter locally with it, and other types pass it
        // to contentByCategory.
        val categoryId = intent.getStringExtra("category_id") ?: "0"
        errorText.isFocusable = true
        // Retry reruns the same load with the session already read, clearing the message and
        // showing the spinner first.
        errorText.setOnClickListener {
            errorText.text = ""
            progress.visibility = View.VISIBLE
            loadContent(type, categoryId)
        }
        loadSession()
        loadContent(type, categoryId)
    }

    private fun loadSession() {
        session = SessionStore.read(this)
        username = session.username
        password = session.password
        api = ApiProvider.api(session)
    }

    private fun loadContent(type: String, categoryId: String) {
        lifecycleScope.launch {
            runCatching {
                when (type) {
                    "live" -> {
                        // Live always downloads the whole catalog and filters here, so
                        // allLiveItems can feed zapping; the other types are filtered by the
                        // server.
                        val all = api.content(username, password, "get_live_streams").map { it.asJsonObject }
                        allLiveItems = all
                        if (categoryId != "0") all.filter { it.stringOrNull("category_id") == categoryId } else all
                    }
                    "vod" -> api.contentByCategory(username, password, "get_vod_streams", categoryId).map { it.asJsonObject }
                    "series" -> api.contentByCategory(username, password, "get_series", categoryId).map { it.asJsonObject }
                    else -> api.contentByCategory(username, password, "get_live_streams", categoryId).map { it.asJsonObject }
                }
            }.onSuccess { items ->
                val sortedItems = items.sortedBy { item ->
                    alphabeticalKey(item.stringOrNull("name") ?: item.stringOrNull("title").orEmpty())
                }
                // Sorted by alphabeticalKey of name, or title when name is missing, so "Ángel"
                // sorts as "angel", before "avenida".
                loadedItems = sortedItems
                progress.visibility = View.GONE
                // Only live lists get an EPG loader; for movies and series the callback is null.
                list.adapter = ContentAdapter(sortedItems, type, { item -> openItem(type, item) }, if (type == "live") { item, meta -> loadChannelEpg(item, meta) } else null)
                currentLetter.isVisible = sortedItems.isNotEmpty()
                updateCurrentLetter(0)
                // Clearing old listeners first keeps a retry from stacking a second
                // letter-updating listener.
                list.clearOnScrollListeners()
                list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        // findFirstVisibleItemPosition returns -1 when nothing is laid out;
                        // coercing to 0 shows the first item's letter.
                        updateCurrentLetter((recyclerView.layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition()?.coerceAtLeast(0) ?: 0)
                    }
                })
                // D-pad: posiciona el foco en el primer elemento tan pronto
                // como la lista esté dibujada.
                list.post { list.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
            }.onFailure { showError(it) }
        }
    }

    private fun updateCurrentLetter(position: Int) {
        val value = loadedItems.getOrNull(position)?.let { item ->
            item.stringOrNull("name") ?: item.stringOrNull("title")
        }.orEmpty().trim()
        // Example: "Ñandú" becomes "nandu", giving "N"; names starting with a digit or symbol, or
        // an empty list, show "#".
        val letter = alphabeticalKey(value).firstOrNull()?.takeIf { it.isLetter() }
        currentLetter.text = letter?.toString()?.uppercase(Locale.ROOT) ?: "#"
    }

    private fun openItem(type: String, item: JsonObject) {
        if (type == "series") {
            startActivity(Intent(this, SeriesDetailActivity::class.java)
                .putExtra("series_id", item.stringOrNull("series_id"))
                .putExtra("name", item.stringOrNull("name"))
                .putExtra("cover", item.stringOrNull("cover")))
            return
        }
        if (type == "live") {
            // La lista quedó filtrada por categoría, pero el zapping necesita
            // el catálogo completo.
            val catalog = if (allLiveItems.isEmpty()) loadedItems else allLiveItems
            // Channels without stream_id are dropped, so queue positions can differ from list
            // positions.
            PlaybackQueue.items = catalog.mapNotNull { source ->
                val sourceId = source.stringOrNull("stream_id") ?: return@mapNotNull null
                val sourceExtension = source.stringOrNull("container_extension") ?: "ts"
                val sourceName = source.stringOrNull("name") ?: "Canal"
                // direct_source is used only when it is an http or https URL; otherwise the URL is
                // built from the session.
                val sourceUrl = source.stringOrNull("direct_source")?.takeIf { value -> value.startsWith("http://") || value.startsWith("https://") }
                    ?: session.streamUrl("live", sourceId, sourceExtension)
                val sourceImage = source.stringOrNull("stream_icon")
                PlaybackItem(sourceId, sourceName, sourceUrl, sourceImage, sourceExtension)
            }
            // The tapped channel is found by stream_id; if none matches, indexOfFirst gives -1 and
            // playback starts at the first queue entry.
            PlaybackQueue.index = PlaybackQueue.items.indexOfFirst { value -> value.id == item.stringOrNull("stream_id") }.coerceAtLeast(0)
            val current = PlaybackQueue.current()
            current?.let {
                // History records the channel the queue resolved to, with the tapped item's
                // extension.
                LiveHistoryStore.add(this, LibraryItem(it.id, "live", it.name, it.image, item.stringOrNull("container_extension") ?: "ts"))
            }
            startActivity(Intent(this, PlayerActivity::class.java)
                .putExtra("stream_url", current?.url)
                .putExtra("playback_mode", "live")
                .putExtra("content_id", current?.id)
                .putExtra("content_image", current?.image)
                .putExtra("content_extension", item.stringOrNull("container_extension") ?: "ts")
                .putExtra("title", current?.name))
            return
        }
        // Movies and any other type without a stream_id do nothing on tap.
        val id = item.stringOrNull("stream_id") ?: return
        val extension = item.stringOrNull("container_extension") ?: "mp4"
        val image = item.stringOrNull("stream_icon") ?: item.stringOrNull("movie_image") ?: item.stringOrNull("cover")
        startActivity(Intent(this, MovieDetailActivity::class.java)
            .putExtra("movie_id", id)
            .putExtra("name", item.stringOrNull("name") ?: "Película")
            .putExtra("cover", image)
            .putExtra("extension", extension))
    }

    private fun showError(error: Throwable) {
        progress.visibility = View.GONE
        errorText.text = "No fue posible cargar el contenido.\nPresiona aquí para reintentar."
        // The error text is focusable, so moving focus to it lets a remote user press it to retry.
        errorText.requestFocus()
    }

    private fun loadChannelEpg(item: JsonObject, meta: TextView) {
        val streamId = item.stringOrNull("stream_id") ?: return
        val cached = epgCache[streamId]
        if (cached != null) {
            meta.text = cached
            return
        }
        // add returns false when a request for this channel is already running, so rebinding a
        // view during the fetch starts no second request.
        if (!epgLoading.add(streamId)) return
        meta.text = "●  EN VIVO · Cargando programación…"
        lifecycleScope.launch {
            val text = runCatching {
                val json = api.shortEpg(username, password, streamId = streamId)
                val listings = (json["epg_listings"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
                // The first listing is treated as the current programme and the second as the next
                // one, both decoded by decodeEpg.
                val first = listings.getOrNull(0)?.stringOrNull("title")?.decodeEpg()
                val second = listings.getOrNull(1)?.stringOrNull("title")?.decodeEpg()
                when {
                    !first.isNullOrBlank() && !second.isNullOrBlank() -> "AHORA: $first  ·  DESPUÉS: $second"
                    !first.isNullOrBlank() -> "AHORA: $first"
                    else -> "●  EN VIVO"
                }
            }.getOrElse { _ -> "●  EN VIVO" }
            // The result, fallback included, is cached before display so later binds read it
            // synchronously.
            epgLoading.remove(streamId)
            epgCache[streamId] = text
            // Views are recycled; the text is written only if the view's tag still holds this
            // stream_id, so another channel's row is not overwritten.
            if (meta.tag == streamId) meta.text = text
        }
    }

    /**
     * Decodes Base64 as UTF-8 and keeps it only if it has a letter or digit; a decoding error or a
     * result without one returns the original string unchanged.
     */
    private fun String.decodeEpg(): String = runCatching {
        String(Base64.decode(this, Base64.DEFAULT), StandardCharsets.UTF_8).takeIf { it.any { character -> character.isLetterOrDigit() } }
    }.getOrNull().orEmpty().ifBlank { this }
}

// Sort key without diacritics, lower-cased.
fun alphabeticalKey(value: String): String = Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
    .replace("\\p{M}+".toRegex(), "")
    .lowercase(Locale("es", "GT"))
