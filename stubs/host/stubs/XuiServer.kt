/*
 * Replacement for an XUI ONE panel, which can't be had here: serves player_api.php and the stream
 * paths from the catalog file stubs/xui-catalog.json on 127.0.0.1, checking the username and
 * password on every call. Run by the README's start command and by the tests.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64

class XuiServer(catalogFile: File = File("stubs/xui-catalog.json"), port: Int = 0) {
    private val catalog = JsonParser.parseString(catalogFile.readText()).asJsonObject
    private val cover = File(catalogFile.parentFile, "cover.png").readBytes()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val username: String = catalog.getAsJsonObject("account")["username"].asString
    val password: String = catalog.getAsJsonObject("account")["password"].asString
    val port: Int get() = server.address.port
    val host = "127.0.0.1"
    val baseUrl: String get() = "http://$host:$port"
    /** Paths asked for, in order, for a person or a test to read. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.toString()
            runCatching { route(exchange) }.onFailure { exchange.send(500, "text/plain", it.toString().toByteArray()) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val stream = Regex("^/(live|movie|series)/([^/]+)/([^/]+)/([^/.]+)\\.([^/]+)$").find(path)
        when {
            path == "/player_api.php" -> api(exchange, query(exchange))
            stream != null -> {
                val (type, user, pass, id, extension) = stream.destructured
                stream(exchange, type, decode(user), decode(pass), id, extension)
            }
            path.startsWith("/images/") && imageNamed(path) -> exchange.send(200, "image/png", cover)
            else -> exchange.send(404, "text/plain", "Not found".toByteArray())
        }
    }

    private fun api(exchange: HttpExchange, params: Map<String, String>) {
        val authorized = params["username"] == username && params["password"] == password
        val action = params["action"]
        if (action == null) return exchange.json(200, authentication(authorized))
        if (!authorized) return exchange.json(401, authentication(false))
        val category = params["category_id"]
        val answer: JsonElement = when (action) {
            "get_live_categories" -> catalog["live_categories"]
            "get_vod_categories" -> catalog["vod_categories"]
            "get_series_categories" -> catalog["series_categories"]
            "get_live_streams" -> listing("live_streams", category, "epg", "offline")
            "get_vod_streams" -> listing("vod_streams", category, "info", "duration_secs", "audio_tracks", "subtitle_tracks")
            "get_series" -> listing("series", category, "info", "episodes")
            "get_short_epg" -> shortEpg(params["stream_id"])
            "get_vod_info" -> vodInfo(params["vod_id"]) ?: JsonArray()
            "get_series_info" -> seriesInfo(params["series_id"]) ?: JsonArray()
            else -> JsonArray()
        }
        exchange.json(200, answer)
    }

    private fun authentication(authorized: Boolean) = JsonObject().apply {
        add("user_info", JsonObject().apply {
            addProperty("auth", if (authorized) 1 else 0)
            if (authorized) {
                addProperty("username", username)
                addProperty("status", "Active")
            }
        })
        if (authorized) add("server_info", JsonObject().apply {
            addProperty("url", host)
            addProperty("port", port.toString())
            addProperty("https_port", "443")
            addProperty("server_protocol", "http")
        })
    }

    /** Catalog rows without the fields that only the info calls return, with absolute image URLs. */
    private fun listing(name: String, category: String?, vararg hidden: String) = JsonArray().apply {
        items(name).filter { category == null || it["category_id"].asString == category }.forEach { row ->
            add(row.deepCopy().apply {
                hidden.forEach { remove(it) }
                listOf("stream_icon", "cover").forEach { key -> get(key)?.let { addProperty(key, baseUrl + it.asString) } }
            })
        }
    }

    private fun shortEpg(streamId: String?) = JsonObject().apply {
        val titles = items("live_streams").firstOrNull { it["stream_id"].asString == streamId }?.getAsJsonArray("epg")
        val now = System.currentTimeMillis() / 1000
        add("epg_listings", JsonArray().apply {
            titles?.forEachIndexed { index, title ->
                add(JsonObject().apply {
                    addProperty("title", Base64.getEncoder().encodeToString(title.asString.toByteArray()))
                    // The guide times are made up: the title at index n runs for one hour from n
                    // hours after the request. For example, index 1 spans now+3600 to now+7200
                    // seconds. A real panel takes its listings from the channel's guide schedule
                    // instead.
                    addProperty("start_timestamp", (now + index * 3600).toString())
                    addProperty("stop_timestamp", (now + (index + 1) * 3600).toString())
                })
            }
        })
    }

    private fun vodInfo(id: String?): JsonObject? {
        val movie = items("vod_streams").firstOrNull { it["stream_id"].asString == id } ?: return null
        val seconds = movie["duration_secs"].asLong
        return JsonObject().apply {
            add("info", movie.getAsJsonObject("info").deepCopy().apply {
                addProperty("name", movie["name"].asString)
                addProperty("movie_image", baseUrl + movie["stream_icon"].asString)
                addProperty("duration_secs", seconds)
                addProperty("duration", "%02d:%02d:%02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60))
            })
            add("movie_data", JsonObject().apply {
                listOf("stream_id", "name", "added", "category_id", "container_extension").forEach { add(it, movie[it]) }
            })
        }
    }

    private fun seriesInfo(id: String?): JsonObject? {
        val series = items("series").firstOrNull { it["series_id"].asString == id } ?: return null
        return JsonObject().apply {
            add("info", series.getAsJsonObject("info").deepCopy().apply {
                addProperty("name", series["name"].asString)
                addProperty("cover", baseUrl + series["cover"].asString)
            })
            add("episodes", series.getAsJsonObject("episodes"))
        }
    }

    private fun stream(exchange: HttpExchange, type: String, user: String, pass: String, id: String, extension: String) {
        if (user != username || pass != password) return exchange.send(401, "text/plain", "Unauthorized".toByteArray())
        val media: JsonObject = when (type) {
            "live" -> items("live_streams").firstOrNull { it["stream_id"].asString == id }
            "movie" -> items("vod_streams").firstOrNull { it["stream_id"].asString == id }
            else -> items("series").flatMap { series ->
                series.getAsJsonObject("episodes").entrySet().flatMap { it.value.asJsonArray.map(JsonElement::getAsJsonObject) }
            }.firstOrNull { it["id"].asString == id }
        } ?: return exchange.send(404, "text/plain", "Unknown stream".toByteArray())
        // This account's only live output format is MPEG-TS, as a panel may allow.
        if (type == "live" && extension != "ts") return exchange.send(404, "text/plain", "Output format not allowed".toByteArray())
        // A channel whose source is down answers with the panel's page instead of video.
        if (media["offline"]?.asBoolean == true) return exchange.send(200, "text/html", "<html>Canal fuera de línea</html>".toByteArray())
        val headers = exchange.responseHeaders
        media["duration_secs"]?.let { headers.add("X-Content-Duration", it.asString) }
        media.getAsJsonArray("audio_tracks")?.let { tracks -> headers.add("X-Audio-Tracks", tracks.joinToString(",") { it.asString }) }
        media.getAsJsonArray("subtitle_tracks")?.let { tracks -> headers.add("X-Subtitle-Tracks", tracks.joinToString(",") { it.asString }) }
        // A few bytes of MPEG-TS null packets stand in for the video itself.
        val body = ByteArray(188 * 8) { index -> if (index % 188 == 0) 0x47 else 0 }
        val range = exchange.requestHeaders.getFirst("Range")
        if (range == null) return exchange.send(200, "video/mp2t", body)
        // A suffix range such as "bytes=-500" gives from 0 and to 500 here, so bytes 0 to 500 of
        // the 1504-byte body are sent. Under HTTP range rules, that header asks for the last 500
        // bytes.
        val from = range.substringAfter("bytes=").substringBefore('-').toIntOrNull()?.coerceIn(0, body.size - 1) ?: 0
        val to = range.substringAfter('-').toIntOrNull()?.coerceIn(from, body.size - 1) ?: (body.size - 1)
        headers.add("Content-Range", "bytes $from-$to/*")
        exchange.send(206, "video/mp2t", body.copyOfRange(from, to + 1))
    }

    private fun imageNamed(path: String) = listOf("live_streams", "vod_streams", "series").any { name ->
        items(name).any { it["stream_icon"]?.asString == path || it["cover"]?.asString == path }
    }

    private fun items(name: String): List<JsonObject> = catalog.getAsJsonArray(name).map { it.asJsonObject }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }

    private fun decode(value: String) = URLDecoder.decode(value, Charsets.UTF_8)

    private fun HttpExchange.json(status: Int, body: JsonElement) =
        send(status, "application/json; charset=utf-8", Gson().toJson(body).toByteArray())

    companion object {
        /** Starts the replacement on its own: `java ... stubs.XuiServer [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = XuiServer(port = args.firstOrNull()?.toInt() ?: 8080)
            println("XUI ONE replacement at ${server.baseUrl} · usuario ${server.username} · contraseña ${server.password}")
        }
    }
}

/** Answers with the status, content type and whole body; shared by the replacements. */
internal fun HttpExchange.send(status: Int, type: String, body: ByteArray) {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(status, body.size.toLong())
    responseBody.use { it.write(body) }
}
