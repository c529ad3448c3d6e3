/*
 * Detects main-thread stalls. A scheduler thread posts a heartbeat to the main looper every 5 s
 * and compares the time of the last heartbeat with the time of the check. If the gap is 10 s or
 * more, it sends a single ui_stall event with heap figures. Only the first start call schedules
 * anything, and reported blocks repeat events until a heartbeat runs again.
 */
package com.zallavo.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object NovaUiWatchdog {
    private const val STALL_MS = 10_000L
    private val started = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    @Volatile
    private var lastBeat = SystemClock.elapsedRealtime()
    @Volatile
    private var reported = false

    fun start(context: Context) {
        if (!started.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        // Every 5 s a heartbeat is posted to the main thread; if the last one is too old, the UI is stalled.
        scheduler.scheduleAtFixedRate({
            val checkedAt = SystemClock.elapsedRealtime()
            mainHandler.post {
                lastBeat = SystemClock.elapsedRealtime()
                reported = false
            }
            // The gap is measured before the heartbeat just posted can run. Example: the last
            // heartbeat ran at 100,000 ms and the check at 112,000 ms, giving a gap of 12,000 ms,
            // which is reported.
            val blockedMs = checkedAt - lastBeat
            if (blockedMs >= STALL_MS && !reported) {
                reported = true
                NovaTelemetry.event(
                    appContext,
                    "ui_stall",
                    NovaTelemetry.memoryDetails() + ("blockedMs" to blockedMs.coerceAtMost(120_000L)),
                )
            }
        }, 5, 5, TimeUnit.SECONDS)
    }
}
