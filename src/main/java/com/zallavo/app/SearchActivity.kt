/*
 * Searches live channels, movies and series from one typed or spoken query. The first search reads
 * the session, fetches all three categories in parallel and caches the converted list in catalog.
 * Later searches only filter that cache. Matching ignores case and accents, ranks prefix matches
 * first, and shows at most 150 results.
 */
package com.zallavo.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import java.text.Normalizer
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class SearchActivity : NovaActivity() {
    private lateinit var input: EditText
    private lateinit var progress: ProgressBar
    private lateinit var empty: TextView
    private lateinit var list: RecyclerView
    /**
     * Null until the first load finishes. After that it holds the merged list, even when empty,
     * and later queries filter it without network calls.
     */
    private var catalog: List<LibraryItem>? = null

    /**
     * Registered as a field initializer so it exists before the activity starts. It takes the
     * first non-blank recognized phrase, fills the input and runs search.
     */
    private val voiceSearch: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                ?.takeIf(String::isNotBlank)
                ?.let {
                    input.setText(it)
                    search()
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_library)
        findViewById<TextView>(R.id.titleText).text = "Buscar"
        findViewById<TextView>(R.id.subtitleText).text = "Encuentra canales, películas y series en un solo lugar"
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        input = findViewById(R.id.searchInput); progress = findViewById(R.id.progress); empty = findViewById(R.id.emptyText)
        list = findViewById(R.id.resultsList); list.layoutManager = LinearLayoutManager(this)
        findViewById<Button>(R.id.doSearchButton).setOnClickListener { search() }
        findViewById<ImageButton>(R.id.voiceSearchButton).setOnClickListener {
            // launch throws when no app handles speech recognition; that is caught here and
            // reported in the empty text.
            runCatching {
                voiceSearch.launch(
                    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-GT")
                        .putExtra(RecognizerIntent.EXTRA_PROMPT, "¿Qué quieres ver?")
                )
            }.onFailure {
                empty.text = "La búsqueda por voz no está disponible en este dispositivo."
            }
        }
        // Consumes only the IME search action; returning false leaves other actions to default
        // handling.
        input.setOnEditorActionListener { _, action, _ -> if (action == EditorInfo.IME_ACTION_SEARCH) { search(); true } else false }
        empty.text = "Escribe al menos dos letras para comenzar."; findViewById<Button>(R.id.doSearchButton).requestFocus()
    }

    private fun search() {
        val query = input.text.toString().trim()
        // For example, "a" stops here without loading the catalog.
        if (query.length < 2) { empty.text = "Escribe al menos dos letras."; return }
        catalog?.let { showResults(it, query); return }
        progress.visibility = View.VISIBLE; empty.text = "Preparando el catálogo de Nova…"
        lifecycleScope.launch {
            val session = runCatching { SessionStore.read(this@SearchActivity) }.getOrNull()
            if (session == null) { progress.visibility = View.GONE; empty.text = "No fue posible recuperar la sesión."; return@launch }
            val api = ApiProvider.api(session)
            // The type string decides which id field and default extension toLibraryItem uses.
            val types = listOf("live" to "get_live_streams", "movie" to "get_vod_streams", "series" to "get_series")
            // Categories load concurrently, and a failure yields an empty list so the others still
            // appear. Rows that are not objects or lack an id are dropped. awaitAll keeps the
            // live, movie, series order.
            val loaded = types.map { (type, action) ->
                async { runCatching { api.content(session.username, session.password, action).mapNotNull { row -> if (row.isJsonObject) row.asJsonObject.toLibraryItem(type) else null } }.getOrDefault(emptyList()) }
            }.awaitAll().flatten()
            catalog = loaded
            progress.visibility = View.GONE
            showResults(loaded, query)
        }
    }

    private fun showResults(items: List<LibraryItem>, query: String) {
        // Both sides are normalized, so "cancion" matches "Canción". Prefix matches sort first
        // because false orders before true, and ties sort by raw name.
        val needle = query.normalized()
        // Names starting with the query come first, then alphabetical order.
        val results = items.asSequence().filter { it.name.normalized().contains(needle) }
            .sortedWith(compareBy({ !it.name.normalized().startsWith(needle) }, { it.name }))
            .take(150).toList()
        empty.text = if (results.isEmpty()) "No encontramos resultados para “$query”." else "${results.size} resultados"
        // A click passes the tapped item along with the full displayed result list.
        list.adapter = LibraryItemAdapter(results, { LibraryNavigator.open(this, it, results) })
        // post waits until rows are laid out so the first holder exists. With no results it is
        // null and nothing takes focus.
        list.post { list.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
    }
}

/**
 * Returns null when the id is missing, so mapNotNull drops the row; series use series_id and the
 * other types use stream_id.
 */
fun JsonObject.toLibraryItem(type: String): LibraryItem? {
    val id = (if (type == "series") stringOrNull("series_id") else stringOrNull("stream_id")) ?: return null
    val name = stringOrNull("name") ?: stringOrNull("title") ?: "Contenido"
    // Extension defaults to ts for live, mp4 for movie and empty otherwise. Subtitle falls back
    // from genre to releaseDate to rating, then to empty.
    return LibraryItem(
        id = id,
        type = type,
        name = name,
        image = stringOrNull("stream_icon") ?: stringOrNull("cover") ?: stringOrNull("movie_image"),
        extension = stringOrNull("container_extension") ?: if (type == "live") "ts" else if (type == "movie") "mp4" else "",
        subtitle = stringOrNull("genre") ?: stringOrNull("releaseDate") ?: stringOrNull("rating").orEmpty()
    )
}

/**
 * NFD splits accented letters into a base letter and combining marks, and the \p{Mn} pattern
 * strips those marks, so "Película" becomes "pelicula".
 */
internal fun String.normalized(): String = lowercase()
    .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
    .replace(Regex("\\p{Mn}+"), "")
