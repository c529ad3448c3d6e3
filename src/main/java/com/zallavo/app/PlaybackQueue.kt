/*
 * Process-wide playback list with a cursor that wraps at both ends.
 */
package com.zallavo.app

object PlaybackQueue {
    var items: List<PlaybackItem> = emptyList()
    var index: Int = 0

    fun current(): PlaybackItem? = items.getOrNull(index)

    fun move(delta: Int): PlaybackItem? {
        if (items.isEmpty()) return null
        // With size 3, index 0 and delta -1, this gives 2.
        index = (index + delta + items.size) % items.size
        return current()
    }

    fun clear() {
        items = emptyList()
        index = 0
    }
}
