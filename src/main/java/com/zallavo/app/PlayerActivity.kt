/*
 * Plays one live channel, movie or episode full-screen, first with LibVLC and, once its decoders
 * and network retries are used up, with an Android VideoView as a fallback engine. Every start
 * goes through startResolvedPlayback, which probes candidate URLs on the IO dispatcher and only
 * then builds a fresh VLC player on the main thread. VLC error events, the two watchdog runnables
 * and the retry button all lead into recoverPlayback, which walks the decoder plan, then the
 * network retries, then the fallback. Shared flags such as media3Active, recoveringPlayback and
 * playbackStarted decide which engine each control talks to and which recovery step runs next.
 * onCreate must bind views and read the intent before onStart creates LibVLC; onStop saves
 * progress and releases both engines.
 */
package com.zallavo.app

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

class PlayerActivity : NovaActivity() {
    /**
     * Carries the HTTP status of the last rejected candidate, so the failure branch of
     * startResolvedPlayback can pass it to diagnostics; any other exception, such as a timeout,
     * yields a null status there.
     */
    private class StreamHttpException(
        val status: Int,
        message: String
    ) : IllegalStateException(message)

    private lateinit var root: FrameLayout
    private lateinit var videoLayout: VLCVideoLayout
    /**
     * Output of the fallback engine; videoLayout holds VLC output, and the code keeps exactly one
     * of the two visible at a time.
     */
    private lateinit var media3View: VideoView
    private lateinit var controls: View
    private lateinit var topControls: View
    private lateinit var progress: ProgressBar
    private lateinit var error: TextView
    private lateinit var seek: SeekBar
    private lateinit var currentTime: TextView
    private lateinit var totalTime: TextView
    private lateinit var playPause: ImageButton
    private lateinit var rewindButton: ImageButton
    private lateinit var forwardButton: ImageButton
    private lateinit var favoriteButton: ImageButton
    private lateinit var audioButton: ImageButton
    private lateinit var subtitleButton: ImageButton
    private lateinit var aspectButton: ImageButton
    private lateinit var retryButton: Button
    private lateinit var channelName: TextView
    private lateinit var epgText: TextView
    private lateinit var seekHint: TextView
    private lateinit var nextEpisodeText: TextView

    /**
     * Exists only between onStart and onStop; createMediaPlayer and playMedia depend on it being
     * set.
     */
    private var libVlc: LibVLC? = null
    /**
     * Only the newest probe is kept here for onStop to cancel; an older probe that is still
     * running is discarded by the URL check inside startResolvedPlayback.
     */
    private var probeJob: Job? = null
    private var player: MediaPlayer? = null
    /**
     * Main-looper handler, so every posted runnable touches views on the UI thread; onStop clears
     * all of its callbacks at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var controlsVisible = true
    /**
     * "live" switches the arrows to channel changes, expands URL candidates, loads the guide and
     * skips resume positions; any other value is treated as on-demand.
     */
    private var playbackMode = "vod"
    private var contentKind = ""
    private var contentId = ""
    private var contentExtension = "mp4"
    private var contentImage: String? = null
    private var contentTitle = "Nova Player"
    private var seriesId = ""
    private var seriesName = ""
    private var seasonNumber = ""
    private var episodeNumber = ""
    private var episodeTitle = ""
    /**
     * Milliseconds to seek to on the next start; resumeApplied makes that seek happen once and is
     * reset to false whenever a new resume point is stored.
     */
    private var resumePosition = 0L
    private var resumeApplied = false
    /**
     * True while the user drags the seek bar, so updateProgress does not move the thumb under
     * their finger.
     */
    private var seeking = false
    /**
     * Replaced by the final resolved address after each successful probe, and by the queue item on
     * a channel or episode change.
     */
    internal var currentUrl = ""
    private var aspectIndex = 0
    /**
     * True from the first Playing event until the player is released or new media is set; it gates
     * the startup watchdog and arming the buffering watchdog.
     */
    private var playbackStarted = false
    /**
     * Set when the end is reached, so saveProgress does not write the position back afterwards.
     */
    private var playbackCompleted = false
    /**
     * Counts network retries made after the last decoder mode; reset on Playing, channel or
     * episode change and the retry button.
     */
    private var retryAttempts = 0
    /**
     * displayName is shown in the recovery message when the next mode is tried.
     */
    private enum class DecoderMode(val displayName: String) {
        AUTOMATIC("hardware automático"),
        FORCED_HARDWARE("hardware forzado"),
        SOFTWARE("decodificación por software")
    }
    /**
     * Order in which decoder modes are tried; resetDecoderPlan rebuilds it with the remembered
     * mode moved to the front.
     */
    private var decoderPlan: List<DecoderMode> = listOf(
        DecoderMode.AUTOMATIC,
        DecoderMode.FORCED_HARDWARE,
        DecoderMode.SOFTWARE
    )
    /**
     * Index into decoderPlan for the current attempt; it only grows until resetDecoderPlan sets it
     * back to 0.
     */
    private var decoderAttemptIndex = 0
    /**
     * True while a delayed restart is pending, so further errors or watchdogs do not queue a
     * second restart; playMedia also keeps the recovery message visible while it is set.
     */
    private var recoveringPlayback = false
    /**
     * media3Active means the VideoView is the engine in use; media3Attempted marks that the
     * fallback was already used for this content, so the next exhaustion shows the final failure
     * instead.
     */
    private var media3Active = false
    private var media3Attempted = false

    /**
     * Posted STARTUP_TIMEOUT_MS after each start; if neither engine has reported playing by then,
     * VLC moves to the next recovery step and the fallback reports failure.
     */
    private val playbackWatchdog = Runnable {
        if (!playbackStarted && (player != null || media3Active) && !isFinishing) {
            if (media3Active) showMedia3Failure("inicio agotado")
            else recoverPlayback("La transmisión tardó demasiado en responder.")
        }
    }

