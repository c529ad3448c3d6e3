package com.zallavo.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import java.io.File
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.XuiServer

@RunWith(RobolectricTestRunner::class)
class MovieHubActivityTest {
    /**
     * Only the type extra is set, as Home's buttons do.
     */
    private fun hub(type: String) =
        launch(MovieHubActivity::class.java, Intent(app(), MovieHubActivity::class.java).putExtra("type", type))

    /**
     * Waits for the adapter, lays out the rows and casts each child's holder, so tests can reach a
     * row's title, link and card list.
     */
    private fun rows(hub: MovieHubActivity): List<MovieRowsAdapter.Holder> {
        val list = hub.findViewById<RecyclerView>(R.id.movieRows)
        idleUntil { list.adapter != null }
        return list.itemViews().map { list.getChildViewHolder(it) as MovieRowsAdapter.Holder }
    }

    /**
     * Each row's own card list, laid out the same way.
     */
    private fun MovieRowsAdapter.Holder.cards() = movies.itemViews()

    private fun MovieRowsAdapter.Holder.names() = cards().map { it.findViewById<TextView>(R.id.movieName).text.toString() }

    @Test
    fun moviesHubShowsRowsWithContinueAndOpensAllAndCards() {
        logIn()
        // Progress on Persecución is what adds the Continuar viendo row.
        MovieProgressStore.save(app(), "202", "Persecución", null, "mkv", 120_000, 6_000_000)
        val hub = hub("vod")
        val rows = rows(hub)

        // Recent additions come first, then the continue row, then one row per category, with the
        // adult category last as the panel lists it.
        assertEquals(
            listOf(
                "Recientemente agregadas" to listOf("Medianoche", "Último Rescate", "Amor en Otoño", "Persecución"),
                "Continuar viendo" to listOf("Persecución"),
                "Acción" to listOf("Último Rescate", "Persecución"),
                "Comedia Romántica" to listOf("Amor en Otoño"),
                "XXX Adultos" to listOf("Medianoche")
            ),
            rows.map { it.title.text.toString() to it.names() }
        )
        val action = rows[2]
        assertEquals("TODAS  ›", action.all.text.toString())
        action.all.performClick()
        val all = shadowOf(hub).nextStartedActivity
        assertEquals(ContentActivity::class.java.name, all.component!!.className)
        // The link opens the full category in ContentActivity, with Acción's id 10.
        assertEquals(listOf("vod", "10", "Acción"), listOf("type", "category_id", "title").map(all::getStringExtra))

        // The first Acción card is Último Rescate, id 201.
        action.cards()[0].performClick()
        val detail = shadowOf(hub).nextStartedActivity
        assertEquals(MovieDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("201", detail.getStringExtra("movie_id"))
    }

    @Test
    fun liveCardPlaysWithTheChannelsOnScreenAndSeriesCardOpensDetail() {
        logIn()
        val live = hub("live")
        val rows = rows(live)
        // No progress exists for live, so there is no continue row.
        assertEquals(listOf("Recientemente agregadas", "Noticias", "Deportes", "Adultos +18"), rows.map { it.title.text.toString() })
        assertEquals("TODOS  ›", rows[1].all.text.toString())

        // The first card of Deportes is Estadio TV, id 103.
        rows[2].cards()[0].performClick()
        val player = shadowOf(live).nextStartedActivity
        assertEquals("103", player.getStringExtra("content_id"))
        assertEquals("http://127.0.0.1:${xui.port}/live/demo/clave123/103.ts", player.getStringExtra("stream_url"))
        // The queue follows the order the hub holds its channels, 105 first, not the ids' order,
        // with 103 as current.
        assertEquals(listOf("105", "103", "102", "101", "104"), PlaybackQueue.items.map { it.id })
        assertEquals("103", PlaybackQueue.current()!!.id)
        // Starting a channel also records it first in the live history.
        assertEquals("Estadio TV", LiveHistoryStore.list(app()).first().name)

        val series = hub("series")
        val seriesRows = rows(series)
        assertEquals(listOf("Secretos", "La Frontera", "Pequeños Exploradores"), seriesRows[0].names())
        // The Drama row is found by its title, not by position.
        seriesRows.first { it.title.text == "Drama" }.cards()[0].performClick()
        val detail = shadowOf(series).nextStartedActivity
        assertEquals(SeriesDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("301", detail.getStringExtra("series_id"))
    }

    @Test
    fun rowsAreCachedPerServerUserAndTypeAndAFailedLoadRetries() {
        // No session to read yet: the retry reads it again once one is stored.
        val first = hub("series")
        // Launched before any login, the hub shows the session error instead of loading.
        val sessionError = first.findViewById<TextView>(R.id.errorText)
        assertEquals("No fue posible recuperar la sesión.\nPresiona aquí para reintentar.", sessionError.text.toString())
        logIn()
        // The retry reads the session again, now stored, and loads four rows.
        sessionError.performClick()
        assertEquals(4, rows(first).size)
        // A second series hub for the same server and user is served from the cache: no new panel
        // calls.
        val asked = xui.apiCalls()
        assertEquals(4, rows(hub("series")).size)
        assertEquals(asked, xui.apiCalls())

        // A second panel that goes away: the load fails, the error text retries once it is back.
        val other = XuiServer()
        val port = other.port
        // Clearing the session lets logIn store one for the new server, so its rows are not taken
        // from the first server's cache.
        SessionStore.clear(app())
        logIn(other)
        other.stop()
        // The panel is stopped before the vod hub loads, so the load fails.
        val hub = hub("vod")
        val error = hub.findViewById<TextView>(R.id.errorText)
        idleUntil { error.visibility == View.VISIBLE }
        assertEquals("No fue posible cargar el contenido.\nPresiona aquí para reintentar.", error.text.toString())

        // A server back on the saved port answers the retry through the stored session.
        val back = XuiServer(port = port)
        error.performClick()
        // Waits for both the error to hide and the rows to arrive before reading them.
        idleUntil { error.visibility == View.GONE && hub.findViewById<RecyclerView>(R.id.movieRows).adapter != null }
        assertTrue(rows(hub).isNotEmpty())
        back.stop()

        // A panel with no series yet: its empty answer is not cached, so the retry asks again.
        val dir = kotlin.io.path.createTempDirectory().toFile()
        // The replacement is given a directory of its own holding the cover file beside the
        // catalog.
        File("stubs/cover.png").copyTo(File(dir, "cover.png"))
        // The same account with no series categories, so the series answer is empty.
        File(dir, "catalog.json").writeText("""{"account": {"username": "demo", "password": "clave123"}, "series_categories": []}""")
        val empty = XuiServer(File(dir, "catalog.json"))
        val emptyPort = empty.port
        SessionStore.clear(app())
        logIn(empty)
        val bare = hub("series")
        val none = bare.findViewById<TextView>(R.id.errorText)
        idleUntil { none.visibility == View.VISIBLE }
        // An empty answer has its own message but still offers a retry.
        assertEquals("No hay contenido disponible.\nPresiona aquí para reintentar.", none.text.toString())
        empty.stop()
        // A default server on the same port answers the retry with content; four rows prove the
        // empty answer was not cached.
        val filled = XuiServer(port = emptyPort)
        none.performClick()
        idleUntil { bare.findViewById<RecyclerView>(R.id.movieRows).adapter?.itemCount == 4 }
        filled.stop()
    }
}
