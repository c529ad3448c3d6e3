package com.zallavo.app

/**
 * One live channel of PlaybackQueue, with its resolved stream URL.
 */
data class PlaybackItem(
    val id: String,
    val name: String,
    val url: String,
    val image: String?,
    val extension: String
)
