/*
 * Keeps a newest-first list of resume points, at most one per series, as Gson JSON in private
 * shared preferences. Every method rereads and rewrites the whole list: save moves a series' entry
 * to the front and keeps 30, while complete removes it.
 */
package com.zallavo.app

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal object SeriesProgressStore {
    private const val PREFS = "nova_series_progress"
    private const val KEY = "items"

    private const val MINIMUM_PROGRESS = 30_000L
    private val gson = Gson()
    private val type = object : TypeToken<List<SeriesProgress>>() {}.type

    fun list(context: Context): List<SeriesProgress> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        // Unparseable JSON yields an empty list, so the next write replaces it.
        return runCatching { gson.fromJson<List<SeriesProgress>>(raw, type) }.getOrDefault(emptyList()).sortedByDescending { it.updatedAt }
    }

    fun forSeries(context: Context, seriesId: String): SeriesProgress? = list(context).firstOrNull { it.seriesId == seriesId }

    fun save(context: Context, item: SeriesProgress) {
        // Unknown durations and positions under MINIMUM_PROGRESS never create or replace a record.
        if (item.duration <= 0 || item.position < MINIMUM_PROGRESS) return
        val next = list(context).filterNot { it.seriesId == item.seriesId }.toMutableList()
        // A nearly finished episode (95% or more) drops the series record instead of keeping it.
        if (item.position < item.duration * 95 / 100) {
            next.add(0, item)
        }
        // Only the 30 newest records survive.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, gson.toJson(next.take(30))).apply()
    }

    fun complete(context: Context, seriesId: String) {
        val next = list(context).filterNot { it.seriesId == seriesId }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, gson.toJson(next)).apply()
    }
}