    /**
     * Armed only from VLC buffering events after playback has started; when it fires it acts only
     * if nothing is playing at that moment.
     */
    private val bufferingWatchdog = Runnable {
        if (!isAnyPlayerPlaying() && !recoveringPlayback && !isFinishing) {
            if (media3Active) showMedia3Failure("búfer agotado")
            else recoverPlayback("La reproducción quedó detenida.")
        }
    }

    /**
     * Runs every 500 ms from onStart until onStop clears the handler. The seek bar range is per
     * mille: time 90 000 of duration 3 600 000 gives progress 25. A zero duration leaves the bar
     * alone and shows "EN VIVO".
     */
    private val updateProgress = object : Runnable {
        override fun run() {
            if (!seeking) {
                val duration = if (media3Active) media3View.duration.toLong().coerceAtLeast(0L) else player?.length?.coerceAtLeast(0L) ?: 0L
                val time = if (media3Active) media3View.currentPosition.toLong().coerceAtLeast(0L) else player?.time?.coerceAtLeast(0L) ?: 0L
                // Multiplying before dividing keeps the fraction in Long arithmetic; dividing
                // first would round every value below the duration to 0.
                if (duration > 0) seek.progress = ((time * 1000) / duration).toInt()
                currentTime.text = formatTime(time)
                totalTime.text = if (duration > 0) formatTime(duration) else "EN VIVO"
            }
            handler.postDelayed(this, 500)
        }
    }

    /**
     * Hides only while playing, so paused, buffering or failed screens keep their controls.
     */
    private val hideControls = Runnable {
        if (isAnyPlayerPlaying()) {
            controls.visibility = View.GONE
            topControls.visibility = View.GONE
            controlsVisible = false
        }
    }

    /**
     * readIntent writes channelName, so it runs after bindViews, and configureControls branches on
     * the mode and kind that readIntent sets.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        setContentView(R.layout.activity_player)
        bindViews()
        readIntent()
        configureControls()
        hideSystemUi()
    }

    private fun bindViews() {
        root = findViewById(R.id.playerRoot); videoLayout = findViewById(R.id.videoLayout); media3View = findViewById(R.id.media3View)
        controls = findViewById(R.id.playerControls); topControls = findViewById(R.id.playerTopControls); progress = findViewById(R.id.playerProgress)
        error = findViewById(R.id.playerError); seek = findViewById(R.id.playerSeek); currentTime = findViewById(R.id.currentTime); totalTime = findViewById(R.id.totalTime)
        playPause = findViewById(R.id.playPauseButton); rewindButton = findViewById(R.id.rewindButton); forwardButton = findViewById(R.id.forwardButton); favoriteButton = findViewById(R.id.favoriteButton)
        audioButton = findViewById(R.id.audioButton); subtitleButton = findViewById(R.id.subtitleButton); aspectButton = findViewById(R.id.aspectButton); retryButton = findViewById(R.id.retryButton)
        channelName = findViewById(R.id.channelName); epgText = findViewById(R.id.epgText); seekHint = findViewById(R.id.seekHint)
        nextEpisodeText = findViewById(R.id.nextEpisodeText)
    }

    /**
     * Missing extras fall back to mode "vod", extension "mp4" and title "Nova Player"; the other
     * strings become empty and resume_position is 0 ms.
     */
    private fun readIntent() {
        playbackMode = intent.getStringExtra("playback_mode") ?: "vod"
        contentKind = intent.getStringExtra("content_kind").orEmpty()
        contentId = intent.getStringExtra("content_id").orEmpty()
        contentExtension = intent.getStringExtra("content_extension") ?: "mp4"
        contentImage = intent.getStringExtra("content_image")
        contentTitle = intent.getStringExtra("title") ?: "Nova Player"
        seriesId = intent.getStringExtra("series_id").orEmpty()
        seriesName = intent.getStringExtra("series_name").orEmpty()
        seasonNumber = intent.getStringExtra("season_number").orEmpty()
        episodeNumber = intent.getStringExtra("episode_number").orEmpty()
        episodeTitle = intent.getStringExtra("episode_title").orEmpty()
        resumePosition = intent.getLongExtra("resume_position", 0L)
        currentUrl = intent.getStringExtra("stream_url").orEmpty()
        channelName.text = contentTitle
    }

