/*
 * Tests HomeActivity's navigation after login. One test clicks each hub button and checks the
 * activity and type extra each click starts. The other fills the progress and live-history stores
 * and relaunches Home. It checks that series progress wins the continue banner over a movie, and
 * that the last-channel button starts live playback.
 */
package com.zallavo.app

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Test
    fun buttonsOpenTheHubsByTypeSearchFavoritesAndSettings() {
        // logIn hands back the Home activity the login opened.
        val home = logIn()
        // Each click is followed at once by reading the started intent, so every intent is paired
        // with its own button.
        val opened = listOf(R.id.liveButton, R.id.moviesButton, R.id.seriesButton, R.id.searchButton, R.id.favoritesButton, R.id.settingsButton).map { id ->
            home.findViewById<View>(id).performClick()
            // Search, favorites and settings set no type extra, so null appears in their entries.
            shadowOf(home).nextStartedActivity.let { "${it.component!!.shortClassName}:${it.getStringExtra("type")}" }
        }
        assertEquals(
            listOf(".MovieHubActivity:live", ".MovieHubActivity:vod", ".MovieHubActivity:series", ".SearchActivity:null", ".FavoritesActivity:null", ".SettingsActivity:null"),
            opened
        )
    }

    @Test
    fun continueBannerPrefersSeriesAndLastChannelReopensTheChannel() {
        logIn()
        MovieProgressStore.save(app(), "201", "Último Rescate", null, "mp4", 60_000, 5_400_000)
        // Each call launches a fresh Home, so the banner reads the stores as they stand at that
        // moment.
        val banner = { launch(HomeActivity::class.java).let { it to it.findViewById<TextView>(R.id.continueBanner) } }

        val (movieHome, movieBanner) = banner()
        assertEquals("▶  Continuar Último Rescate", movieBanner.text.toString())
        // With no live history yet the last-channel button is hidden.
        assertEquals(View.GONE, movieHome.findViewById<View>(R.id.lastChannelButton).visibility)
        movieBanner.performClick()
        assertEquals("201", shadowOf(movieHome).nextStartedActivity.getStringExtra("movie_id"))

        // Series progress is added beside the saved movie, and the next Home must prefer the
        // series.
        SeriesProgressStore.save(app(), SeriesProgress("301", "La Frontera", null, "3012", "La espera", "mp4", "1", "2", 90_000, 2_400_000, System.currentTimeMillis()))
        LiveHistoryStore.add(app(), LibraryItem("103", "live", "Estadio TV", null, "ts"))
        val (home, seriesBanner) = banner()
        // T1 E2 comes from the saved season 1 and episode 2.
        assertEquals("▶  Continuar La Frontera · T1 E2", seriesBanner.text.toString())
        seriesBanner.performClick()
        assertEquals("301", shadowOf(home).nextStartedActivity.getStringExtra("series_id"))

        val lastChannel = home.findViewById<TextView>(R.id.lastChannelButton)
        // The button shows the channel most recently added to the live history.
        assertEquals("●  Último canal · Estadio TV", lastChannel.text.toString())
        lastChannel.performClick()
        val player = shadowOf(home).nextStartedActivity
        assertEquals("live", player.getStringExtra("playback_mode"))
        // Reopening the channel rebuilds its stream URL from the current session and the stored id
        // and extension.
        assertEquals("http://127.0.0.1:${xui.port}/live/demo/clave123/103.ts", player.getStringExtra("stream_url"))
    }
}
