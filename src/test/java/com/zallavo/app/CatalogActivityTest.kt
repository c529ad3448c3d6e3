/*
 * Drives CatalogActivity against the XUI replacement through a logged-in session. One test checks
 * how each category card looks and which ContentActivity intent a card starts. The other stops the
 * panel after login, then checks the error text and that tapping it reloads once a server answers
 * on the same port.
 */
package com.zallavo.app

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.XuiServer

@RunWith(RobolectricTestRunner::class)
class CatalogActivityTest {
    /**
     * Only the type extra is set, so the catalog picks its endpoint and title from that string
     * alone.
     */
    private fun catalog(type: String) =
        launch(CatalogActivity::class.java, Intent(app(), CatalogActivity::class.java).putExtra("type", type))

    @Test
    fun categoryCardsAreStyledByNameAndOpenTheirContent() {
        logIn()
        val catalog = catalog("vod")
        assertEquals("Películas", catalog.findViewById<TextView>(R.id.titleText).text.toString())
        // itemViews measures and lays out a 1920-wide list, so every category becomes a child view
        // that can be read and clicked.
        val cards = catalog.findViewById<RecyclerView>(R.id.categoryList).itemViews()

        // Each card is read as name, type label, background resource and icon resource: Acción
        // gets the danger style, Comedia Romántica the rose style, and the adult category keeps
        // the plain movies style.
        assertEquals(
            listOf(
                listOf("Acción", "PELÍCULAS", R.drawable.category_danger_bg, R.drawable.ic_category_action),
                listOf("Comedia Romántica", "PELÍCULAS", R.drawable.category_rose_bg, R.drawable.ic_category_romance),
                listOf("XXX Adultos", "PELÍCULAS", R.drawable.category_movies_bg, R.drawable.ic_movies)
            ),
            cards.map { card ->
                listOf(
                    card.findViewById<TextView>(R.id.categoryName).text.toString(),
                    card.findViewById<TextView>(R.id.categoryType).text.toString(),
                    shadowOf(card.background).createdFromResId,
                    shadowOf(card.findViewById<ImageView>(R.id.categoryIcon).drawable).createdFromResId
                )
            }
        )
        // The second card is Comedia Romántica, whose intent must carry category_id 11 and the
        // card's name as title.
        cards[1].performClick()
        val content = shadowOf(catalog).nextStartedActivity
        assertEquals(ContentActivity::class.java.name, content.component!!.className)
        assertEquals(listOf("vod", "11", "Comedia Romántica"), listOf("type", "category_id", "title").map(content::getStringExtra))
    }

    @Test
    fun failedLoadShowsARetryText() {
        // A server of its own, so stopping it leaves the shared xui running for the other tests.
        val down = XuiServer()
        logIn(down)
        // Stopped after login, so a session exists but the category request fails.
        down.stop()
        val catalog = catalog("series")
        val error = catalog.findViewById<TextView>(R.id.errorText)
        idleUntil { error.text.isNotEmpty() }
        assertEquals("No fue posible cargar las categorías.\nPresiona aquí para reintentar.", error.text.toString())

        // Restarting on the old port makes the stored session's address reachable again without
        // logging in anew.
        val back = XuiServer(port = down.port)
        error.performClick()
        val list = catalog.findViewById<RecyclerView>(R.id.categoryList)
        idleUntil { list.adapter != null }
        // The retry fills the list with three series categories and hides the progress view.
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals(View.GONE, catalog.findViewById<View>(R.id.progress).visibility)
        back.stop()
    }
}
