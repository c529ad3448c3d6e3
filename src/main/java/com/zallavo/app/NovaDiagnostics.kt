/*
 * Records the latest playback failure and gives it a short code hashed from engine, stage, HTTP
 * status and device fields.
 */
package com.zallavo.app

import android.os.Build
import java.security.MessageDigest

object NovaDiagnostics {
    /**
     * Volatile, so a failure recorded on one thread is seen by readers on other threads.
     */
    @Volatile var lastPlaybackFailure: PlaybackDiagnostic? = null
        private set

    fun recordPlaybackFailure(
        engine: String,
        stage: String,
        httpStatus: Int? = null
    ): PlaybackDiagnostic {
        val model = Build.MODEL.orEmpty().ifBlank { "Android TV" }
        val android = Build.VERSION.RELEASE.orEmpty().ifBlank { "desconocido" }
        val raw = listOf(
            engine,
            stage,
            httpStatus?.toString().orEmpty(),
            Build.MANUFACTURER.orEmpty(),
            model,
            Build.VERSION.SDK_INT.toString()
        ).joinToString("|")
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // The first 4 digest bytes become 8 uppercase hex digits, so the same failure on the same
        // manufacturer, model and SDK always gives the same code.
        val code = digest.take(4).joinToString("") { "%02X".format(it) }
        return PlaybackDiagnostic(code, engine, stage, httpStatus, model, android).also {
            lastPlaybackFailure = it
        }
    }
}
