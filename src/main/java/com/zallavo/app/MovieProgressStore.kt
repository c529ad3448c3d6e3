/*
 * Keeps a resume list of playback positions as one JSON array in private shared preferences. Every
 * call reads the whole list from storage and writes a new one, so no state is held in memory
 * beyond the Gson setup. save and remove both rebuild the list from list() and hand it to write().
 * position() returns 0 for an unknown id.
 */
package com.zallavo.app

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object MovieProgressStore {
    private const val PREFS = "nova_movie_progress"
    private const val KEY = "items"
    private const val MINIMUM_PROGRESS = 30_000L
    private val gson = Gson()
    private val listType: Type = object : TypeToken<List<MovieProgress>>() {}.type

    fun list(context: Context): List<MovieProgress> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        // Unreadable or malformed JSON gives an empty list instead of an exception, and results
        // come newest first by updatedAt.
        return runCatching { gson.fromJson<List<MovieProgress>>(raw, listType) }
            .getOrDefault(emptyList())
            .sortedByDescending { it.updatedAt }
    }

    fun position(context: Context, id: String): Long = list(context).firstOrNull { it.id == id }?.position ?: 0L

    fun save(context: Context, id: String, name: String, image: String?, extension: String, position: Long, duration: Long) {
        // Positions below MINIMUM_PROGRESS, or a non-positive duration, are ignored, and any entry
        // already stored for the id stays unchanged.
        if (duration <= 0 || position < MINIMUM_PROGRESS) return
        // Integer math truncates the 95% threshold. For example, duration 100000 gives 95000, so
        // position 96000 removes the entry instead of saving it.
        if (position >= duration * 95 / 100) {
            remove(context, id)
            return
        }
        // Any older entry for the same id is dropped and the new one goes first. Because list() is
        // sorted newest first, take(20) discards the oldest entries beyond twenty.
        val updated = list(context)
            .filterNot { it.id == id }
            .toMutableList()
            .apply { add(0, MovieProgress(id, name, image, extension, position, duration, System.currentTimeMillis())) }
            .take(20)
        write(context, updated)
    }

    fun remove(context: Context, id: String) {
        write(context, list(context).filterNot { it.id == id })
    }

    private fun write(context: Context, items: List<MovieProgress>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, gson.toJson(items))
            .apply()
    }
}
