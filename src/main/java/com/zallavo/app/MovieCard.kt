/*
 * Holds one title's display and playback data; resume, type, direct URL and added time default
 * when omitted.
 */
package com.zallavo.app

data class MovieCard(
    val id: String,
    val name: String,
    val image: String?,
    val extension: String,
    val resumePosition: Long = 0L,
    val resumeDuration: Long = 0L,
    val contentType: String = "vod",
    val directUrl: String? = null,
    val addedAt: Long = 0L
)
