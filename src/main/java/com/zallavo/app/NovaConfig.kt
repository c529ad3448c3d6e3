/*
 * Holds fixed endpoints and the user agent, turns a typed host and port into a canonical server
 * root URL, and builds stream URLs from a base address with each path part percent-encoded.
 */
package com.zallavo.app

import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

object NovaConfig {
    const val PLAYER_USER_AGENT = "ZallaVo/2.1.10 AndroidTV"
    const val UPDATE_METADATA_URL = "https://player.example/version.json"
    const val DOWNLOAD_PAGE_URL = "https://player.example/"
    const val DIAGNOSTICS_URL = "https://player.example/api/diagnostics"

    @Throws(URISyntaxException::class)
    fun normalizeServerUrl(hostInput: String, portInput: String): String {
        val host = hostInput.trim().trimEnd('/')
        require(host.isNotBlank()) { "Ingresa el servidor." }

        // A bare host gets http; a host that URI cannot read as server-based leaves host null and
        // is rejected below.
        val withScheme = if (host.contains("://")) host else "http://$host"
        val parsed = runCatching { URI(withScheme) }.getOrNull()
            ?: throw IllegalArgumentException("Servidor inválido.")
        val scheme = parsed.scheme?.lowercase(Locale.ROOT)
        require(scheme == "http" || scheme == "https") { "El servidor debe usar HTTP o HTTPS." }
        val hostname = parsed.host ?: throw IllegalArgumentException("Servidor inválido.")
        require(parsed.rawPath.isNullOrBlank() || parsed.rawPath == "/") {
            "Ingresa únicamente la dirección del servidor."
        }

        // A port in the address wins over the port field, and a blank or non-numeric field falls
        // back to the scheme default; "tv.lan:8080" with 9000 in the field gives 8080.
        val port = parsed.port.takeIf { it > 0 }
            ?: portInput.trim().toIntOrNull()
            ?: if (scheme == "https") 443 else 80
        require(port in 1..65535) { "Puerto inválido." }

        val defaultPort = (scheme == "http" && port == 80) || (scheme == "https" && port == 443)
        val normalized = URI(
            scheme,
            null,
            hostname,
            if (defaultPort) -1 else port,
            "/",
            null,
            null
        )
        return normalized.toASCIIString()
    }

    fun buildStreamUrl(
        streamBaseUrl: String,
        type: String,
        username: String,
        password: String,
        id: String,
        extension: String
    ): String {
        val base = URI(streamBaseUrl)
        require((base.scheme == "http" || base.scheme == "https") && !base.rawAuthority.isNullOrBlank()) {
            "Dirección de streaming inválida."
        }
        val segments = listOf(type, username, password, "$id.$extension")
            .joinToString("/") { it.encodePathSegment() }
        // Only the base's scheme and authority are kept; any path or query on it is dropped.
        return "${base.scheme}://${base.rawAuthority}/$segments"
    }

    /**
     * URLEncoder form-encodes, turning spaces into "+" and "~" into %7E; both are turned back, so
     * "a b~" becomes "a%20b~".
     */
    private fun String.encodePathSegment(): String = URLEncoder.encode(this, StandardCharsets.UTF_8.name())
        .replace("+", "%20")
        .replace("%7E", "~", ignoreCase = true)
}
