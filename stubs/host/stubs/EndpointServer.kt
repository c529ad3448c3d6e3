/*
 * Replacement for the app's fixed update and diagnostics endpoints (NovaConfig: player.example),
 * which can't be had here. It serves HTTPS on 127.0.0.1:443 with its own certificate for
 * player.example (stubs/endpoint-certificate.sh); the test JVM reaches it through its hosts file
 * and trust store, set in the build, not in the app. It publishes version.json with the size and
 * SHA-256 of the APK file it serves, and keeps each diagnostics upload it receives, appended to
 * diagnostics.jsonl beside the certificate for a person to read.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class EndpointServer(private val apk: File, var versionCode: Long = 2111, port: Int = 443) {
    private val dir = File(System.getProperty("stub.endpoints", "target/stub-endpoints"))
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val events = Collections.synchronizedList(mutableListOf<JsonObject>())
    /** Every event received so far, in order: a copy, as uploads keep arriving on the server's threads. */
    val received: List<JsonObject> get() = synchronized(events) { events.toList() }
    /** When set, the APK served differs from the one version.json describes, as a damaged download. */
    var damaged = false
    val diagnosticsFile = File(dir, "diagnostics.jsonl")

    init {
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(dir, "server.p12").inputStream().use { load(it, PASSWORD) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        // The default provider's TLS: Robolectric puts Conscrypt first, and the JVM's clients use it too.
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            runCatching { route(exchange) }.onFailure { exchange.send(500, "text/plain", it.toString().toByteArray()) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange) {
        val bytes by lazy { apk.readBytes() }
        when (exchange.requestURI.path) {
            "/version.json" -> exchange.send(200, "application/json", JsonObject().apply {
                addProperty("versionCode", versionCode)
                addProperty("versionName", "2.1.11")
                addProperty("apk", "https://player.example/downloads/nova-$versionCode.apk")
                addProperty("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) })
                addProperty("size", bytes.size)
                addProperty("notes", "Mejoras de estabilidad en la reproducción.")
            }.toString().toByteArray())
            "/downloads/nova-$versionCode.apk" ->
                exchange.send(200, "application/vnd.android.package-archive", if (damaged) bytes.copyOf().also { it[it.size / 2] = it[it.size / 2].inc() } else bytes)
            "/api/diagnostics" -> {
                val body = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
                val upload = JsonParser.parseString(body).asJsonObject.getAsJsonArray("events") ?: JsonArray()
                upload.forEach { events += it.asJsonObject }
                synchronized(this) { diagnosticsFile.appendText(upload.joinToString("") { "$it\n" }) }
                exchange.send(202, "application/json", """{"accepted":${upload.size()}}""".toByteArray())
            }
            "/" -> exchange.send(200, "text/html", "<html><body>Nova Player: descargas</body></html>".toByteArray())
            else -> exchange.send(404, "text/plain", "Not found".toByteArray())
        }
    }

    private companion object {
        val PASSWORD = "changeit".toCharArray()
    }
}
