/*
 * Shows one series' detail screen: it takes name, cover and series_id from the launching intent,
 * then fetches the series info through the session's API in a lifecycle coroutine. The response
 * fills the cover, title, meta line and plot, and feeds two chained spinners, season first and
 * then episode. Saved progress for the series is read on create and again on every resume; it
 * preselects the stored season and episode and switches the resume text and the play label.
 * Playing flattens all seasons into the shared EpisodeQueue, points it at the chosen episode and
 * starts PlayerActivity. Load failures disable the spinners and the play button through
 * showLoadError.
 */
package com.zallavo.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.ImageRequest

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import kotlinx.coroutines.launch

class SeriesDetailActivity : NovaActivity() {
    /**
     * Set only when SessionStore.read succeeds; loadSeries and buildEpisodeQueue read it, and both
     * are reached only after that assignment.
     */
    private lateinit var session: NovaSession
    private lateinit var cover: ImageView
    private lateinit var title: TextView
    private lateinit var meta: TextView
    private lateinit var plot: TextView
    private lateinit var resumeText: TextView
    private lateinit var progress: ProgressBar
    private lateinit var error: TextView
    private lateinit var seasonSpinner: Spinner
    private lateinit var episodeSpinner: Spinner
    private lateinit var playButton: Button
    private lateinit var favoriteButton: Button

