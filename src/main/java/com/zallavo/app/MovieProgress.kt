/*
 * Saved playback point for one item, with its display details and save time.
 */
package com.zallavo.app

data class MovieProgress(
    val id: String,
    val name: String,
    val image: String?,
    val extension: String,
    val position: Long,
    val duration: Long,
    val updatedAt: Long
)
