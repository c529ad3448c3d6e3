package com.zallavo.app

import com.google.gson.JsonObject

// Convierte una entrada del catálogo en tarjeta; sin identificador no hay tarjeta.
private fun JsonObject.toHubCard(type: String, session: NovaSession): MovieCard? {
    val id = if (type == "series") {
        stringOrNull("series_id")
    } else {
        stringOrNull("stream_id")
    } ?: return null

    // Without container_extension, live entries default to "ts" and everything else to "mp4".
    val extension = stringOrNull("container_extension") ?: if (type == "live") "ts" else "mp4"
    // Only http or https URLs are kept as a direct source; anything else becomes null.
    val direct = stringOrNull("direct_source")
        ?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
    val image = stringOrNull("stream_icon") ?: stringOrNull("cover") ?: stringOrNull("movie_image")
    // A non-numeric value counts as missing, so the fallback chain can end at 0.
    val added = stringOrNull("added")?.toLongOrNull()
        ?: stringOrNull("last_modified")?.toLongOrNull()
        ?: 0L

    return MovieCard(
        id = id,
        name = stringOrNull("name") ?: "Contenido",
        image = image,
        extension = extension,
        addedAt = added,
        contentType = type,
        directSource = direct
    )
}
