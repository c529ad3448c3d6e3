/*
 * Keeps favorite library items as one JSON list in private shared preferences, matched by type
 * plus id. Every call reads and parses the whole list again, and toggle rewrites it, returning
 * true when it adds an item and false when it removes one.
 */
package com.zallavo.app

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object FavoritesStore {
    private const val PREFS = "nova_favorites"
    private const val KEY = "items"
    private val gson = Gson()
    private val type = object : TypeToken<List<LibraryItem>>() {}.type

    fun list(context: Context): List<LibraryItem> = read(context).sortedByDescending { it.updatedAt }

    fun contains(context: Context, itemType: String, id: String): Boolean =
        read(context).any { it.type == itemType && it.id == id }

    fun toggle(context: Context, item: LibraryItem): Boolean {
        val items = read(context).toMutableList()
        val existing = items.indexOfFirst { it.type == item.type && it.id == item.id }
        return if (existing >= 0) {
            items.removeAt(existing)
            write(context, items)
            false
        } else {
            // A new favorite goes to the front with a fresh timestamp, and list's descending sort
            // shows it first; the saved list keeps at most 200 entries.
            items.add(0, item.copy(updatedAt = System.currentTimeMillis()))
            write(context, items.take(200))
            true
        }
    }

    private fun read(context: Context): List<LibraryItem> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        // A stored value that cannot be parsed reads as an empty list instead of throwing.
        return runCatching { gson.fromJson<List<LibraryItem>>(raw, type) }.getOrDefault(emptyList())
    }

    private fun write(context: Context, items: List<LibraryItem>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, gson.toJson(items)).apply()
    }
}
