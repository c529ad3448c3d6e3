/*
 * Installs crash recording, sends startup telemetry and starts the UI watchdog once per process,
 * and reports memory-pressure levels.
 */
package com.zallavo.app

import android.app.Application

class NovaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is still called after the crash is recorded, so default crash
        // handling is kept.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            NovaTelemetry.crash(this, thread, throwable)
            previous?.uncaughtException(thread, throwable)
        }
        NovaTelemetry.event(this, "app_start")
        NovaTelemetry.flush(this)
        NovaUiWatchdog.start(this)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        NovaTelemetry.event(this, "memory_pressure", NovaTelemetry.memoryDetails() + ("level" to level))
    }
}
