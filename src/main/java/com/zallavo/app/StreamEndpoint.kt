package com.zallavo.app

import android.net.Uri
import com.google.gson.JsonObject
import java.net.URI

object StreamEndpoint {
    fun fromAuthentication(response: JsonObject, fallback: String): String {
        val info = response.get("server_info")?.takeIf { it.isJsonObject }?.asJsonObject ?: return fallback
        // Only http or https is taken from server_protocol; otherwise the fallback's scheme, then
        // http.
        val scheme = info.stringOrNull("server_protocol")?.lowercase()
            ?.takeIf { it == "http" || it == "https" }
            ?: Uri.parse(fallback).scheme
            ?: "http"
        val rawUrl = info.stringOrNull("url") ?: fallback
        val parsed = runCatching { URI(if ("://" in rawUrl) rawUrl else "$scheme://$rawUrl") }.getOrNull()
        val host = parsed?.host ?: Uri.parse(fallback).host ?: return fallback
        val port = if (scheme == "https") info.stringOrNull("https_port") else info.stringOrNull("port")
        val portNumber = parsed?.port?.takeIf { it > 0 } ?: port?.toIntOrNull()
        val defaultPort = if (scheme == "https") 443 else 80
        val resolvedPort = portNumber ?: defaultPort
        val authority = if ((scheme == "http" && resolvedPort == 80) || (scheme == "https" && resolvedPort == 443)) host else "$host:$resolvedPort"
        return Uri.Builder().scheme(scheme).encodedAuthority(authority).path("/").build().toString()
    }
}
