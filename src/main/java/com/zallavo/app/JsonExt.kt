/*
 * Reads JSON values as trimmed strings, giving null for absent, null, non-primitive, blank or
 * unconvertible values.
 */
package com.zallavo.app

import com.google.gson.JsonElement
import com.google.gson.JsonObject

fun JsonObject.stringOrNull(name: String): String? = get(name).safeString()

fun JsonElement?.safeString(): String? {
    if (this == null || isJsonNull || !isJsonPrimitive) return null

    return runCatching { asString.trim() }
        .getOrNull()
        ?.takeIf { it.isNotEmpty() }
}
