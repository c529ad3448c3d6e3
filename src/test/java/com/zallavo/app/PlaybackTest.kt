/*
 * Drives the player screen end to end under Robolectric. Each test reaches PlayerActivity either
 * from a list or detail screen's started intent or from a hand-built intent. It then advances the
 * main looper's virtual clock and reads on-screen text and the stores that playback writes to.
 * play fully sets up the activity and returns its controller for later lifecycle steps.
 * awaitPlaying waits for readiness before text is read. dialogItems reads the newest alert dialog,
 * so it must be called right after the click that opens one.
 */
package com.zallavo.app

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * setup() runs create, start, resume and makes the activity visible, so the activity is
     * already laid out. Tests keep the controller to drive pause, stop, start and resume later.
     */
    private fun play(intent: Intent): ActivityController<PlayerActivity> =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()

    /**
     * Reads a view's text as a plain String, so assertions compare against string literals.
     */
    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Until the stand-in reports Playing and the progress loop (every 500 ms) has shown it. */
    private fun PlayerActivity.awaitPlaying() {
        // The progress view turning GONE is the readiness signal. Idling a further 500 ms of
        // virtual time lets at least one progress tick run before callers read the current time or
        // the channel name.
        idleUntil { findViewById<View>(R.id.playerProgress).visibility == View.GONE }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun dialogItems(): List<String> {
        // The newest dialog must be an AlertDialog backed by a list; otherwise the cast or the
        // list access fails the test.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Items come from the adapter, so rows that were never laid out still count. The dialog is
        // dismissed so it does not stay over the player during later clicks.
        return (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }.also { dialog.dismiss() }
    }

    @Test
    fun liveChannelFallsBackToAPlayableUrlShowsTheGuideAndZapsThroughTheQueue() {
        logIn()
        val content = launch(ContentActivity::class.java, Intent(app(), ContentActivity::class.java).putExtra("type", "live").putExtra("category_id", "1"))
        // Opens the second row of live category 1; the intent it fires is replayed into a new
        // player.
        content.findViewById<RecyclerView>(R.id.contentList).itemViews()[1].performClick()
        val player = play(content.nextIntent()).get()
        player.awaitPlaying()

        // The server log must show that the .m3u8 form of channel 101 was requested, while the URL
        // finally playing is the .ts form.
        assertEquals("http://127.0.0.1:${xui.port}/live/demo/clave123/101.ts", player.currentUrl)
        assertTrue(xui.requests.contains("/live/demo/clave123/101.m3u8"))
        assertEquals("Noticias 24", player.text(R.id.channelName))
        // A live stream has no duration, so the total-time label shows the live marker instead of
        // a time.
        assertEquals("EN VIVO", player.text(R.id.totalTime))
        // The guide text arrives asynchronously, so the test waits for any text before comparing
        // the exact line.
        idleUntil { player.text(R.id.epgText).isNotEmpty() }
        assertEquals("AHORA: Noticiero de la mañana   ·   DESPUÉS: Análisis económico", player.text(R.id.epgText))

        player.findViewById<View>(R.id.favoriteButton).performClick()
        assertTrue(FavoritesStore.contains(app(), "live", "101"))
        // The newly tuned channel was not favourited, and the favourite button's alpha reflects
        // that state.
        player.findViewById<View>(R.id.forwardButton).performClick()
        player.awaitPlaying()
        assertEquals("Canal Ñandú", player.text(R.id.channelName))
        assertEquals(0.42f, player.findViewById<View>(R.id.favoriteButton).alpha)
        // Two steps back from Canal Ñandú pass Noticias 24 and land on Nocturno +18 (id 105). In
        // the queue, Nocturno +18 therefore sits just before Noticias 24, which is why one step
        // forward later returns to Noticias 24.
        player.findViewById<View>(R.id.rewindButton).performClick()
        player.findViewById<View>(R.id.rewindButton).performClick()
        player.awaitPlaying()
        assertEquals("Nocturno +18", player.text(R.id.channelName))
        assertEquals("http://127.0.0.1:${xui.port}/live/demo/clave123/105.ts", player.currentUrl)

        // The key is sent only after the controls have hidden by themselves, so the right arrow is
        // tested in that state, where it zaps to the next channel.
        idleUntil(stepMs = 250) { player.findViewById<View>(R.id.playerControls).visibility == View.GONE }
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        player.awaitPlaying()
        assertEquals("Noticias 24", player.text(R.id.channelName))
        // History is newest first and holds each channel once. Noticias 24 was played first and
        // last, and it sits on top, not twice.
        assertEquals(listOf("Noticias 24", "Nocturno +18", "Canal Ñandú"), LiveHistoryStore.list(app()).take(3).map { it.name })
    }

    @Test
    fun movieResumesSeeksOffersTracksAndSavesProgressUntilTheEnd() {
        logIn()
        // Seeds progress of 600 000 ms in a 5 400 000 ms film, so the player should resume at
        // 10:00 of 1:30:00.
        MovieProgressStore.save(app(), "201", "Último Rescate", null, "mp4", 600_000, 5_400_000)
        val detail = launch(MovieDetailActivity::class.java, Intent(app(), MovieDetailActivity::class.java).putExtra("movie_id", "201"))
        idleUntil { detail.findViewById<TextView>(R.id.movieMeta).text.isNotEmpty() }
        detail.findViewById<Button>(R.id.playButton).performClick()
        val controller = play(detail.nextIntent())
        val player = controller.get()
        player.awaitPlaying()
        assertEquals("10:00 / 1:30:00", player.text(R.id.currentTime) + " / " + player.text(R.id.totalTime))

        // Playback is paused so the clock does not move during the seeks. Two forwards and one
        // rewind net one step, and 10:00 becoming 10:10 shows that one step is 10 s.
        player.findViewById<View>(R.id.playPauseButton).performClick()
        player.findViewById<View>(R.id.forwardButton).performClick()
        player.findViewById<View>(R.id.forwardButton).performClick()
        player.findViewById<View>(R.id.rewindButton).performClick()
        idleUntil { player.text(R.id.currentTime) == "10:10" }
        val seek = player.findViewById<SeekBar>(R.id.playerSeek)
        // A tap at the seek bar's horizontal middle seeks to half the duration: 5 400 000 / 2 = 2
        // 700 000 ms, shown as 45:00.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, seek.width / 2f, seek.height / 2f, 0))
        }
        idleUntil { player.text(R.id.currentTime) == "45:00" }
        player.findViewById<View>(R.id.playPauseButton).performClick()

        // The audio dialog lists both tracks. The subtitle dialog puts an off choice before the
        // single track.
        player.findViewById<View>(R.id.audioButton).performClick()
        assertEquals(listOf("Español", "English"), dialogItems())
        player.findViewById<View>(R.id.subtitleButton).performClick()
        assertEquals(listOf("Desactivar subtítulos", "Español"), dialogItems())
        // The aspect change is reported through the error text view.
        player.findViewById<View>(R.id.aspectButton).performClick()
        assertEquals("Proporción: Pantalla 16:9", player.text(R.id.playerError))

        // Stopping saves progress in milliseconds: 2 700 000 / 1000 = 2 700 s, the 45:00 point.
        controller.pause().stop()
        assertEquals(2_700L, MovieProgressStore.position(app(), "201") / 1000)
        controller.start().resume()
        player.awaitPlaying()
        assertEquals("45:00", player.text(R.id.currentTime))
        controller.pause().stop()

        // A fresh player started from the detail screen reads the same stored position.
        detail.findViewById<Button>(R.id.playButton).performClick()
        val again = play(detail.nextIntent())
        again.get().awaitPlaying()
        assertEquals("45:00", again.get().text(R.id.currentTime))
        // 46 minutes of virtual time carries the film from 45:00 past its 90-minute end. A
        // finished film's progress is removed rather than saved, so the list is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(46))
        again.pause().stop()
        assertTrue(MovieProgressStore.list(app()).isEmpty())

        // Leaving while the stream is still being checked: its late answer plays nothing and
        // crashes nothing.
        val crashes = mutableListOf<Throwable>()
        // Exceptions on any thread are collected here instead of ending the run, so a crash from
        // the late reply shows up in the assertion.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes += error }
        // Port 0 takes any free port. The socket holds the player's request unanswered until the
        // activity has stopped.
        ServerSocket(0).use { server ->
            val held = play(Intent(app(), PlayerActivity::class.java).putExtra("stream_url", "http://127.0.0.1:${server.localPort}/movie/201.mp4"))
            // accept() blocks until the player connects, so the stop happens while its check is
            // still in flight.
            server.accept().use { probe ->
                held.pause().stop()
                // Answers 200 with an empty body, then reads to end of stream, which returns once
                // the client closes the connection.
                probe.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".toByteArray())
                probe.getInputStream().readBytes()
            }
            // The sleep lets the background reply post to the main thread, and idle() runs
            // whatever was posted before the checks.
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf<Throwable>(), crashes)
            assertEquals(View.GONE, held.get().findViewById<View>(R.id.playerError).visibility)
        }
    }

    @Test
    fun episodeEndPlaysTheNextOneOnlyWhileAutoPlayIsOnAndStopsAtTheQueueEnd() {
        logIn()
        val detail = launch(SeriesDetailActivity::class.java, Intent(app(), SeriesDetailActivity::class.java).putExtra("series_id", "301"))
        // The spinner gets its adapter only once the episodes have loaded.
        idleUntil { detail.findViewById<Spinner>(R.id.episodeSpinner).adapter != null }
        detail.findViewById<Button>(R.id.playEpisodeButton).performClick()
        val controller = play(detail.nextIntent())
        val player = controller.get()
        player.awaitPlaying()
        assertEquals("La Frontera · El cruce", player.text(R.id.channelName))

        // After 40 minutes of virtual time, the next-up label names the second episode. The player
        // then switches to it by itself, since auto-play has not been turned off in this test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(40))
        assertEquals("SIGUIENTE · La espera", player.text(R.id.nextEpisodeText))
        idleUntil { player.text(R.id.channelName) == "La Frontera · La espera" }
        player.awaitPlaying()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        controller.pause().stop()
        val saved = SeriesProgressStore.forSeries(app(), "301")!!
        // Five minutes into the second episode, stopping saves it as the series' progress: id
        // 3012, season 1, episode 2.
        assertEquals(listOf("3012", "1", "2", "La espera"), listOf(saved.episodeId, saved.season, saved.episodeNumber, saved.episodeTitle))

        AppPreferences.setAutoPlayNext(app(), false)
        controller.start().resume()
        player.awaitPlaying()
        // With auto-play off, 40 more minutes finish La espera. Its progress is dropped, the title
        // stays, and no next-up label is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(40))
        assertEquals(null, SeriesProgressStore.forSeries(app(), "301"))
        assertEquals("La Frontera · La espera", player.text(R.id.channelName))
        assertFalse(player.findViewById<View>(R.id.nextEpisodeText).visibility == View.VISIBLE)

        // Jumping to the last index checks the boundary: next() returns null and leaves the index
        // at 2, so the queue holds three episodes.
        EpisodeQueue.index = EpisodeQueue.items.lastIndex
        assertEquals(null, EpisodeQueue.next())
        assertEquals(2, EpisodeQueue.index)
    }

    @Test
    fun unplayableStreamsEndInADiagnosticWithRetryAfterEveryRecoveryStep() {
        logIn()
        val messages = mutableListOf<String>()
        val intent = Intent(app(), PlayerActivity::class.java).putExtra("playback_mode", "live").putExtra("content_id", "104")
            .putExtra("stream_url", "http://127.0.0.1:${xui.port}/live/demo/clave123/104.ts").putExtra("title", "Ámbito Deportivo")
        // The shared queue is cleared so earlier intents leave nothing in it.
        PlaybackQueue.clear()
        val player = play(intent).get()
        val retry = player.findViewById<View>(R.id.retryButton)
        // Polls for up to 20 s in 200 ms steps. Each new status text is recorded only when it
        // differs from the last one recorded, so the list is the ordered sequence of recovery
        // steps.
        idleUntil(timeoutMs = 20_000, stepMs = 200) {
            player.text(R.id.playerError).takeIf { it.isNotEmpty() && it != messages.lastOrNull() }?.let(messages::add)
            retry.visibility == View.VISIBLE
        }
        // The last message is the final diagnostic and is checked apart. Before it come five
        // steps, including two reconnect attempts.
        assertEquals(
            listOf("Probando hardware forzado…", "Probando decodificación por software…", "Reconectando transmisión… intento 1 de 2",
                "Reconectando transmisión… intento 2 de 2", "Probando motor alternativo de Android TV…"),
            messages.dropLast(1)
        )
        // The final message ends with the code of the recorded failure, and that failure names
        // Media3 as the engine.
        val code = NovaDiagnostics.lastPlaybackFailure!!.code
        assertTrue(messages.last().endsWith("Diagnóstico $code"))
        assertEquals("Media3", NovaDiagnostics.lastPlaybackFailure!!.engine)

        val missing = play(Intent(app(), PlayerActivity::class.java).putExtra("stream_url", "http://127.0.0.1:${xui.port}/movie/demo/clave123/999.mp4")).get()
        idleUntil { missing.findViewById<View>(R.id.retryButton).visibility == View.VISIBLE }
        // A missing movie id yields HTTP 404 from the server. The status appears in the message
        // and in the recorded failure.
        assertTrue(missing.text(R.id.playerError).startsWith("XUI One rechazó el video con HTTP 404."))
        assertEquals(404, NovaDiagnostics.lastPlaybackFailure!!.httpStatus)
    }
}
