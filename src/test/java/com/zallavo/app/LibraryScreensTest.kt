/*
 * Tests the search and favorites screens against the XUI replacement. Search rejects one-letter
 * queries, matches without case or accents across live, series and movies, and a later query
 * issues no new panel request. A missing voice recognizer produces a message. Favorites lists
 * favorites, then progress, then recent channels; unfavoriting a row updates the header count and
 * removes that row.
 */
package com.zallavo.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryScreensTest {
    /**
     * One line per row, name and meta joined by a bar, so a whole list compares as one list of
     * strings.
     */
    private fun List<View>.lines() = map {
        it.findViewById<TextView>(R.id.itemName).text.toString() + " | " + it.findViewById<TextView>(R.id.itemMeta).text
    }

    @Test
    fun searchNeedsTwoLettersMatchesWithoutAccentsAcrossTypesAndLoadsOnce() {
        logIn()
        val search = launch(SearchActivity::class.java)
        val input = search.findViewById<EditText>(R.id.searchInput)
        val empty = search.findViewById<TextView>(R.id.emptyText)
        val button = search.findViewById<View>(R.id.doSearchButton)
        val results = search.findViewById<RecyclerView>(R.id.resultsList)

        // A single letter is rejected and only the hint is shown.
        input.setText("e")
        button.performClick()
        assertEquals("Escribe al menos dos letras.", empty.text.toString())

        // Upper-case ES still finds Estadio, Exploradores and Rescate, so matching ignores case.
        input.setText("ES")
        button.performClick()
        // The count appears once the content has been fetched, so the test waits for it.
        idleUntil { empty.text.endsWith("resultados") }
        assertEquals("3 resultados", empty.text.toString())
        assertEquals(
            listOf("Estadio TV | TV EN VIVO", "Pequeños Exploradores | SERIE", "Último Rescate | PELÍCULA"),
            results.itemViews().lines()
        )
        // The panel call count after the first search, kept to check the next search against it.
        val asked = xui.apiCalls()

        // nandu finds Canal Ñandú, so Ñ and ú compare as n and u.
        input.setText("nandu")
        button.performClick()
        assertEquals(listOf("Canal Ñandú | TV EN VIVO"), results.itemViews().lines())
        // The second search asks the panel nothing more; the content loaded by the first one is
        // reused.
        assertEquals(asked, xui.apiCalls())

        results.itemViews()[0].performClick()
        val player = shadowOf(search).nextStartedActivity
        assertEquals("http://127.0.0.1:${xui.port}/live/demo/clave123/102.ts", player.getStringExtra("stream_url"))
        // The queue holds only the clicked result, unlike a category list, which queues every
        // channel.
        assertEquals(listOf("102"), PlaybackQueue.items.map { it.id })
    }

    @Test
    fun voiceSearchSaysItIsUnavailableWhereNothingHandlesIt() {
        // With checkActivities on, starting an intent that no activity resolves throws, as on a
        // device without a voice recognizer.
        shadowOf(app()).checkActivities(true)
        val search = launch(SearchActivity::class.java)
        search.findViewById<View>(R.id.voiceSearchButton).performClick()
        assertEquals("La búsqueda por voz no está disponible en este dispositivo.", search.findViewById<TextView>(R.id.emptyText).text.toString())
    }

    @Test
    fun favoritesListFavoritesProgressAndRecentChannelsTogglesAndOpens() {
        logIn()
        FavoritesStore.toggle(app(), LibraryItem("203", "movie", "Amor en Otoño", null, "mp4"))
        // Series progress stamped 1L, paired with movie progress saved after it.
        SeriesProgressStore.save(app(), SeriesProgress("301", "La Frontera", null, "3021", "El regreso", "mp4", "2", "1", 60_000, 2_500_000, 1L))
        MovieProgressStore.save(app(), "201", "Último Rescate", null, "mp4", 60_000, 5_400_000)
        LiveHistoryStore.add(app(), LibraryItem("101", "live", "Noticias 24", null, "ts"))
        // 203 is saved both as a movie favorite and as a live channel; the two appear as separate
        // rows.
        LiveHistoryStore.add(app(), LibraryItem("203", "live", "Amor en Otoño", null, "ts"))

        val favorites = launch(FavoritesActivity::class.java)
        val list = favorites.findViewById<RecyclerView>(R.id.resultsList)
        val empty = favorites.findViewById<TextView>(R.id.emptyText)
        // The two progress entries are counted as para continuar; the recent channels add no
        // count.
        assertEquals("1 favoritos  ·  2 para continuar", empty.text.toString())
        assertEquals(View.GONE, favorites.findViewById<View>(R.id.searchPanel).visibility)
        // Favorites come first, then the two progress rows, then recent channels with the latest
        // added on top.
        assertEquals(
            listOf(
                "Amor en Otoño | PELÍCULA",
                "La Frontera | SERIE  ·  Continuar · T2 E1",
                "Último Rescate | PELÍCULA  ·  Continuar película",
                "Amor en Otoño | TV EN VIVO  ·  Visto recientemente",
                "Noticias 24 | TV EN VIVO  ·  Visto recientemente"
            ),
            list.itemViews().lines()
        )

        // Unfavoriting the movie drops its row, 5 to 4, and the header count drops to 0.
        list.itemViews()[0].findViewById<View>(R.id.itemFavorite).performClick()
        assertEquals("0 favoritos  ·  2 para continuar", empty.text.toString())
        assertEquals(4, list.adapter!!.itemCount)

        // La Frontera is now first, and a series row opens SeriesDetailActivity.
        list.itemViews()[0].performClick()
        val detail = shadowOf(favorites).nextStartedActivity
        assertEquals(SeriesDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("301", detail.getStringExtra("series_id"))
    }
}