    private var seriesId = ""
    private var seriesCover: String? = null
    /**
     * Each pair is a season key from the response's "episodes" object and that season's episode
     * objects, sorted by numeric key; seasons without object entries are dropped.
     */
    private var seasons = listOf<Pair<String, List<JsonObject>>>()
    /**
     * Episodes of the season picked in seasonSpinner; episodeSpinner positions index into this
     * list.
     */
    private var selectedEpisodes = listOf<JsonObject>()
    /**
     * Stored resume point for this series, or null; re-read in onResume so progress saved by the
     * player shows on return.
     */
    private var savedProgress: SeriesProgress? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_detail)
        cover = findViewById(R.id.seriesCover)
        title = findViewById(R.id.seriesTitle)
        meta = findViewById(R.id.seriesMeta)
        plot = findViewById(R.id.seriesPlot)
        resumeText = findViewById(R.id.resumeText)
        progress = findViewById(R.id.progress)
        error = findViewById(R.id.errorText)
        seasonSpinner = findViewById(R.id.seasonSpinner)
        episodeSpinner = findViewById(R.id.episodeSpinner)
        playButton = findViewById(R.id.playEpisodeButton)
        favoriteButton = findViewById(R.id.favoriteButton)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        title.text = intent.getStringExtra("name") ?: "Serie"
        seriesCover = intent.getStringExtra("cover")
        // The intent's cover shows at once; a blank string becomes null data instead of a request
        // for an empty URL.
        Coil.imageLoader(cover.context).enqueue(
            ImageRequest.Builder(cover.context)
                .data(seriesCover?.takeIf { it.isNotBlank() })
                .target(cover)
                .crossfade(true)
                .placeholder(R.drawable.ic_nova)
                .error(R.drawable.ic_nova)
                .build()
        )
        playButton.setOnClickListener { playSelectedEpisode() }
        // The favorite is built from whatever title and meta show at tap time, so a tap before
        // loading finishes stores the intent's name.
        favoriteButton.setOnClickListener {
            FavoritesStore.toggle(this, favoriteItem())
            updateFavorite()
        }
        seriesId = intent.getStringExtra("series_id").orEmpty()
        // Without an id nothing is loaded, and progress and favorite state are not read; seriesId
        // stays blank, so onResume skips its refresh.
        if (seriesId.isBlank()) {
            showLoadError("Esta serie no tiene un identificador válido.")
            return
        }
        savedProgress = SeriesProgressStore.forSeries(this, seriesId)
        displayResume()
        updateFavorite()
        // This only guards SessionStore.read and launching the coroutine; failures of the network
        // call are handled inside loadSeries.
        runCatching {
            session = SessionStore.read(this)
            loadSeries()
        }.onFailure { showLoadError("No fue posible recuperar la sesión.") }
    }

    override fun onResume() {
        super.onResume()
        if (seriesId.isNotBlank()) {
            savedProgress = SeriesProgressStore.forSeries(this, seriesId)
            displayResume()
            // Before loading finishes, seasons is empty and setupSelectors applies the saved
            // episode instead; afterwards this moves the spinners to a newer resume point.
            if (seasons.isNotEmpty()) selectSavedEpisode()
        }
    }

    private fun loadSeries() {
        lifecycleScope.launch {
            runCatching {
                // lifecycleScope runs on the main thread, so the view updates below are direct.
                // The coroutine is cancelled when the activity is destroyed.
                ApiProvider.api(session).seriesInfo(session.username, session.password, seriesId = seriesId)
            }.onSuccess { root ->
                val info = root.get("info")?.takeIf { it.isJsonObject }?.asJsonObject
                // The response's cover wins over the intent's, and the image is reloaded only when
                // some cover is known.
                seriesCover = info?.stringOrNull("cover") ?: seriesCover
                seriesCover?.let { url ->
                    Coil.imageLoader(cover.context)
                        .enqueue(ImageRequest.Builder(cover.context).data(url).target(cover).build())
                }
                title.text = info?.stringOrNull("name") ?: title.text
                plot.text = info?.stringOrNull("plot") ?: "Selecciona una temporada y un episodio."
                // Null and blank parts are dropped before joining. For example, genre "Drama", no
                // release date and rating "7.5" give "Drama  ·  ★ 7.5".
                meta.text = listOf(
                    info?.stringOrNull("genre"),
                    info?.stringOrNull("releaseDate") ?: info?.stringOrNull("release_date"),
                    info?.stringOrNull("rating")?.let { "★ $it" }
                ).filterNotNull().filter(String::isNotBlank).joinToString("  ·  ")

                val rawEpisodes = root.get("episodes")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
                // Keys sort as integers, so "10" follows "2". Non-integer keys get Int.MAX_VALUE
                // and go last in their original order, because sortedBy is stable. For example,
                // keys "2", "1", "extra" become "1", "2", "extra".
                seasons = rawEpisodes.entrySet().sortedBy { it.key.toIntOrNull() ?: Int.MAX_VALUE }.mapNotNull { (season, value) ->
                    val episodeArray = if (value.isJsonArray) value.asJsonArray else JsonArray()
                    val episodes = episodeArray.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
                    if (episodes.isEmpty()) null else season to episodes
                }
                progress.visibility = View.GONE
                updateFavorite()
                // Runs only after seasons is assigned; an empty result becomes the "no episodes"
                // error there.
                setupSelectors()
            }.onFailure {
                showLoadError("No fue posible cargar la serie.")
            }
        }
    }

    private fun setupSelectors() {
        if (seasons.isEmpty()) {
            showLoadError("Esta serie todavía no tiene episodios disponibles.")
            return
        }
        // Spinner positions match indices in seasons one to one, which the listener below relies
        // on.
        seasonSpinner.adapter = ArrayAdapter(
            this,
            R.layout.spinner_item,
            seasons.map { "Temporada ${it.first}" }
        )
        seasonSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: android.widget.AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Each season change replaces the episode adapter. The saved episode is then
                // applied only if this is the saved season.
                selectedEpisodes = seasons.getOrNull(position)?.second.orEmpty()
                episodeSpinner.adapter = ArrayAdapter(
                    this@SeriesDetailActivity,
                    R.layout.spinner_item,
                    selectedEpisodes.mapIndexed { index, episode ->
                        val number = episode.stringOrNull("episode_num") ?: (index + 1).toString()
                        "E$number · ${episode.stringOrNull("title") ?: "Episodio $number"}"
                    }
                )
                val saved = savedProgress
                // Season keys and episode ids are compared as strings; no match leaves the
                // adapter's default selection.
                if (saved != null && seasons.getOrNull(position)?.first == saved.season) {
                    val savedIndex = selectedEpisodes.indexOfFirst { it.stringOrNull("id") == saved.episodeId }
                    if (savedIndex >= 0) episodeSpinner.setSelection(savedIndex)
                }
                updatePlayLabel()
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }
        episodeSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: android.widget.AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) = updatePlayLabel()

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }
        selectSavedEpisode()
        seasonSpinner.requestFocus()
    }

    private fun selectSavedEpisode() {
        val saved = savedProgress ?: return
        val seasonIndex = seasons.indexOfFirst { it.first == saved.season }
        if (seasonIndex < 0) return
        seasonSpinner.setSelection(seasonIndex)
        // The lookup is posted rather than run inline because the season listener, not this
        // setSelection call, replaces selectedEpisodes.
        seasonSpinner.post {
            val episodeIndex = selectedEpisodes.indexOfFirst { it.stringOrNull("id") == saved.episodeId }
            if (episodeIndex >= 0) episodeSpinner.setSelection(episodeIndex)
        }
    }

    private fun playSelectedEpisode() {
        // With nothing selected, selectedItemPosition is -1 and getOrNull returns null, so the tap
        // does nothing.
        val episode = selectedEpisodes.getOrNull(episodeSpinner.selectedItemPosition) ?: return
        val id = episode.stringOrNull("id") ?: return
        // The queue holds every season's episodes in display order, not only the selected season.
        val queue = buildEpisodeQueue()
        EpisodeQueue.items = queue
        // Duplicate ids resolve to their first occurrence; a miss (-1) is clamped to 0, the first
        // queued episode.
        EpisodeQueue.index = queue.indexOfFirst { it.id == id }.coerceAtLeast(0)
        val playable = EpisodeQueue.current() ?: return
        // The stored position applies only when the saved episode is the one being played; any
        // other episode starts at 0.
        val resumePosition = savedProgress?.takeIf { it.episodeId == playable.id }?.position ?: 0L
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("stream_url", playable.url)
                .putExtra("playback_mode", "vod")
                .putExtra("content_kind", "episode")
                .putExtra("content_id", playable.id)
                .putExtra("content_extension", playable.extension)
                .putExtra("content_image", playable.cover)
                .putExtra("title", "${playable.seriesName} · ${playable.title}")
                .putExtra("series_id", playable.seriesId)
                .putExtra("series_name", playable.seriesName)
                .putExtra("season_number", playable.season)
                .putExtra("episode_number", playable.episodeNumber)
                .putExtra("episode_title", playable.title)
                .putExtra("resume_position", resumePosition)
        )
    }

    private fun buildEpisodeQueue(): List<EpisodePlaybackItem> {
        val queue = mutableListOf<EpisodePlaybackItem>()
        seasons.forEach { (season, episodes) ->
            episodes.forEachIndexed { index, episode ->
                val id = episode.stringOrNull("id") ?: return@forEachIndexed
                // The fallback number is the index within the season, matching the spinner labels.
                val number = episode.stringOrNull("episode_num") ?: (index + 1).toString()
                // The default "mp4" goes both into the built stream URL and into the player
                // extras.
                val extension = episode.stringOrNull("container_extension") ?: "mp4"
                // An absolute direct source wins; otherwise the stream URL is built from the session.
                val url = episode.stringOrNull("direct_source")
                    ?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
                    ?: session.streamUrl("series", id, extension)
                queue += EpisodePlaybackItem(
                    seriesId = seriesId,
                    seriesName = title.text.toString(),
                    cover = seriesCover,
                    id = id,
                    title = episode.stringOrNull("title") ?: "Episodio $number",
                    url = url,
                    extension = extension,
                    season = season,
                    episodeNumber = number
                )
            }
        }
        return queue
    }

    /**
     * Stored as type "series" keyed by seriesId, the same pair updateFavorite checks.
     */
    private fun favoriteItem() = LibraryItem(
        id = seriesId,
        type = "series",
        name = title.text.toString(),
        image = seriesCover,
        subtitle = meta.text.toString()
    )

    private fun updateFavorite() {
        favoriteButton.text = if (FavoritesStore.contains(this, "series", seriesId)) {
            "♥  EN MIS FAVORITOS"
        } else {
            "♡  AGREGAR A FAVORITOS"
        }
    }

    private fun displayResume() {
        val saved = savedProgress
        // The resume line is hidden when no progress is stored.
        resumeText.visibility = if (saved == null) View.GONE else View.VISIBLE
        if (saved != null) {
            resumeText.text = "CONTINUAR · Temporada ${saved.season}, episodio ${saved.episodeNumber}"
        }
        // Refreshes the button even when the spinner selection itself does not change, as after a
        // resume with new progress.
        updatePlayLabel()
    }

    private fun updatePlayLabel() {
        val selectedId = selectedEpisodes.getOrNull(episodeSpinner.selectedItemPosition)?.stringOrNull("id")
        // "CONTINUAR" appears only when progress exists and its episode id equals the selected
        // episode's id.
        playButton.text = if (savedProgress?.let { it.episodeId == selectedId } == true) {
            "▶  CONTINUAR EPISODIO"
        } else {
            "▶  REPRODUCIR EPISODIO"
        }
    }

    /**
     * Already loaded title, cover and meta stay as they are, and the favorite button stays
     * enabled.
     */
    private fun showLoadError(message: String) {
        progress.visibility = View.GONE
        error.text = message
        error.visibility = View.VISIBLE
        seasonSpinner.isEnabled = false
        episodeSpinner.isEnabled = false
        playButton.isEnabled = false
    }
}
