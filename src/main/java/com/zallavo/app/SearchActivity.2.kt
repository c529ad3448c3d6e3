package com.zallavo.app

import com.google.gson.JsonObject
import java.text.Normalizer

/**
 * Returns null when the id is missing. Series read series_id and every other type reads stream_id.
 */
fun JsonObject.toLibraryItem(type: String): LibraryItem? {
    val id = if (type == "series") stringOrNull("series_id") else stringOrNull("stream_id")
    val safeId = id ?: return null
    val name = stringOrNull("name") ?: stringOrNull("title") ?: "Contenido"
    return LibraryItem(
        id = safeId,
        type = type,
        name = name,
        poster = stringOrNull("stream_icon") ?: stringOrNull("cover") ?: stringOrNull("movie_image"),
        extension = stringOrNull("container_extension") ?: if (type == "live") "ts" else if (type == "movie") "mp4" else "",
        details = stringOrNull("genre") ?: stringOrNull("releaseDate") ?: stringOrNull("rating").orEmpty()
    )
}

/**
 * Lowercases, decomposes with NFD, then strips combining marks, so "Canción" and "cancion"
 * normalize to the same string.
 */
private fun String.normalized(): String = lowercase()
    .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
    .replace(Regex("\\p{Mn}+"), "")
