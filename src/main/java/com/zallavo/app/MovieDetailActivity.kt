/*
 * Shows a movie's detail screen: title and cover are filled from the launching intent at once,
 * then full info is fetched through ApiProvider with the stored session and the screen is redrawn
 * from it. The item field holds whatever is currently shown, and play, favorite and play-label
 * logic all read it. When the fetch sets directSource, that URL is used instead of one built from
 * the session. Play passes everything to PlayerActivity as extras, including the saved resume
 * position, and onResume refreshes the play label after returning.
 */
package com.zallavo.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.ImageRequest

import com.google.gson.JsonObject

import kotlinx.coroutines.launch

class MovieDetailActivity : NovaActivity() {
    /**
     * Read from SessionStore in onCreate; loadInfo and play both use it.
     */
    private lateinit var session: NovaSession
    private lateinit var coverView: ImageView
    private lateinit var titleView: TextView
    private lateinit var metaView: TextView
    private lateinit var plotView: TextView
    private lateinit var playButton: Button
    private lateinit var favoriteButton: Button
    private lateinit var progress: ProgressBar
    private lateinit var error: TextView
    /**
     * Starts as the intent-based placeholder and is replaced by the fetched version.
     */
    private var item: LibraryItem? = null
    /**
     * Null unless the info response gave an http or https URL; play then builds the URL from the
     * session.
     */
    private var directSource: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_detail)
        coverView = findViewById(R.id.movieCover)
        titleView = findViewById(R.id.movieTitle)
        metaView = findViewById(R.id.movieMeta)
        plotView = findViewById(R.id.moviePlot)
        playButton = findViewById(R.id.playButton)
        favoriteButton = findViewById(R.id.favoriteButton)
        progress = findViewById(R.id.progress)
        error = findViewById(R.id.errorText)

        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        val id = intent.getStringExtra("movie_id")
        // Without an id nothing can be fetched or played, so setup stops here and the play and
        // favorite listeners are never attached.
        if (id.isNullOrBlank()) return showError("Esta película no tiene un identificador válido.")

        // Placeholder built from the extras with defaults, so title, cover and favorite state work
        // before the network call returns.
        val initial = LibraryItem(
            id = id,
            type = "movie",
            name = intent.getStringExtra("name") ?: "Película",
            image = intent.getStringExtra("cover"),
            extension = intent.getStringExtra("extension") ?: "mp4"
        )
        item = initial
        displayBasic(initial)
        // Reading the session and starting the fetch share one guard; if either throws, play is
        // disabled and an error is shown.
        runCatching {
            session = SessionStore.read(this)
            loadInfo(id)
        }.onFailure {
            playButton.isEnabled = false
            showError("No fue posible recuperar la sesión.")
        }
        playButton.setOnClickListener { play() }
        // The label is refreshed after the toggle so it reflects the new favorite state.
        favoriteButton.setOnClickListener { item?.let { FavoritesStore.toggle(this, it) }; updateFavorite() }
        updateFavorite()
        playButton.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // Progress may have been saved during playback, so the label can switch from play to
        // continue here.
        item?.let { updatePlayButton(it.id) }
    }

    private fun displayBasic(movie: LibraryItem) {
        titleView.text = movie.name
        val loader = Coil.imageLoader(coverView.context)
        val request = ImageRequest.Builder(coverView.context).data(movie.image).target(coverView)
            .crossfade(true).placeholder(R.drawable.ic_nova).error(R.drawable.ic_nova)
            .build()
        loader.enqueue(request)
        // Runs for both the placeholder and the fetched item, so the cover is requested again
        // after the fetch.
        updatePlayButton(movie.id)
    }

    private fun loadInfo(id: String) {
        lifecycleScope.launch {
            runCatching { ApiProvider.api(session).vodInfo(session.username, session.password, id = id) }
                .onSuccess { response ->
                    val info = response.objectOrNull("info") ?: JsonObject()
                    val data = response.objectOrNull("movie_data") ?: JsonObject()
                    // Only a web URL is usable as a direct source
                    directSource = data.stringOrNull("direct_source").takeIf {
                        it?.startsWith("http://") == true || it?.startsWith("https://") == true
                    }
                    val movie = LibraryItem(
                        id = id,
                        type = "movie",
                        name = info.stringOrNull("name") ?: data.stringOrNull("name") ?: item?.name ?: "Película",
                        image = info.stringOrNull("movie_image") ?: info.stringOrNull("cover_big")
                            ?: data.stringOrNull("stream_icon") ?: item?.image,
                        extension = data.stringOrNull("container_extension") ?: item?.extension ?: "mp4",
                        subtitle = info.stringOrNull("genre").orEmpty()
                    )
                    item = movie
                    displayBasic(movie)
                    plotView.text = info.stringOrNull("plot") ?: "Disfruta este contenido en Nova Player."
                    // Missing fields are dropped and blank ones are filtered next, e.g. genre
                    // Drama, duration 01:45:00 and rating 7.1 give "Drama  ·  01:45:00  ·  ★ 7.1".
                    val meta = listOfNotNull(
                        info.stringOrNull("genre"),
                        info.stringOrNull("releasedate") ?: info.stringOrNull("releaseDate"),
                        info.stringOrNull("duration"),
                        info.stringOrNull("rating")?.let { "★ $it" }
                    )
                    metaView.text = meta.filter(String::isNotBlank).joinToString("  ·  ")
                    progress.visibility = View.GONE
                    updateFavorite()
                }.onFailure {
                    // The placeholder view stays, and play still works from the intent data.
                    showError("No fue posible cargar todos los detalles.")
                }
        }
    }

    private fun play() {
        val current = item ?: return
        // A direct source takes priority; otherwise a blank extension becomes mp4 in the
        // session-built URL.
        val source = directSource ?: session.streamUrl("movie", current.id, current.extension.ifBlank { "mp4" })
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("stream_url", source)
            .putExtra("playback_mode", "vod")
            .putExtra("content_kind", "movie")
            .putExtra("content_id", current.id)
            .putExtra("content_extension", current.extension)
            .putExtra("content_image", current.image)
            .putExtra("title", current.name)
            .putExtra("resume_position", MovieProgressStore.position(this, current.id)))
    }

    private fun updatePlayButton(id: String) {
        playButton.text = if (MovieProgressStore.position(this, id) > 0L) "▶  CONTINUAR PELÍCULA" else "▶  REPRODUCIR"
    }

    private fun updateFavorite() {
        val current = item ?: return
        favoriteButton.text = if (FavoritesStore.contains(this, "movie", current.id)) "♥  EN MIS FAVORITOS" else "♡  AGREGAR A FAVORITOS"
    }

    private fun showError(message: String) { progress.visibility = View.GONE; error.text = message }
}

/**
 * Returns null when the key is absent or its value is not a JSON object, because of the safe cast.
 */
internal fun JsonObject.objectOrNull(name: String): JsonObject? = get(name) as? JsonObject
