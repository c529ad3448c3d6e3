/*
 * Tests the movie and series detail screens after login, with saved progress placed in the stores
 * before launch. The movie test checks the panel's info, a favorite toggled on and off, and that
 * play resumes at the saved position. The series test checks the season and episode spinners and
 * the resume label. It also checks the EpisodeQueue spanning every season, and that another
 * season's episode starts from zero.
 */
package com.zallavo.app

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailActivitiesTest {
    /**
     * Reads a spinner's adapter labels through toString, in adapter order.
     */
    private fun Spinner.labels() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    @Test
    fun movieDetailShowsInfoTogglesFavoriteAndPlaysFromSavedProgress() {
        logIn()
        // Ten minutes into a ninety-minute movie (600000 of 5400000 ms), saved before launch so
        // the play button starts as CONTINUAR.
        MovieProgressStore.save(app(), "201", "Último Rescate", null, "mp4", 600_000, 5_400_000)
        // The name extra is Rescate while the title shown is Último Rescate, so the title comes
        // from the panel's answer, not the extra.
        val detail = launch(
            MovieDetailActivity::class.java,
            Intent(app(), MovieDetailActivity::class.java).putExtra("movie_id", "201").putExtra("name", "Rescate").putExtra("extension", "mp4")
        )
        val meta = detail.findViewById<TextView>(R.id.movieMeta)
        // The meta text stays empty until the vod info arrives, so waiting for it also waits for
        // the rest of the view.
        idleUntil { meta.text.isNotEmpty() }
        assertEquals("Último Rescate", detail.findViewById<TextView>(R.id.movieTitle).text.toString())
        // Genre, release date, duration and rating are joined by a padded dot, with a star before
        // the rating.
        assertEquals("Acción  ·  2023-05-01  ·  01:30:00  ·  ★ 7.5", meta.text.toString())
        assertEquals("Un equipo de rescate contra el reloj.", detail.findViewById<TextView>(R.id.moviePlot).text.toString())

        val favorite = detail.findViewById<Button>(R.id.favoriteButton)
        favorite.performClick()
        assertEquals("♥  EN MIS FAVORITOS", favorite.text.toString())
        // The favorite's subtitle is the movie's genre, Acción, and the list holds exactly one
        // entry.
        assertEquals(listOf("movie:201:Acción"), FavoritesStore.list(app()).map { "${it.type}:${it.id}:${it.subtitle}" })
        // A second click removes the favorite again, so the button goes back to its add label.
        favorite.performClick()
        assertEquals("♡  AGREGAR A FAVORITOS", favorite.text.toString())

        val play = detail.findViewById<Button>(R.id.playButton)
        assertEquals("▶  CONTINUAR PELÍCULA", play.text.toString())
        play.performClick()
        val player = shadowOf(detail).nextStartedActivity
        assertEquals("http://127.0.0.1:${xui.port}/movie/demo/clave123/201.mp4", player.getStringExtra("stream_url"))
        assertEquals(listOf("vod", "movie", "201"), listOf("playback_mode", "content_kind", "content_id").map(player::getStringExtra))
        // The saved 600000 ms travels as resume_position together with the vod and movie mode
        // extras.
        assertEquals(600_000L, player.getLongExtra("resume_position", 0))
    }

    @Test
    fun seriesDetailListsSeasonsContinuesWhereSavedAndQueuesTheWholeSeries() {
        logIn()
        // Saved progress points at episode 3012, season 1 episode 2, 90 s in, so the detail should
        // open on that episode.
        SeriesProgressStore.save(app(), SeriesProgress("301", "La Frontera", null, "3012", "La espera", "mp4", "1", "2", 90_000, 2_400_000, System.currentTimeMillis()))
        val detail = launch(SeriesDetailActivity::class.java, Intent(app(), SeriesDetailActivity::class.java).putExtra("series_id", "301").putExtra("name", "Frontera"))
        val seasons = detail.findViewById<Spinner>(R.id.seasonSpinner)
        val episodes = detail.findViewById<Spinner>(R.id.episodeSpinner)
        val play = detail.findViewById<Button>(R.id.playEpisodeButton)
        // Waits until the seasons are loaded and the episode spinner has moved to index 1, the
        // saved episode.
        idleUntil { seasons.adapter != null && episodes.selectedItemPosition == 1 }

        assertEquals("La Frontera", detail.findViewById<TextView>(R.id.seriesTitle).text.toString())
        assertEquals("Drama  ·  2019-03-01  ·  ★ 8.2", detail.findViewById<TextView>(R.id.seriesMeta).text.toString())
        assertEquals(listOf("Temporada 1", "Temporada 2"), seasons.labels())
        assertEquals(listOf("E1 · El cruce", "E2 · La espera"), episodes.labels())
        val resume = detail.findViewById<TextView>(R.id.resumeText)
        assertEquals(View.VISIBLE, resume.visibility)
        // The resume line names the saved season and episode numbers.
        assertEquals("CONTINUAR · Temporada 1, episodio 2", resume.text.toString())
        assertEquals("▶  CONTINUAR EPISODIO", play.text.toString())

        play.performClick()
        val player = shadowOf(detail).nextStartedActivity
        assertEquals("http://127.0.0.1:${xui.port}/series/demo/clave123/3012.mp4", player.getStringExtra("stream_url"))
        assertEquals(listOf("episode", "301", "1", "2"), listOf("content_kind", "series_id", "season_number", "episode_number").map(player::getStringExtra))
        assertEquals(90_000L, player.getLongExtra("resume_position", 0))
        // The queue spans both seasons (3011 and 3012 from season 1, 3021 from season 2), and
        // index 1 is the resumed episode.
        assertEquals(listOf("3011", "3012", "3021"), EpisodeQueue.items.map { it.id })
        assertEquals(1, EpisodeQueue.index)

        // Picking season 2 reloads the episode spinner; its only episode has no saved progress, so
        // the button switches to REPRODUCIR.
        seasons.setSelection(1)
        idleUntil { episodes.labels() == listOf("E1 · El regreso") }
        assertEquals("▶  REPRODUCIR EPISODIO", play.text.toString())
        play.performClick()
        // A default of -1 tells a missing extra apart from an explicit start at 0.
        assertEquals(0L, shadowOf(detail).nextStartedActivity.getLongExtra("resume_position", -1))
        // Index 2 is 3021, the one season-2 episode in the whole-series queue.
        assertEquals(2, EpisodeQueue.index)

        val favorite = detail.findViewById<Button>(R.id.favoriteButton)
        favorite.performClick()
        assertEquals("♥  EN MIS FAVORITOS", favorite.text.toString())
        assertTrue(FavoritesStore.contains(app(), "series", "301"))
        // The favorite keeps the panel's title La Frontera, not the Frontera passed as an extra.
        assertEquals("La Frontera", FavoritesStore.list(app()).single().name)
    }
}
