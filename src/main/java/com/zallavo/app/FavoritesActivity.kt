/*
 * Shows a library screen that merges favorites, series and movies in progress, and recently
 * watched live channels into one list. The list is rebuilt on every resume, so changes made on
 * other screens show up when the user returns. The adapter is handed display itself as a callback,
 * so it can trigger the same rebuild.
 */
package com.zallavo.app

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class FavoritesActivity : NovaActivity() {
    private lateinit var empty: TextView
    private lateinit var list: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_library)
        findViewById<TextView>(R.id.titleText).text = "Mis favoritos"
        findViewById<TextView>(R.id.subtitleText).text = "Favoritos y contenidos que quieres tener a mano"
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        findViewById<View>(R.id.searchPanel).visibility = View.GONE
        empty = findViewById(R.id.emptyText)
        list = findViewById(R.id.resultsList)
        list.layoutManager = LinearLayoutManager(this)
    }

    override fun onResume() {
        super.onResume(); display()
    }

    fun display() {
        val favorites = FavoritesStore.list(this)
        val series = SeriesProgressStore.list(this).map {
            LibraryItem(
                it.seriesId, "series", it.seriesName, it.cover,
                subtitle = "Continuar · T${it.season} E${it.episodeNumber}",
                updatedAt = it.updatedAt
            )
        }
        val movies = MovieProgressStore.list(this).map {
            LibraryItem(it.id, "movie", it.name, it.image, it.extension, "Continuar película", it.updatedAt)
        }
        val live = LiveHistoryStore.list(this).map { it.copy(subtitle = "Visto recientemente") }
        val items = favorites + series + movies + live
        // Keeps the first entry for each type and id. Because favorites come first, an item that
        // is both a favorite and in progress appears once, as its favorite entry.
        val unique = items.distinctBy { "${it.type}:${it.id}" }
        empty.text = if (unique.isEmpty()) "Aquí aparecerán tus favoritos, avances y canales recientes."
            else "${favorites.size} favoritos  ·  ${series.size + movies.size} para continuar"
        list.adapter = LibraryItemAdapter(unique, { LibraryNavigator.open(this, it, unique) }, ::display)
    }
}
