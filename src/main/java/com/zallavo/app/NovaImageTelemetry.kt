/*
 * Reports an image load failure as an image_failure event, at most once per screen and hashed
 * source within this process.
 */
package com.zallavo.app

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

object NovaImageTelemetry {
    private val reported = ConcurrentHashMap.newKeySet<String>()
    private const val MAX_REPORTED_PER_PROCESS = 200

    fun failure(context: Context, screen: String, source: String?) {
        val fingerprint = NovaTelemetry.anonymousId(source.orEmpty())
        // A blank source hashes to an empty string and is skipped, and once 200 keys are stored
        // every later failure is skipped too.
        if (fingerprint.isBlank() || reported.size >= MAX_REPORTED_PER_PROCESS || !reported.add("$screen:$fingerprint")) {
            return
        }
        NovaTelemetry.event(
            context,
            "image_failure",
            mapOf("screen" to screen.take(80), "image" to fingerprint),
        )
    }
}
