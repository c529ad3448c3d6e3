/*
 * Holds a shared episode list and cursor, and next advances only while a later episode exists,
 * otherwise returning null.
 */
package com.zallavo.app

object EpisodeQueue {
    var items: List<EpisodePlaybackItem> = emptyList()
    var index = 0

    fun current() = items.getOrNull(index)

    fun next(): EpisodePlaybackItem? {
        if (index + 1 >= items.size) return null
        index++
        return current()
    }

    fun clear() { items = emptyList(); index = 0 }
}
