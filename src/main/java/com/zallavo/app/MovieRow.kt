package com.zallavo.app

/**
 * One titled category of cards, defaulting to showAll true and "vod" content.
 */
data class MovieRow(
    val categoryId: String,
    val title: String,
    val movies: List<MovieCard>,
    val showAll: Boolean = true,
    val contentType: String = "vod"
)