    /**
     * Live mode turns the rewind and forward buttons into channel down and up and hides seeking;
     * otherwise they seek 10 s, and the favorite button is shown only for movies and episodes.
     */
    private fun configureControls() {
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        if (playbackMode == "live") {
            seek.visibility = View.GONE; seekHint.visibility = View.GONE
            rewindButton.setImageResource(R.drawable.ic_channel_down); forwardButton.setImageResource(R.drawable.ic_channel_up)
            rewindButton.contentDescription = "Canal anterior"; forwardButton.contentDescription = "Canal siguiente"
            rewindButton.setOnClickListener { changeChannel(-1) }; forwardButton.setOnClickListener { changeChannel(1) }
            // Lets the current queue item override the id, title and URL read from the intent
            // before playback starts.
            applyCurrentChannel()
        } else {
            seek.visibility = View.VISIBLE; seekHint.visibility = View.VISIBLE
            rewindButton.setOnClickListener { seekBy(-10_000L) }; forwardButton.setOnClickListener { seekBy(10_000L) }
            favoriteButton.visibility = if (contentKind == "movie" || contentKind == "episode") View.VISIBLE else View.GONE
        }
        playPause.setOnClickListener { togglePlayback() }; favoriteButton.setOnClickListener { toggleFavorite() }
        audioButton.setOnClickListener { showAudioTracks() }; subtitleButton.setOnClickListener { showSubtitleTracks() }
        // Retry clears the retry count and the fallback flag and ignores the remembered decoder,
        // so the whole ladder starts again from AUTOMATIC.
        aspectButton.setOnClickListener { cycleAspectRatio() }; retryButton.setOnClickListener { retryAttempts = 0; media3Attempted = false; resetDecoderPlan(true); startResolvedPlayback() }
        root.setOnClickListener { toggleControls() }; videoLayout.setOnClickListener { toggleControls() }
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(bar: SeekBar) { seeking = true }
            // Only previews the time while dragging; with duration 600 000 ms and value 500 the
            // label reads 05:00. The seek itself happens on release.
            override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
                if (!fromUser) return
                val duration = if (media3Active) media3View.duration.toLong().coerceAtLeast(0L) else player?.length ?: 0L
                if (duration > 0) currentTime.text = formatTime(duration * value / 1000)
            }
            // Converts the per-mille thumb back to milliseconds with the same formula, then clears
            // seeking so updateProgress resumes.
            override fun onStopTrackingTouch(bar: SeekBar) {
                val duration = if (media3Active) media3View.duration.toLong().coerceAtLeast(0L) else player?.length ?: 0L
                if (duration > 0) {
                    val target = duration * bar.progress / 1000
                    if (media3Active) media3View.seekTo(target.toInt()) else player?.setTime(target)
                }
                seeking = false; scheduleControlsHide()
            }
        })
        updateFavorite()
    }

    /**
     * The decoder plan is rebuilt on every start with the remembered mode first. A blank URL stops
     * here, so no LibVLC, player or progress loop is created.
     */
    override fun onStart() {
        super.onStart()
        resetDecoderPlan(false)
        if (currentUrl.isBlank()) { showError("Enlace de reproducción inválido."); return }
        // Instance-wide options; playMedia repeats network caching and reconnect per media item.
        libVlc = LibVLC(this, arrayListOf("--audio-time-stretch", "--network-caching=3000", "--http-reconnect"))
        startResolvedPlayback()
        handler.post(updateProgress)
    }

    private fun startResolvedPlayback() {
        progress.visibility = View.VISIBLE; retryButton.visibility = View.GONE
        // Snapshot of the URL this probe serves, compared after the probe to spot a newer channel
        // or episode request.
        val requestedUrl = currentUrl
        probeJob = lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { resolvePlayableUrl(currentUrl) } }
                // A channel changed again while this one was probed: the newer probe plays, as
                // loadEpg drops a guide for a channel no longer shown. One that onStop cancelled
                // plays nothing either.
                .also { if (!isActive || currentUrl != requestedUrl) return@launch }
                .onSuccess { url ->
                    currentUrl = url
                    // A successful probe always switches back to VLC, stopping the fallback view
                    // and creating a new player for the resolved URL.
                    releaseMedia3Player(); media3Active = false; media3View.visibility = View.GONE; videoLayout.visibility = View.VISIBLE
                    releaseMediaPlayer(); createMediaPlayer(); playMedia(currentUrl)
                }.onFailure { error ->
                    progress.visibility = View.GONE
                    // status is null when the failure was not an HTTP rejection, for example a
                    // timeout or an unparsable URL.
                    val status = (error as? StreamHttpException)?.status; val diagnostic = NovaDiagnostics.recordPlaybackFailure("HTTP", "preflight", status); NovaTelemetry.playbackFailure(this@PlayerActivity, diagnostic, playbackMode, contentId)
                    showError((error.message ?: "No fue posible conectar con el servidor de video.") + "\nDiagnóstico ${diagnostic.code}")
                    retryButton.visibility = View.VISIBLE; retryButton.requestFocus()
                }
        }
    }

    /**
     * Resuelve la URL antes de enviársela a VLC para poder conservar un código
     * HTTP real.
     */
    internal fun resolvePlayableUrl(url: String): String {
        // Probes candidates in order and returns the first one answering 2xx, as the address
        // reached after redirects. An exception from a probe ends the loop, and later candidates
        // are not tried.
        var lastStatus: Int? = null
        buildPlaybackCandidates(url).forEach { candidate ->
            val (resolved, status) = probePlayableUrl(candidate)
            if (resolved != null) return resolved
            lastStatus = status
        }
        val status = lastStatus ?: -1
        throw StreamHttpException(
            status = status,
            message = "XUI One rechazó el video con HTTP $status. La conexión y el catálogo funcionan, pero las rutas de reproducción publicadas por este servidor no fueron aceptadas."
        )
    }

    /**
     * On-demand content, or live without an id, gets only the given URL. Live gets the URL, the
     * same path with each extension, the path without extension, then session-built URLs. For a
     * path ending 123.m3u8 with query x=1 and extension m3u8, the list is the original,
     * 123.ts?x=1, 123?x=1, then the session URLs.
     */
    private fun buildPlaybackCandidates(url: String): List<String> {
        if (playbackMode != "live" || contentId.isBlank()) return listOf(url)
        // Trimming and removing a leading dot make " .ts" and "ts" the same entry; blanks are
        // dropped and repeats removed, so at most three remain.
        val extensions = listOf(contentExtension, "ts", "m3u8")
            .map { it.trim().trimStart('.') }
            .filter { it.isNotBlank() }
            .distinct()
        val candidates = mutableListOf(url)
        // An unparsable URL skips the path variants, but the session-built candidates are still
        // added.
        val primaryUri = runCatching { java.net.URI(url) }.getOrNull()
        if (primaryUri != null) {
            val path = primaryUri.rawPath.orEmpty()
            // The raw parts are joined as they are, as NovaConfig.buildStreamUrl does: the
            // multi-argument URI constructor would quote their percent signs a second time.
            val start = "${primaryUri.scheme}://${primaryUri.rawAuthority}"
            val end = primaryUri.rawQuery?.let { "?$it" }.orEmpty() + primaryUri.rawFragment?.let { "#$it" }.orEmpty()
            extensions.forEach { ext ->
                val changed = path.replace(Regex("\\.[^./]+$"), ".$ext")
                candidates += start + changed + end
            }
            val withoutExtension = path.replace(Regex("\\.[^./]+$"), "")
            candidates += start + withoutExtension + end
        }
        // When the session cannot be read, only the URL variants are returned.
        val session = runCatching { SessionStore.read(this) }.getOrNull() ?: return candidates.distinct()
        // Equal stream and base addresses collapse into one, so the same URLs are not built twice.
        listOf(session.streamBaseUrl, session.baseUrl).distinct().forEach { server ->
            extensions.forEach { ext -> candidates += NovaConfig.buildStreamUrl(server, "live", session.username, session.password, contentId, ext) }
        }
        return candidates.distinct()
    }

    /**
     * Returns the final URL and status on a 2xx answer, or null and the status otherwise;
     * connection errors propagate after the connection is closed.
     */
    private fun probePlayableUrl(url: String): Pair<String?, Int?> {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        connection.connectTimeout = HTTP_CONNECT_TIMEOUT_MS
        connection.readTimeout = HTTP_READ_TIMEOUT_MS
        connection.requestMethod = "GET"
        // Asks for only the first two bytes, so the probe stays short; a 206 partial answer and a
        // plain 200 from a server ignoring Range both count as success.
        connection.setRequestProperty("Range", "bytes=0-1")
        connection.setRequestProperty("Connection", "close")
        connection.setRequestProperty("User-Agent", NovaConfig.PLAYER_USER_AGENT)
        return try {
            val status = connection.responseCode
            if (status in 200..299) {
                Pair(connection.url.toString(), status)
            }
            else {
                Pair(null, status)
            }
        }
        finally { connection.disconnect() }
    }

    /**
     * requireNotNull throws if libVlc is absent, so this runs only between onStart and onStop.
     * Events arrive off the UI thread and are moved onto it before any view is touched.
     */
    private fun createMediaPlayer() {
        val newPlayer = MediaPlayer(requireNotNull(libVlc))
        player = newPlayer
        newPlayer.attachViews(videoLayout, null, false, false)
        newPlayer.setEventListener { event ->
            runOnUiThread {
                // Drops events from a player that has been replaced or released while the event
                // was queued.
                if (player !== newPlayer) return@runOnUiThread
                when (event.type) {
                    MediaPlayer.Event.Playing -> onPlaying(newPlayer)
                    MediaPlayer.Event.Paused -> playPause.setImageResource(R.drawable.ic_play)
                    MediaPlayer.Event.Buffering -> {
                        // buffering is a percentage; anything below 100 shows the spinner.
                        progress.visibility = if (event.buffering < 100f) View.VISIBLE else View.GONE
                        // Before playback starts the startup watchdog covers stalls. After it,
                        // each buffering event below 100 restarts the 18 s timer, so it fires 18 s
                        // after the latest such event.
                        if (event.buffering < 100f && playbackStarted) {
                            handler.removeCallbacks(bufferingWatchdog)
                            handler.postDelayed(bufferingWatchdog, BUFFERING_TIMEOUT_MS)
                        }
                    }
                    MediaPlayer.Event.EncounteredError -> onPlaybackError()
                    MediaPlayer.Event.EndReached -> onPlaybackEnded()
                }
            }
        }
    }

    /**
     * The fallback view is stopped here too, so only VLC output stays visible once VLC plays.
     */
    private fun onPlaying(mediaPlayer: MediaPlayer) {
        media3Active = false; releaseMedia3Player(); media3View.visibility = View.GONE; videoLayout.visibility = View.VISIBLE
        playbackStarted = true
        recoveringPlayback = false
        handler.removeCallbacks(playbackWatchdog)
        handler.removeCallbacks(bufferingWatchdog)
        progress.visibility = View.GONE; retryButton.visibility = View.GONE; error.visibility = View.GONE
        playPause.setImageResource(R.drawable.ic_pause)
        retryAttempts = 0
        // Saves the mode that reached Playing under this device's key, so the next
        // resetDecoderPlan(false) tries it first.
        rememberSuccessfulDecoderMode()
        // Applies a stored resume point once; with resumePosition 0 nothing is sought.
        if (!resumeApplied && resumePosition > 0) {
            mediaPlayer.setTime(resumePosition); resumeApplied = true
        }
        scheduleControlsHide()
    }

    private fun onPlaybackError() {
        recoverPlayback("VLC no pudo abrir la transmisión.")
    }

    /**
     * With the default plan, the first two failures move to FORCED_HARDWARE and SOFTWARE, the next
     * two are network retries on SOFTWARE, and the fifth starts the VideoView fallback, or shows
     * the final failure if it was already tried.
     */
    private fun recoverPlayback(reason: String) {
        // Returns while a restart is pending, and when no VLC player exists, for example while the
        // fallback engine is in use.
        if (recoveringPlayback || player == null) return
        handler.removeCallbacks(playbackWatchdog)
        handler.removeCallbacks(bufferingWatchdog)
        val hasAnotherDecoder = decoderAttemptIndex < decoderPlan.lastIndex
        if (!hasAnotherDecoder && retryAttempts >= MAX_NETWORK_RETRIES) {
            if (!media3Attempted) startMedia3Playback(reason) else showMedia3Failure("VLC y Media3 agotados")
            return
        }
        recoveringPlayback = true
        if (playbackMode != "live") {
            // On-demand content keeps its position, so the restarted player resumes where playback
            // stopped.
            val time = player?.time ?: 0L
            if (time > 0L) { resumePosition = time; resumeApplied = false }
        }
        val message = if (hasAnotherDecoder) {
            decoderAttemptIndex += 1
            "Probando ${currentDecoderMode().displayName}…"
        } else {
            retryAttempts += 1
            "Reconectando transmisión… intento $retryAttempts de $MAX_NETWORK_RETRIES"
        }
        error.text = message
        error.contentDescription = reason
        error.visibility = View.VISIBLE
        // The 700 ms delay leaves the message on screen; the text passed along is whatever the
        // error view shows when the delay ends.
        handler.postDelayed({ if (!isFinishing) restartPlayer(error.text.toString()) }, 700L)
    }

    /**
     * Releases the player and clears the recovery flag before re-probing, so the restart goes
     * through the full candidate search again and may settle on a different URL.
     */
    private fun restartPlayer(message: String) {
        handler.removeCallbacks(playbackWatchdog)
        handler.removeCallbacks(bufferingWatchdog)
        error.text = message; error.visibility = View.VISIBLE
        releaseMediaPlayer(); recoveringPlayback = false; startResolvedPlayback()
    }

    /** Último recurso cuando VLC no logra reproducir la transmisión. */
    private fun startMedia3Playback(vlcReason: String) {
        // Uses currentUrl as it stands, which after a successful probe is the resolved address.
        media3Attempted = true; media3Active = true; recoveringPlayback = false; playbackStarted = false
        handler.removeCallbacks(playbackWatchdog); handler.removeCallbacks(bufferingWatchdog)
        releaseMediaPlayer(); releaseMedia3Player()
        videoLayout.visibility = View.GONE; media3View.visibility = View.VISIBLE
        error.text = "Probando motor alternativo de Android TV…"; error.contentDescription = vlcReason; error.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
        // The prepared listener, not a playing callback, marks the fallback as started; the info
        // listener only drives the spinner and returns false so default handling continues.
        media3View.setOnPreparedListener { mp ->
            mp.setOnInfoListener { _, what, _ ->
                when (what) {
                    android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START -> progress.visibility = View.VISIBLE
                    android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END -> progress.visibility = View.GONE
                }
                false
            }
            onMedia3Playing(); media3View.start()
        }
        media3View.setOnCompletionListener { onPlaybackEnded() }
        // Returning true keeps VideoView from showing its own error dialog; the failure screen
        // with the retry button is shown instead.
        media3View.setOnErrorListener { _, what, extra -> showMedia3Failure("error $what/$extra"); true }
        media3View.setVideoURI(Uri.parse(currentUrl))
        // Called before preparation ends; VideoView remembers the request and starts once
        // prepared.
        media3View.start()
        // The same startup watchdog guards the fallback, and its fallback branch reports failure
        // instead of recovering.
        handler.postDelayed(playbackWatchdog, STARTUP_TIMEOUT_MS)
    }

    /**
     * Ignores a late prepared callback after VLC has taken over again.
     */
    private fun onMedia3Playing() {
        if (!media3Active) return
        playbackStarted = true; recoveringPlayback = false
        handler.removeCallbacks(playbackWatchdog); handler.removeCallbacks(bufferingWatchdog)
        progress.visibility = View.GONE; retryButton.visibility = View.GONE; error.visibility = View.GONE
        if (!resumeApplied && resumePosition > 0) { media3View.seekTo(resumePosition.toInt()); resumeApplied = true }
        scheduleControlsHide()
    }

    /**
     * Final state of the ladder: watchdogs are cleared and only the retry button starts playback
     * again. The engine label comes from media3Active at this moment.
     */
    private fun showMedia3Failure(stage: String) {
        handler.removeCallbacks(playbackWatchdog); handler.removeCallbacks(bufferingWatchdog)
        val diagnostic = NovaDiagnostics.recordPlaybackFailure(if (media3Active) "Media3" else "VLC", stage); NovaTelemetry.playbackFailure(this, diagnostic, playbackMode, contentId)
        showError("No fue posible reproducir este contenido con ninguno de los motores. El servidor respondió, pero ${diagnostic.device} con Android ${diagnostic.androidVersion} no pudo abrir el video.\nDiagnóstico ${diagnostic.code}")
        retryButton.visibility = View.VISIBLE; retryButton.requestFocus()
    }

    private fun releaseMedia3Player() {
        media3View.stopPlayback()
    }

    /**
     * Asks whichever engine is active; with no VLC player the answer is false.
     */
    private fun isAnyPlayerPlaying() = if (media3Active) media3View.isPlaying else player?.isPlaying == true

    /**
     * Movies drop their saved progress. Episodes mark the series progress complete and, when
     * auto-play is enabled and the queue has a next item, start it after 1.8 s. The flag also
     * stops saveProgress.
     */
    private fun onPlaybackEnded() {
        playbackCompleted = true
        if (contentKind == "movie") { if (contentId.isNotBlank()) MovieProgressStore.remove(this, contentId) }
        else if (contentKind == "episode") {
            if (seriesId.isNotBlank()) SeriesProgressStore.complete(this, seriesId)
            val next = if (AppPreferences.autoPlayNext(this)) EpisodeQueue.next() else null
            if (next != null) {
                nextEpisodeText.text = "SIGUIENTE · ${next.title}"
                nextEpisodeText.visibility = View.VISIBLE
                handler.postDelayed({ nextEpisodeText.visibility = View.GONE; playEpisode(next) }, 1800L)
            }
        }
    }

    /**
     * Resets every per-content field and the recovery state, keeping the remembered decoder,
     * before probing the new episode.
     */
    private fun playEpisode(item: EpisodePlaybackItem) {
        contentKind = "episode"; contentId = item.id; contentExtension = item.extension; contentImage = item.cover
        seriesId = item.seriesId; seriesName = item.seriesName; seasonNumber = item.season; episodeNumber = item.episodeNumber
        episodeTitle = item.title; contentTitle = "${item.seriesName} · ${item.title}"; channelName.text = contentTitle
        currentUrl = item.url; resumePosition = 0L; resumeApplied = false; playbackCompleted = false; retryAttempts = 0; media3Attempted = false; resetDecoderPlan(false); startResolvedPlayback()
    }

    private fun togglePlayback() {
        if (media3Active) { if (media3View.isPlaying) media3View.pause() else media3View.start() }
        else player?.let { if (it.isPlaying) it.pause() else it.play() }
        scheduleControlsHide()
    }

    /**
     * Clamps to the known length: from 5 000 ms, a step of -10 000 lands on 0. The fallback skips
     * seeking while its duration is not positive.
     */
    private fun seekBy(delta: Long) {
        if (media3Active) {
            val duration = media3View.duration
            if (duration > 0) media3View.seekTo((media3View.currentPosition + delta).coerceIn(0L, duration.toLong()).toInt())
        } else player?.let { val length = it.length.coerceAtLeast(0L); it.setTime((it.time + delta).coerceIn(0L, length)) }
        showControls(); scheduleControlsHide()
    }

    private fun changeChannel(delta: Int) {
        // With no queue nothing happens; past either end the queue wraps around.
        val item = PlaybackQueue.move(delta) ?: return
        currentUrl = item.url; contentId = item.id; contentTitle = item.name; contentImage = item.image; contentExtension = item.extension
        // Resets recovery state for the new channel and records it in the live history; currentUrl
        // is already updated, so an older probe still running fails its URL check.
        retryAttempts = 0; media3Attempted = false; resetDecoderPlan(false); applyCurrentChannel(); LiveHistoryStore.add(this, currentLibraryItem()); startResolvedPlayback()
        showControls(); scheduleControlsHide()
    }

    /**
     * With an empty queue the intent's values stay; a blank title shows "TV en vivo". The guide is
     * reloaded for the channel now shown.
     */
    private fun applyCurrentChannel() {
        PlaybackQueue.current()?.let { item ->
            contentId = item.id; contentTitle = item.name; contentImage = item.image; contentExtension = item.extension; currentUrl = item.url
        }
        channelName.text = contentTitle.ifBlank { "TV en vivo" }
        updateFavorite()
        loadEpg()
    }

    /**
     * Does nothing without a player or URL. It rearms the startup watchdog, so each media item
     * gets its own 15 s window.
     */
    private fun playMedia(url: String) {
        val currentPlayer = player ?: return
        if (url.isBlank()) return
        handler.removeCallbacks(playbackWatchdog)
        handler.removeCallbacks(bufferingWatchdog)
        currentUrl = url
        playbackStarted = false
        progress.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        // During a recovery restart the message stays visible; a fresh start hides old errors.
        if (!recoveringPlayback) error.visibility = View.GONE
        runCatching { currentPlayer.stop() }
        val media = Media(libVlc, Uri.parse(url))
        val mode = currentDecoderMode()
        // AUTOMATIC maps to (enabled, not forced), FORCED_HARDWARE to (enabled, forced), SOFTWARE
        // to hardware decoding off.
        media.setHWDecoderEnabled(mode != DecoderMode.SOFTWARE, mode == DecoderMode.FORCED_HARDWARE)
        media.addOption(":network-caching=3000")
        media.addOption(":http-reconnect")
        media.addOption(":http-user-agent=${NovaConfig.PLAYER_USER_AGENT}")
        val audioLanguage = AppPreferences.audioLanguage(this)
        if (audioLanguage.isNotBlank()) media.addOption(":audio-language=$audioLanguage")
        // With subtitles on, Spanish tracks are preferred; with them off, sub-track -1 disables
        // subtitles.
        if (AppPreferences.subtitlesEnabled(this)) media.addOption(":sub-language=es,spa") else media.addOption(":sub-track=-1")
        currentPlayer.media = media
        // The local reference is released once the media has been handed to the player, which
        // keeps using it.
        media.release()
        currentPlayer.play()
        handler.postDelayed(playbackWatchdog, STARTUP_TIMEOUT_MS)
    }

    /**
     * Stored names that match no mode are ignored. A remembered FORCED_HARDWARE gives
     * [FORCED_HARDWARE, AUTOMATIC, SOFTWARE]; with ignoreSaved, the default order is used.
     */
    private fun resetDecoderPlan(ignoreSaved: Boolean) {
        val base = listOf(DecoderMode.AUTOMATIC, DecoderMode.FORCED_HARDWARE, DecoderMode.SOFTWARE)
        val remembered = if (ignoreSaved) null else getSharedPreferences(DECODER_PREFERENCES, MODE_PRIVATE)
            .getString(decoderPreferenceKey(), null)
            ?.let { name -> DecoderMode.entries.firstOrNull { it.name == name } }
        decoderPlan = listOfNotNull(remembered).plus(base).distinct()
        decoderAttemptIndex = 0
    }

    /**
     * An index past the end of the plan falls back to SOFTWARE.
     */
    private fun currentDecoderMode(): DecoderMode = decoderPlan.getOrElse(decoderAttemptIndex) { DecoderMode.SOFTWARE }

    private fun rememberSuccessfulDecoderMode() {
        getSharedPreferences(DECODER_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putString(decoderPreferenceKey(), currentDecoderMode().name)
            .apply()
    }

    /**
     * Keyed by manufacturer, model and SDK level, so the remembered mode is shared by all content
     * on the same device and OS level.
     */
    private fun decoderPreferenceKey(): String = "${Build.MANUFACTURER}|${Build.MODEL}|${Build.VERSION.SDK_INT}"

    private fun toggleControls() {
        if (controlsVisible) {
            controls.visibility = View.GONE
            topControls.visibility = View.GONE
            controlsVisible = false
        } else {
            showControls()
            playPause.requestFocus()
            scheduleControlsHide()
        }
    }

    private fun showControls() {
        controlsVisible = true
        controls.visibility = View.VISIBLE
        topControls.visibility = View.VISIBLE
    }

    /**
     * Restarts the 5 s countdown on every interaction instead of stacking hide callbacks.
     */
    private fun scheduleControlsHide() {
        handler.removeCallbacks(hideControls)
        handler.postDelayed(hideControls, 5000)
    }

    private fun toggleFavorite() { FavoritesStore.toggle(this, currentLibraryItem()); updateFavorite() }

    /**
     * Episodes are stored and favorited as their series, using the series id and name, or the
     * title when the name is blank.
     */
    private fun currentLibraryItem(): LibraryItem = when {
        contentKind == "episode" -> LibraryItem(seriesId, "series", seriesName.ifBlank { contentTitle }, contentImage, subtitle = "Serie")
        contentKind == "movie" -> LibraryItem(contentId, "movie", contentTitle, contentImage, contentExtension)
        else -> LibraryItem(contentId, "live", contentTitle, contentImage, contentExtension)
    }

    /**
     * An item with no id is never shown as a favorite; a non-favorite gets the dimmed alpha of
     * 0.42.
     */
    private fun updateFavorite() {
        val item = currentLibraryItem()
        val active = item.id.isNotBlank() && FavoritesStore.contains(this, item.type, item.id)
        favoriteButton.alpha = if (active) 1f else 0.42f
    }

    private fun showAudioTracks() {
        if (media3Active) { showTransientMessage("Media3 selecciona automáticamente la mejor pista de audio."); return }
        val currentPlayer = player ?: return
        val tracks = currentPlayer.audioTracks ?: emptyArray()
        if (tracks.isEmpty()) { showTransientMessage("Este contenido no ofrece pistas de audio adicionales."); return }
        // The dialog's position maps back to a track id, so the player gets the id rather than the
        // list index.
        AlertDialog.Builder(this).setTitle("Pista de audio").setItems(tracks.map { it.name }.toTypedArray()) { _, which -> currentPlayer.setAudioTrack(tracks[which].id) }.show()
    }

    private fun showSubtitleTracks() {
        if (media3Active) { showTransientMessage("Media3 aplica automáticamente los subtítulos disponibles."); return }
        val currentPlayer = player ?: return
        val tracks = currentPlayer.spuTracks ?: emptyArray()
        val labels = arrayOf("Desactivar subtítulos") + tracks.map { it.name }.toTypedArray()
        // Position 0 is the added "disable" entry, sent as -1; every other position is shifted by
        // one to reach its track.
        AlertDialog.Builder(this).setTitle("Subtítulos").setItems(labels) { _, which -> currentPlayer.setSpuTrack(if (which == 0) -1 else tracks[which - 1].id) }.show()
    }

    /**
     * The first press moves from automatic to 16:9, and after 1:1 it wraps back to null, the
     * automatic ratio.
     */
    private fun cycleAspectRatio() {
        if (media3Active) { showTransientMessage("El motor alternativo usa la proporción nativa del televisor."); scheduleControlsHide(); return }
        val currentPlayer = player ?: return
        val modes = listOf<Pair<String?, String>>(null to "Ajuste automático", "16:9" to "Pantalla 16:9", "4:3" to "Pantalla 4:3", "1:1" to "Cuadrado 1:1")
        aspectIndex = (aspectIndex + 1) % modes.size
        currentPlayer.setAspectRatio(modes[aspectIndex].first)
        showTransientMessage("Proporción: ${modes[aspectIndex].second}")
        scheduleControlsHide()
    }

    /**
     * Runs only for live channels with an id. The first listing is taken as the current programme
     * and the second as the next one.
     */
    private fun loadEpg() {
        if (playbackMode != "live" || contentId.isBlank()) { epgText.visibility = View.GONE; return }
        val requestedChannel = contentId
        lifecycleScope.launch {
            runCatching {
                val session = SessionStore.read(this@PlayerActivity)
                ApiProvider.api(session).shortEpg(session.username, session.password, streamId = requestedChannel)
            }.onSuccess { json ->
                if (contentId != requestedChannel) return@launch
                val listings = json.get("epg_listings")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it as? JsonObject }.orEmpty()
                val now = listings.getOrNull(0)?.epgTitle()
                val next = listings.getOrNull(1)?.epgTitle()
                epgText.text = when {
                    // When only the next programme has a title, the text is empty and the line is
                    // hidden.
                    now.isNullOrBlank().not() && next.isNullOrBlank().not() -> "AHORA: $now   ·   DESPUÉS: $next"
                    now.isNullOrBlank().not() -> "AHORA: $now"
                    else -> ""
                }
                epgText.visibility = if (epgText.text.isNullOrBlank()) View.GONE else View.VISIBLE
            }.onFailure {
                // No guide for this channel: the previous channel's programme is not left showing.
                if (contentId == requestedChannel) { epgText.text = ""; epgText.visibility = View.GONE }
            }
        }
    }

    private fun JsonObject.epgTitle(): String? = stringOrNull("title")?.decodeBase64Maybe()

    // Keeps the decoded text only when it contains at least one letter or digit.
    private fun String.decodeBase64Maybe(): String {
        // Blank text, text that is not valid Base64 and text that decodes without any letter or
        // digit all come back unchanged.
        if (isBlank()) return this
        return runCatching { String(Base64.decode(this, Base64.DEFAULT), Charsets.UTF_8).takeIf { text -> text.any { it.isLetterOrDigit() } } ?: this }.getOrElse { this }
    }

    private fun showTransientMessage(message: String) { error.text = message; error.visibility = View.VISIBLE; handler.postDelayed({ error.visibility = View.GONE }, 2800L) }

    /**
     * 3 725 000 ms gives 3725 s, shown as 1:02:05; 65 000 ms shows as 01:05. Locale.US keeps the
     * digits ASCII.
     */
    private fun formatTime(milliseconds: Long): String {
        val seconds = milliseconds / 1000
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        val rest = seconds % 60
        return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, minutes, rest) else String.format(Locale.US, "%02d:%02d", minutes, rest)
    }

    /**
     * API 30 and later use the insets controller; older levels use the deprecated visibility flags
     * with sticky immersive mode.
     */
    private fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { window.insetsController?.hide(WindowInsets.Type.systemBars()) }
        else @Suppress("DEPRECATION") window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * Shows the controls and does not schedule a hide, so back and retry stay reachable after a
     * failure.
     */
    private fun showError(message: String) { progress.visibility = View.GONE; error.text = message; error.visibility = View.VISIBLE; controls.visibility = View.VISIBLE; topControls.visibility = View.VISIBLE; controlsVisible = true }

    /**
     * While controls are hidden, the D-pad acts directly: up and down reveal them, left and right
     * seek or change channel, and center toggles playback. While they are visible, D-pad keys go
     * to super for focus navigation.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (!controlsVisible) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> { showControls(); playPause.requestFocus(); scheduleControlsHide(); return true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { if (playbackMode == "live") changeChannel(-1) else seekBy(-10_000L); return true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { if (playbackMode == "live") changeChannel(1) else seekBy(10_000L); return true }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { togglePlayback(); showControls(); playPause.requestFocus(); scheduleControlsHide(); return true }
                else -> return handleMediaKey(keyCode) || super.onKeyDown(keyCode, event)
            }
        }
        when (keyCode) {
            // Channel keys are handled only in this visible branch and are consumed even outside
            // live mode; while controls are hidden they fall through to handleMediaKey and super.
            KeyEvent.KEYCODE_CHANNEL_UP -> if (playbackMode == "live") changeChannel(1)
            KeyEvent.KEYCODE_CHANNEL_DOWN -> if (playbackMode == "live") changeChannel(-1)
            else -> if (!handleMediaKey(keyCode) && !super.onKeyDown(keyCode, event)) return false
        }
        return true
    }

    /**
     * In live mode, rewind and fast-forward change channel instead of seeking 10 s.
     */
    private fun handleMediaKey(keyCode: Int): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { togglePlayback(); true }
        KeyEvent.KEYCODE_MEDIA_REWIND -> { if (playbackMode == "live") changeChannel(-1) else seekBy(-10_000L); true }
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { if (playbackMode == "live") changeChannel(1) else seekBy(10_000L); true }
        else -> false
    }

    /**
     * Callbacks are removed first so no watchdog or delayed restart runs during teardown. Progress
     * is saved before the player is released because it reads the player's time. LibVLC is
     * released last, after its player. A stream probe still running is cancelled, so its late
     * answer plays nothing; onStart probes again.
     */
    override fun onStop() { handler.removeCallbacksAndMessages(null); probeJob?.cancel(); saveProgress(); releaseMediaPlayer(); releaseMedia3Player(); libVlc?.release(); libVlc = null; super.onStop() }

    /**
     * The listener is removed first so nothing from the dying player reaches the UI; each step
     * runs on its own, so one failing call does not skip the release.
     */
    private fun releaseMediaPlayer() {
        player?.apply { setEventListener(null); runCatching { stop() }; runCatching { detachViews() }; runCatching { release() } }
        player = null; playbackStarted = false
    }

    /**
     * Skipped after completion or without an id, and it writes records only for movies and
     * episodes. The fallback reads the VideoView; with VLC and no player, nothing is saved.
     */
    private fun saveProgress() {
        if (playbackCompleted || contentId.isBlank()) return
        val position: Long; val duration: Long
        if (media3Active) { position = media3View.currentPosition.toLong().coerceAtLeast(0L); duration = media3View.duration.toLong().coerceAtLeast(0L) }
        else { val p = player ?: return; position = p.time.coerceAtLeast(0L); duration = p.length.coerceAtLeast(0L) }
        // As in recoverPlayback, the next Playing event after onStart seeks back to this position.
        if (playbackMode != "live" && position > 0L) { resumePosition = position; resumeApplied = false }
        if (contentKind == "movie") {
            MovieProgressStore.save(this, contentId, contentTitle, contentImage, contentExtension, position, duration)
        } else if (contentKind == "episode") {
            SeriesProgressStore.save(this, SeriesProgress(
                seriesId = seriesId, seriesName = seriesName, cover = contentImage, episodeId = contentId,
                episodeTitle = episodeTitle, extension = contentExtension, season = seasonNumber, episodeNumber = episodeNumber,
                position = position, duration = duration, updatedAt = System.currentTimeMillis()
            ))
        }
    }

    /**
     * Startup and buffering limits are 15 s and 18 s, two network retries follow the last decoder,
     * and each probe waits up to 8 s to connect and 8 s to read.
     */
    companion object {
        private const val STARTUP_TIMEOUT_MS = 15_000L
        private const val BUFFERING_TIMEOUT_MS = 18_000L
        private const val MAX_NETWORK_RETRIES = 2
        private const val DECODER_PREFERENCES = "nova_decoder_compatibility"
        private const val HTTP_CONNECT_TIMEOUT_MS = 8_000
        private const val HTTP_READ_TIMEOUT_MS = 8_000
    }
}
