/*
 * Collects diagnostic events in a queue persisted in shared preferences and uploads them as one
 * JSON batch to the diagnostics endpoint. event and flush run on a single background thread, so
 * each event is enqueued before the upload that follows it. crash instead enqueues on the caller's
 * thread without uploading, leaving the event for the next event or flush call. The stored queue
 * holds at most 100 events, and a successful upload removes from its head only as many events as
 * were sent. anonymousId reduces identifiers to short SHA-256 prefixes before they enter an event.
 */
package com.zallavo.app

import android.content.Context
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

object NovaTelemetry {
    private const val TAG = "NovaTelemetry"
    private const val PREFS = "nova_telemetry"
    private const val QUEUE = "queue"
    private const val INSTALL_ID = "install_id"
    /**
     * Cap on stored events; when it is exceeded the oldest are dropped first.
     */
    private const val MAX_EVENTS = 100
    /**
     * One worker thread runs each queued task in order, so a store and the flush after it never
     * run out of order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * True while an upload runs; a flushInternal call made meanwhile returns at once instead of
     * waiting.
     */
    private val flushing = AtomicBoolean(false)

    /**
     * Returns at once; the work runs on the executor. A failure to store this event is only
     * logged, and the flush still runs for events already queued.
     */
    fun event(context: Context, name: String, details: Map<String, Any?> = emptyMap()) {
        executor.execute {
            runCatching { enqueue(context.applicationContext, envelope(context, name, details)) }
                .onFailure { Log.w(TAG, "No se pudo guardar el evento", it) }
            flushInternal(context.applicationContext)
        }
    }

    /**
     * The content id is sent only as its hash. Any null detail, such as an absent HTTP status, is
     * dropped later by envelope.
     */
    fun playbackFailure(context: Context, diagnostic: PlaybackDiagnostic, mode: String, contentId: String) {
        event(
            context = context,
            name = "playback_failure",
            details = mapOf(
                "code" to diagnostic.code,
                "engine" to diagnostic.engine,
                "stage" to diagnostic.stage,
                "httpStatus" to diagnostic.httpStatus,
                "mode" to mode.take(24),
                "content" to anonymousId(contentId),
            ),
        )
    }

    /**
     * Integer division by 1 MiB truncates: with 256 MiB total and 64 MiB free, heapUsedMb is 192
     * and heapFreeMb is 64.
     */
    fun memoryDetails(): Map<String, Any> {
        val runtime = Runtime.getRuntime()
        return mapOf(
            "heapUsedMb" to (runtime.totalMemory() - runtime.freeMemory()) / 1_048_576L,
            "heapMaxMb" to runtime.maxMemory() / 1_048_576L,
            "heapFreeMb" to runtime.freeMemory() / 1_048_576L,
        )
    }

    fun anonymousId(value: String): String {
        if (value.isBlank()) return ""
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Keeps the first 6 of the 32 digest bytes and formats each as two lowercase hex digits,
        // giving a 12-character id.
        return digest.take(6).joinToString("") { "%02x".format(it) }
    }

    /**
     * Runs synchronously on the calling thread rather than on the executor, and swallows any
     * failure. The stack is cut to 12 frames and then to 1,800 characters.
     */
    fun crash(context: Context, thread: Thread, error: Throwable) {
        runCatching {
            val appContext = context.applicationContext
            enqueue(
                appContext,
                envelope(
                    context,
                    "uncaught_crash",
                    mapOf(
                        "thread" to thread.name.take(80),
                        "error" to error.javaClass.simpleName,
                        "message" to (error.message ?: "").take(300),
                        "stack" to error.stackTrace.take(12).joinToString("\n").take(1_800),
                    ),
                ),
            )
        }
    }

    fun flush(context: Context) {
        executor.execute { flushInternal(context.applicationContext) }
    }

    private fun envelope(context: Context, name: String, details: Map<String, Any?>): JSONObject {
        // This lookup can throw; callers wrap envelope in runCatching, so the event is then lost
        // rather than crashing.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return JSONObject().apply {
            put("event", name.take(64))
            put("timestamp", System.currentTimeMillis())
            put("installId", installId(context))
            put("appVersion", packageInfo.versionName ?: "unknown")
            put(
                "versionCode",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
                else @Suppress("DEPRECATION") packageInfo.versionCode.toLong(),
            )
            put("manufacturer", Build.MANUFACTURER.orEmpty().take(80))
            put("model", Build.MODEL.orEmpty().take(120))
            put("android", Build.VERSION.RELEASE.orEmpty().take(40))
            put("sdk", Build.VERSION.SDK_INT)
            put("television", context.isTelevision())
            // Null values are removed first, so absent details are left out of the JSON rather
            // than written as null.
            put("details", JSONObject(details.filterValues { it != null }))
        }
    }

    @Synchronized
    private fun enqueue(context: Context, event: JSONObject) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Unreadable stored JSON is replaced by an empty array, which discards the old queue on
        // the next write.
        val queue = runCatching { JSONArray(prefs.getString(QUEUE, "[]")) }.getOrDefault(JSONArray())
        queue.put(event)
        // With 100 events stored, adding one makes 101, and one removal from index 0 brings it
        // back to 100.
        while (queue.length() > MAX_EVENTS) queue.remove(0)
        prefs.edit().putString(QUEUE, queue.toString()).commit()
    }

    @Synchronized
    private fun snapshot(context: Context): JSONArray =
        runCatching {
            JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(QUEUE, "[]"))
        }.getOrDefault(JSONArray())

    // Drops the first sentCount events; events queued during the upload are kept.
    @Synchronized
    private fun acknowledge(context: Context, sentCount: Int) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val current = runCatching { JSONArray(prefs.getString(QUEUE, "[]")) }.getOrDefault(JSONArray())
        val remaining = JSONArray()
        // Example: if 5 events were sent and 2 more arrived during the upload, indices 5 and 6 are
        // kept. If fewer than sentCount remain, the loop does not run and the queue becomes empty.
        for (index in sentCount until current.length()) remaining.put(current.get(index))
        prefs.edit().putString(QUEUE, remaining.toString()).commit()
    }

    private fun flushInternal(context: Context) {
        if (!flushing.compareAndSet(false, true)) return
        var connection: HttpURLConnection? = null
        try {
            val events = snapshot(context)
            // Returning inside try still runs finally, so the flushing flag is cleared.
            if (events.length() == 0) return
            connection = URL(NovaConfig.DIAGNOSTICS_URL).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 5_000
            connection.readTimeout = 8_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("User-Agent", NovaConfig.PLAYER_USER_AGENT)
            connection.outputStream.use { output ->
                output.write(JSONObject().put("events", events).toString().toByteArray(Charsets.UTF_8))
            }
            // Reading responseCode sends the request; any non-2xx status leaves the whole queue in
            // place for a later attempt.
            if (connection.responseCode in 200..299) acknowledge(context, events.length())
        } catch (error: Exception) {
            // Network and other failures are only logged, and the queue stays as it was.
            Log.d(TAG, "Diagnóstico pendiente para el próximo inicio: ${error.javaClass.simpleName}")
        } finally {
            // A failed upload releases its connection too.
            connection?.disconnect()
            flushing.set(false)
        }
    }

    /**
     * The id is created on first use and stored in the same preferences file, so it stays the same
     * until the app's data is cleared.
     */
    private fun installId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(INSTALL_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(INSTALL_ID, id).commit()
        return id
    }
}
