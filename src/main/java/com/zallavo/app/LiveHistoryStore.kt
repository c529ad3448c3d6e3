/*
 * Keeps the latest live items, newest first, as JSON in private shared preferences.
 */
package com.zallavo.app

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object LiveHistoryStore {
    private const val PREFS = "nova_live_history"
    private const val KEY = "items"
    private val gson = Gson()
    private val type = object : TypeToken<List<LibraryItem>>() {}.type

    fun list(context: Context): List<LibraryItem> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        // Unparseable JSON gives an empty list instead of an exception.
        return runCatching { gson.fromJson<List<LibraryItem>>(raw, type) }.getOrDefault(emptyList())
    }

    fun add(context: Context, item: LibraryItem) {
        // Any earlier entry with the same id is dropped, so re-adding an item moves it to the
        // front without a duplicate.
        val items = list(context).filterNot { it.id == item.id }.toMutableList()
        items.add(0, item.copy(updatedAt = System.currentTimeMillis()))
        // take(15) drops the oldest entry when a new id would make 16.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, gson.toJson(items.take(15))).apply()
    }
}
