/*
 * Holds server URLs and credentials, and builds stream URLs by passing them to NovaConfig.
 */
package com.zallavo.app

data class NovaSession(
    val baseUrl: String,
    val streamBaseUrl: String,
    val username: String,
    val password: String,
) {
    fun streamUrl(type: String, id: String, extension: String): String =
        NovaConfig.buildStreamUrl(streamBaseUrl, type, username, password, id, extension)
}
