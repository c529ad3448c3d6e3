/*
 * Stand-in for LibVLC's MediaPlayer. No video is decoded or drawn: play() opens the media URL over
 * HTTP off the main thread (with the media's user agent) and reports Playing on a 2xx answer that
 * carries media, EncounteredError otherwise (an error status, or a text page it can't demux). A
 * play clock runs while playing (pause stops it, setTime moves it). The length is what the server
 * says about the media in its X-Content-Duration header (seconds), 0 when unknown (live);
 * EndReached is reported when the clock reaches a known length. Audio and subtitle tracks are the
 * ones the server lists in X-Audio-Tracks and X-Subtitle-Tracks; as nothing is drawn or heard,
 * choosing a track, the views and the aspect ratio change nothing.
 */
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import org.videolan.libvlc.util.VLCVideoLayout

class MediaPlayer(val libVlc: LibVLC) {
    class Event(val type: Int, val buffering: Float = 0f) {
        companion object {
            const val Playing = 0x104
            const val Paused = 0x105
            const val EndReached = 0x109
            const val EncounteredError = 0x10a
            const val Buffering = 0x103
        }
    }

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    class TrackDescription(val id: Int, val name: String)

    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: EventListener? = null
    private var session = 0
    private var baseTime = 0L
    private var startedAt = -1L
    private var opened = false
    private val endCheck = Runnable { checkEnd() }

    var media: Media? = null
        set(value) {
            stop()
            field = value
        }

    @Volatile var length = 0L
        private set
    @Volatile var audioTracks: Array<TrackDescription>? = null
        private set
    @Volatile var spuTracks: Array<TrackDescription>? = null
        private set

    val isPlaying: Boolean
        get() = startedAt >= 0

    val time: Long
        get() = if (startedAt >= 0) baseTime + SystemClock.elapsedRealtime() - startedAt else baseTime

    fun attachViews(layout: VLCVideoLayout, displayManager: Any?, subtitles: Boolean, textureView: Boolean) = Unit

    fun detachViews() = Unit

    fun setEventListener(listener: EventListener?) {
        this.listener = listener
    }

    /** Opens the media the first time, resumes the clock after a pause. */
    fun play() {
        val current = media ?: return
        if (isPlaying) return
        if (opened) {
            resumeClock()
            return
        }
        val token = ++session
        Thread {
            val ok = runCatching { open(current) }.getOrDefault(false)
            mainHandler.post {
                if (token != session) return@post
                if (ok) {
                    opened = true
                    resumeClock()
                } else listener?.onEvent(Event(Event.EncounteredError))
            }
        }.start()
    }

    private fun open(media: Media): Boolean {
        val connection = URL(media.uri.toString()).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.setRequestProperty("Range", "bytes=0-")
            media.option("http-user-agent")?.let { connection.setRequestProperty("User-Agent", it) }
            val status = connection.responseCode
            if (status !in 200..299 || connection.contentType.orEmpty().startsWith("text/")) return false
            length = ((connection.getHeaderField("X-Content-Duration")?.toDoubleOrNull() ?: 0.0) * 1000).toLong()
            audioTracks = tracks(connection.getHeaderField("X-Audio-Tracks"))
            spuTracks = tracks(connection.getHeaderField("X-Subtitle-Tracks"))
            true
        } finally {
            connection.disconnect()
        }
    }

    private fun tracks(header: String?): Array<TrackDescription>? =
        header?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?.mapIndexed { index, name -> TrackDescription(index + 1, name) }?.toTypedArray()

    private fun resumeClock() {
        startedAt = SystemClock.elapsedRealtime()
        listener?.onEvent(Event(Event.Playing))
        scheduleEnd()
    }

    fun pause() {
        if (!isPlaying) return
        baseTime = time
        startedAt = -1
        mainHandler.removeCallbacks(endCheck)
        listener?.onEvent(Event(Event.Paused))
    }

    fun setTime(value: Long): Long {
        baseTime = value.coerceAtLeast(0L)
        if (isPlaying) startedAt = SystemClock.elapsedRealtime()
        scheduleEnd()
        return baseTime
    }

    fun stop() {
        session++
        opened = false
        startedAt = -1
        baseTime = 0L
        mainHandler.removeCallbacks(endCheck)
    }

    fun release() {
        stop()
        listener = null
        media = null
    }

    fun setAudioTrack(id: Int) = audioTracks.orEmpty().any { it.id == id }

    fun setSpuTrack(id: Int) = id == -1 || spuTracks.orEmpty().any { it.id == id }

    fun setAspectRatio(ratio: String?) = Unit

    private fun scheduleEnd() {
        mainHandler.removeCallbacks(endCheck)
        if (isPlaying && length > 0) mainHandler.postDelayed(endCheck, (length - time).coerceAtLeast(0L))
    }

    private fun checkEnd() {
        if (!isPlaying || length <= 0) return
        if (time < length) return scheduleEnd()
        baseTime = length
        startedAt = -1
        listener?.onEvent(Event(Event.EndReached))
    }
}
