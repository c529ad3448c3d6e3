/*
 * Holds movie row lists in process memory, keyed by string, with no eviction.
 */
package com.zallavo.app

object ContentHubCache {
    private val rows = mutableMapOf<String, List<MovieRow>>()
    fun get(key: String) = rows[key]
    fun put(key: String, value: List<MovieRow>) { rows[key] = value }
}
