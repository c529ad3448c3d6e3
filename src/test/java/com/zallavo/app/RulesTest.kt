/*
 * Checks rules that need no screen flow. These are: the style picked for a category name, how
 * server and stream addresses are normalised or refused, how an authentication reply picks the
 * stream endpoint, and the caps and ordering of favourites, live history and progress stores. Each
 * test calls the rule objects directly with crafted inputs, so a failure points at a single rule.
 * Robolectric supplies the application context that the stores take.
 */
package com.zallavo.app

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun categoryVisualsTestsLongerPhrasesFirstAndFallBackByType() {
        // type defaults to vod, so only the fallback cases pass another type.
        fun style(name: String, type: String = "vod") = CategoryVisuals.forName(name, type)
        assertEquals(CategoryStyle(R.drawable.category_danger_bg, R.drawable.ic_category_horror), style("Terror y Suspenso"))
        assertEquals(CategoryStyle(R.drawable.category_dark_bg, R.drawable.ic_category_thriller), style("Crimen y Acción"))
        // An upper-case, accented name still matches romance, so matching ignores case.
        assertEquals(CategoryStyle(R.drawable.category_rose_bg, R.drawable.ic_category_romance), style("COMEDIA ROMÁNTICA"))
        // Comedia alone gets comedy while Comedia Romántica gets romance. Likewise Ciencia Ficción
        // gets sci-fi while Ciencia gets science, so the longer phrase must be tested before its
        // shorter prefix.
        assertEquals(CategoryStyle(R.drawable.category_gold_bg, R.drawable.ic_category_comedy), style("Comedia"))
        assertEquals(CategoryStyle(R.drawable.category_blue_bg, R.drawable.ic_category_scifi), style("Ciencia Ficción"))
        assertEquals(CategoryStyle(R.drawable.category_blue_bg, R.drawable.ic_category_science), style("Ciencia"))
        // The name contains both drama and comedia romántica, yet it gets the drama style; any
        // change to matching order must keep this.
        assertEquals(CategoryStyle(R.drawable.category_purple_bg, R.drawable.ic_category_drama), style("Drama y comedia romántica"))
        assertEquals(CategoryStyle(R.drawable.category_green_bg, R.drawable.ic_category_christmas), style("Navideñas"))
        // A name matching no phrase falls back by type: series and vod get their own style, and
        // any other type, here radio, gets the live style.
        assertEquals(CategoryStyle(R.drawable.category_series_bg, R.drawable.ic_series), style("Estrenos", "series"))
        assertEquals(CategoryStyle(R.drawable.category_movies_bg, R.drawable.ic_movies), style("Estrenos", "vod"))
        assertEquals(CategoryStyle(R.drawable.category_live_bg, R.drawable.ic_live), style("Estrenos", "radio"))
    }

    @Test
    fun serverUrlIsNormalizedAndRejectedWhenItIsNotAServerRoot() {
        // Surrounding spaces and the trailing slash are trimmed, http is added, and port 80 is
        // left out of the result.
        assertEquals("http://10.0.0.5/", NovaConfig.normalizeServerUrl(" 10.0.0.5/ ", "80"))
        // A port written in the host wins over the port argument.
        assertEquals("http://tv.lan:8080/", NovaConfig.normalizeServerUrl("tv.lan:8080", "9000"))
        // The upper-case scheme is lowered, and the unusable port argument x is neither refused
        // nor added here.
        assertEquals("https://panel.example/", NovaConfig.normalizeServerUrl("HTTPS://panel.example", "x"))
        assertEquals("http://panel.example:2095/", NovaConfig.normalizeServerUrl("panel.example", "2095"))
        // Returns the refusal message, or null when the address is accepted.
        fun refusal(host: String, port: String = "80") = runCatching { NovaConfig.normalizeServerUrl(host, port) }.exceptionOrNull()?.message
        assertEquals("Ingresa el servidor.", refusal(" / "))
        assertEquals("El servidor debe usar HTTP o HTTPS.", refusal("ftp://panel.example"))
        assertEquals("Ingresa únicamente la dirección del servidor.", refusal("panel.example/player_api.php"))
        // 70000 is above the highest TCP port, 65535, so it is refused.
        assertEquals("Puerto inválido.", refusal("panel.example", "70000"))
    }

    @Test
    fun streamUrlKeepsOnlySchemeAndAuthorityAndEncodesEachPart() {
        // The base keeps only scheme, host and port; its path and query are dropped. Username and
        // password are percent-encoded as single segments: space becomes %20, / becomes %2F, +
        // becomes %2B, and ~ stays.
        assertEquals(
            "https://cdn.example:8443/movie/ana%20maria/p%2Fa%2Bs~/7.mkv",
            NovaConfig.buildStreamUrl("https://cdn.example:8443/base/?token=1", "movie", "ana maria", "p/a+s~", "7", "mkv")
        )
        // A base without a scheme makes the builder fail instead of guessing one.
        assertTrue(runCatching { NovaConfig.buildStreamUrl("cdn.example", "live", "u", "p", "1", "ts") }.isFailure)
    }

    @Test
    fun streamEndpointFollowsServerInfoAndFallsBack() {
        // The second argument is the fallback used when the reply gives no usable server.
        fun endpoint(json: String) = StreamEndpoint.fromAuthentication(JsonParser.parseString(json).asJsonObject, "http://panel.example:8080/")
        assertEquals("http://panel.example:8080/", endpoint("""{"user_info":{"auth":1}}"""))
        // With https as the protocol, https_port 8443 is used instead of port 80.
        assertEquals("https://cdn.example:8443/", endpoint("""{"server_info":{"url":"cdn.example","port":"80","https_port":"8443","server_protocol":"https"}}"""))
        assertEquals("http://cdn.example/", endpoint("""{"server_info":{"url":"cdn.example","port":"80","server_protocol":"http"}}"""))
        // A url that already carries a scheme and port wins over the port field.
        assertEquals("http://cdn.example:2052/", endpoint("""{"server_info":{"url":"http://cdn.example:2052","port":"80"}}"""))
        // Without a url, or with a protocol other than http or https, the fallback is returned.
        assertEquals("http://panel.example:8080/", endpoint("""{"server_info":{"port":"25461","server_protocol":"rtmp"}}"""))
    }

    @Test
    fun favoritesAndLiveHistoryKeepNewestFirstUniqueAndCapped() {
        val context = app()
        // 205 distinct movies are added, and the cap of 200 keeps the newest, ids 5 to 204. So ids
        // 0 to 4, including 4, are gone.
        repeat(205) { FavoritesStore.toggle(context, LibraryItem("$it", "movie", "Película $it", null, updatedAt = 0)) }
        val favorites = FavoritesStore.list(context)
        assertEquals(200, favorites.size)
        assertTrue(FavoritesStore.contains(context, "movie", "204"))
        assertTrue(!FavoritesStore.contains(context, "movie", "4"))
        // Lookups match on type as well as id.
        assertTrue(!FavoritesStore.contains(context, "series", "204"))
        // Toggling an existing item removes it and returns false, leaving 199.
        assertTrue(!FavoritesStore.toggle(context, favorites[10]))
        assertEquals(199, FavoritesStore.list(context).size)

        // Ids cycle through it % 16, so Canal 16 reuses id 0. The repeat moves that id to the
        // front instead of adding a duplicate, and the cap keeps 15 of the 16 distinct ids.
        repeat(17) { LiveHistoryStore.add(context, LibraryItem("${it % 16}", "live", "Canal $it", null)) }
        val history = LiveHistoryStore.list(context)
        assertEquals(15, history.size)
        assertEquals(listOf("Canal 16", "Canal 15", "Canal 14"), history.take(3).map { it.name })
        assertEquals(history.size, history.distinctBy { it.id }.size)
    }

    @Test
    fun progressStoresIgnoreShortPlaysDropFinishedOnesAndKeepTheNewest() {
        val context = app()
        // 29 999 ms of play is ignored and so is an item with zero duration, while 60 000 of 100
        // 000 is kept.
        MovieProgressStore.save(context, "1", "Corta", null, "mp4", 29_999, 100_000)
        MovieProgressStore.save(context, "2", "Sin duración", null, "mp4", 60_000, 0)
        assertTrue(MovieProgressStore.list(context).isEmpty())
        MovieProgressStore.save(context, "3", "Larga", null, "mp4", 60_000, 100_000)
        assertEquals(60_000L, MovieProgressStore.position(context, "3"))
        // 95 000 of 100 000 counts as finished, so the entry is removed and its position reads 0.
        MovieProgressStore.save(context, "3", "Larga", null, "mp4", 95_000, 100_000)
        assertEquals(0L, MovieProgressStore.position(context, "3"))
        // Sleeping 1 ms gives each save its own timestamp, so newest-first order is fixed. 22
        // saves are capped at 20 with m21 first.
        repeat(22) { MovieProgressStore.save(context, "m$it", "Película $it", null, "mp4", 40_000, 100_000); Thread.sleep(1) }
        assertEquals(20, MovieProgressStore.list(context).size)
        assertEquals("m21", MovieProgressStore.list(context).first().id)

        // The last argument is the update time used for ordering.
        fun episode(series: String, episode: String, position: Long, at: Long) =
            SeriesProgress(series, "Serie $series", null, episode, "Episodio", "mp4", "1", episode, position, 100_000, at)
        SeriesProgressStore.save(context, episode("s", "1", 50_000, 1))
        // 20 000 ms is too short to be saved, so episode 1 stays current. At 40 000 episode 2
        // replaces it, leaving one entry per series.
        SeriesProgressStore.save(context, episode("s", "2", 20_000, 2))
        assertEquals("1", SeriesProgressStore.forSeries(context, "s")!!.episodeId)
        SeriesProgressStore.save(context, episode("s", "2", 40_000, 3))
        assertEquals(listOf("2"), SeriesProgressStore.list(context).map { it.episodeId })
        // 96 000 of 100 000 counts as finished, which clears the series.
        SeriesProgressStore.save(context, episode("s", "2", 96_000, 4))
        assertNull(SeriesProgressStore.forSeries(context, "s"))
        // 32 series saved at times 0 to 31 are capped at 30, newest first, so s31 leads.
        repeat(32) { SeriesProgressStore.save(context, episode("s$it", "1", 40_000, it.toLong())) }
        assertEquals(30, SeriesProgressStore.list(context).size)
        assertEquals("s31", SeriesProgressStore.list(context).first().seriesId)
    }
}
