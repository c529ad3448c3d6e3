/*
 * Holds what is needed to play one series episode and to label it.
 */
package com.zallavo.app

data class EpisodePlaybackItem(
    val seriesId: String,
    val seriesName: String,
    val cover: String?,
    val id: String,
    val title: String,
    val url: String,
    val extension: String,
    val season: String,
    val episodeNumber: String,
)
