package com.zallavo.app

/**
 * A recorded playback failure; code is the short hash NovaDiagnostics shows to the user.
 */
data class PlaybackDiagnostic(
    val code: String,
    val engine: String,
    val stage: String,
    val httpStatus: Int?,
    val device: String,
    val androidVersion: String
)
