/*
 * Immutable resume point for one series episode; SeriesProgressStore stores lists of it and orders
 * them by updatedAt.
 */
package com.zallavo.app

internal data class SeriesProgress(
    val seriesId: String,
    val seriesName: String,
    val cover: String?,
    val episodeId: String,
    val episodeTitle: String,
    val extension: String,
    val season: String,
    val episodeNumber: String,
    val position: Long,
    val duration: Long,
    val updatedAt: Long
)
