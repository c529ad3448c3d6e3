/*
 * Tests ContentActivity for the three content types against the XUI replacement. The live test
 * checks the sorting of names and the first-letter label. It checks the now/next line that appears
 * when a row is focused, and the player intent and PlaybackQueue a click builds. The other test
 * checks that movie and series rows start their detail screens with the right extras.
 */
package com.zallavo.app

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContentActivityTest {
    /**
     * The title extra is fixed to Prueba; only type and category change between calls.
     */
    private fun content(type: String, category: String) = launch(
        ContentActivity::class.java,
        Intent(app(), ContentActivity::class.java).putExtra("type", type).putExtra("category_id", category).putExtra("title", "Prueba")
    )

    @Test
    fun liveCategoryIsSortedShowsNowAndNextAndPlaysWithTheWholeCatalog() {
        logIn()
        val content = content("live", "2")
        val rows = content.findViewById<RecyclerView>(R.id.contentList).itemViews()
        val names = rows.map { it.findViewById<TextView>(R.id.contentName).text.toString() }
        // Ámbito sorts before Estadio, so an accented initial is ordered as its plain letter, and
        // currentLetter shows A.
        assertEquals(listOf("Ámbito Deportivo", "Estadio TV"), names)
        assertEquals("A", content.findViewById<TextView>(R.id.currentLetter).text.toString())

        // Focusing the row starts the now/next lookup; its meta text fills only once the network
        // answer reaches the main looper.
        rows[1].requestFocus()
        val meta = rows[1].findViewById<TextView>(R.id.contentMeta)
        idleUntil { meta.text.startsWith("AHORA") }
        assertEquals("AHORA: Fútbol en vivo  ·  DESPUÉS: Resumen deportivo", meta.text.toString())

        rows[1].performClick()
        val player = shadowOf(content).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        // The stream URL joins the session's stream base, the account's username and password, the
        // channel id and the ts extension.
        assertEquals("http://127.0.0.1:${xui.port}/live/demo/clave123/103.ts", player.getStringExtra("stream_url"))
        // The queue holds all five live channels, not just the two in category 2, with the clicked
        // channel 103 as current.
        assertEquals(listOf("101", "102", "103", "104", "105"), PlaybackQueue.items.map { it.id })
        assertEquals("103", PlaybackQueue.current()!!.id)
    }

    @Test
    fun moviesAndSeriesOpenTheirDetail() {
        logIn()
        val movies = content("vod", "10")
        val movieRows = movies.findViewById<RecyclerView>(R.id.contentList).itemViews()
        // Persecución comes before Último Rescate, so Ú is ordered as U, and the letter label
        // shows P.
        assertEquals(listOf("Persecución", "Último Rescate"), movieRows.map { it.findViewById<TextView>(R.id.contentName).text.toString() })
        assertEquals("P", movies.findViewById<TextView>(R.id.currentLetter).text.toString())
        movieRows[1].performClick()
        val detail = shadowOf(movies).nextStartedActivity
        // The detail intent carries the id, name and container extension the player URL is later
        // built from.
        assertEquals(listOf("201", "Último Rescate", "mp4"), listOf("movie_id", "name", "extension").map(detail::getStringExtra))

        val series = content("series", "20")
        series.findViewById<RecyclerView>(R.id.contentList).itemViews()[0].performClick()
        val seriesDetail = shadowOf(series).nextStartedActivity
        assertEquals(SeriesDetailActivity::class.java.name, seriesDetail.component!!.className)
        assertEquals("301", seriesDetail.getStringExtra("series_id"))
    }
}
