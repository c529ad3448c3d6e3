/*
 * Drives SettingsActivity's update check and the app's telemetry against a local EndpointServer,
 * which is started before each test and stopped after it. checkForUpdate presses the update button
 * and waits for a newly shown AlertDialog. press clicks one of that dialog's buttons and then
 * drains the main looper, so the tests can read dialog titles and the intents that follow. The
 * update tests compare the SHA-256 of the downloaded file with that of the APK the server serves.
 * The diagnostics tests read the events the server received and the telemetry queue kept in shared
 * preferences.
 */
package com.zallavo.app

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.EndpointServer

@RunWith(RobolectricTestRunner::class)
class UpdateAndDiagnosticsTest {
    /**
     * The APK file the server serves for download; the downloaded copy's hash is compared with
     * this file's hash.
     */
    private val apk = File("target/resources.ap_")
    private lateinit var endpoints: EndpointServer

    @Before
    fun start() {
        endpoints = EndpointServer(apk)
    }

    @After
    fun stop() {
        // Wrapped so that an exception from stopping does not fail the teardown, for example in
        // tests that have already stopped the server.
        runCatching { endpoints.stop() }
    }

    /** Presses BUSCAR ACTUALIZACIÓN and returns the dialog that answers, with its title. */
    private fun checkForUpdate(settings: SettingsActivity): Pair<AlertDialog, String> {
        // Kept so that the wait below accepts only a dialog shown after this click, not one left
        // over from an earlier check.
        val before = ShadowDialog.getLatestDialog()
        settings.findViewById<Button>(R.id.updateButton).performClick()
        idleUntil { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        return dialog to dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    }

    private fun AlertDialog.press(which: Int = AlertDialog.BUTTON_POSITIVE) {
        getButton(which).performClick()
        // Idling the main looper runs the click handler, and anything it posts, before the test
        // makes its assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Gives lowercase hex. Both files compared in the first test go through this helper, so the
     * case of the hash in version.json plays no part.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun newerVersionIsDownloadedVerifiedAndHandedToTheInstaller() {
        val settings = launch(SettingsActivity::class.java)
        // The server's default versionCode of 2111 produces an offer. The positive button of that
        // offer starts the download.
        val (offer, title) = checkForUpdate(settings)
        assertEquals("Nova Player 2.1.11 disponible", title)
        offer.press()

        val install = settings.nextIntent()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The cached file name carries the offered versionCode, here 2111.
        assertEquals("content://com.zallavo.app.fileprovider/updates/nova-2111.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Equal hashes show that the cached copy is byte for byte the APK the server served.
        assertEquals(sha256(apk.readBytes()), sha256(File(app().cacheDir, "updates/nova-2111.apk").readBytes()))
    }

    @Test
    fun upToDateDamagedDownloadAndNoServerAreEachReported() {
        val settings = launch(SettingsActivity::class.java)
        // A versionCode of 2110 gives the up-to-date title rather than an offer.
        endpoints.versionCode = 2110
        assertEquals("Nova Player está actualizado", checkForUpdate(settings).second)

        endpoints.versionCode = 2112
        // With damaged set, the server changes one byte of the APK, so its hash no longer matches
        // the one in version.json.
        endpoints.damaged = true
        checkForUpdate(settings).first.press()
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "Actualización rechazada" }
        // A rejected download leaves no file in the cache and starts no installer.
        assertFalse(File(app().cacheDir, "updates/nova-2112.apk").exists())
        assertEquals(null, shadowOf(settings).peekNextStartedActivity())

        // With the server stopped, the check itself fails. The positive button of the failure
        // dialog then opens the download page instead.
        endpoints.stop()
        val (failure, title) = checkForUpdate(settings)
        assertEquals("No fue posible comprobar", title)
        failure.press()
        val page = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(NovaConfig.DOWNLOAD_PAGE_URL, page.data.toString())
    }

    @Test
    fun recordedEventsReachTheDiagnosticsEndpoint() {
        logIn()
        launch(MovieHubActivity::class.java, Intent(app(), MovieHubActivity::class.java).putExtra("type", "series"))
            .findViewById<RecyclerView>(R.id.movieRows).itemViews()
        // This favorite's image path is not in the server's catalog, so the request for it gets a
        // 404, which is expected to raise image_failure.
        FavoritesStore.toggle(app(), LibraryItem("9", "movie", "Sin portada", "${xui.baseUrl}/images/no-existe.png"))
        launch(FavoritesActivity::class.java).findViewById<RecyclerView>(R.id.resultsList).itemViews()

        val names = { endpoints.received.map { it.getString("event") } }
        // Uploads arrive on the server's own threads, so the test waits until all four event names
        // have been received.
        idleUntil { names().containsAll(listOf("app_start", "screen_open", "catalog_rendered", "image_failure")) }
        val rendered = endpoints.received.first { it.getString("event") == "catalog_rendered" }.getAsJsonObject("details")
        assertEquals("series", rendered["type"].asString)
        assertEquals(listOf(4, 6), listOf(rendered["rows"].asInt, rendered["cards"].asInt))
        // The first event received carries the app's version name, 2.1.10, which is below the
        // 2.1.11 the server offers.
        assertEquals("2.1.10", endpoints.received.first().getString("appVersion"))
        // Each upload is also appended to the diagnostics file, so the event must appear there
        // too.
        assertTrue(endpoints.diagnosticsFile.readText().contains("\"image_failure\""))
    }

    @Test
    fun failedUploadsKeepTheNewestHundredEventsForALaterFlush() {
        // Stopping the server first makes every upload fail, so the events stay in the queue.
        endpoints.stop()
        // 105 events against a queue of 100: the oldest five, prueba_0 to prueba_4, are expected
        // to be dropped.
        repeat(105) { NovaTelemetry.event(app(), "prueba_$it") }
        val queue = { JSONArray(app().getSharedPreferences("nova_telemetry", 0).getString("queue", "[]")) }
        // Waits until the last queued event is prueba_104, that is, until all 105 events have been
        // recorded.
        idleUntil { queue().let { it.length() > 0 && it.getJSONObject(it.length() - 1).getString("event") == "prueba_104" } }
        assertEquals(100, queue().length())
        assertFalse(queue().toString().contains("\"prueba_4\""))

        // A new server takes the place of the stopped one, on the same default port, before the
        // flush.
        endpoints = EndpointServer(apk)
        NovaTelemetry.flush(app())
        idleUntil { queue().length() == 0 }
        // Only the kept events, prueba_5 to prueba_104, reach the server, in queue order. Other
        // events, such as app_start, are filtered out.
        assertEquals((5..104).map { "prueba_$it" }, endpoints.received.map { it.getString("event") }.filter { it.startsWith("prueba_") })
    }

    /**
     * Gson counterpart of JSONObject.getString, so events from the server and from the queue are
     * read the same way.
     */
    private fun com.google.gson.JsonObject.getString(name: String) = get(name).asString
}
