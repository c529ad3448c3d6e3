package com.zallavo.app

import com.google.gson.JsonObject

/**
 * Returns null when the key is absent, JSON null, or holds a non-object value.
 */
internal fun JsonObject.objectOrNull(name: String): JsonObject? = (get(name) as? JsonObject)
