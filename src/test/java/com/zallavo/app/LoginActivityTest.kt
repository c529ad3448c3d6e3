/*
 * Tests LoginActivity from the launcher intent against the XUI replacement. The tests cover the
 * empty-field check and a login that opens Home and stores the session unreadable in shared prefs.
 * They also cover the different messages for refused credentials and an unreachable port, and a
 * stored session that skips the form and refreshes the stream base URL.
 */
package com.zallavo.app

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun launcherShowsTheFormAndRefusesAnEmptyField() {
        // The launcher intent resolves to the login form, so this also checks the manifest's
        // launcher entry.
        val activity = launcher()

        // Port and password are left empty, which is enough to refuse the attempt.
        activity.findViewById<EditText>(R.id.serverInput).setText("127.0.0.1")
        activity.findViewById<EditText>(R.id.userInput).setText("demo")
        activity.findViewById<Button>(R.id.loginButton).performClick()

        assertEquals("Completa todos los campos.", activity.findViewById<TextView>(R.id.errorText).text.toString())
    }

    @Test
    fun loginOpensHomeAndStoresTheSessionEncrypted() {
        val home = logIn()

        assertTrue(home is HomeActivity)
        val session = SessionStore.read(app())
        // Host and port become an http base URL with a trailing slash; the stream base matches it
        // on this panel.
        assertEquals("http://127.0.0.1:${xui.port}/", session.baseUrl)
        assertEquals("http://127.0.0.1:${xui.port}/", session.streamBaseUrl)
        assertEquals(xui.password, session.password)
        // The raw prefs XML contains neither the password nor the base_url key name, so keys and
        // values are both stored encoded.
        val stored = File(app().dataDir, "shared_prefs/nova_session.xml").readText()
        assertFalse(stored.contains(xui.password))
        assertFalse(stored.contains("base_url"))
    }

    @Test
    fun refusedCredentialsAndUnreachableServerAreReported() {
        val activity = launcher()
        val error = activity.findViewById<TextView>(R.id.errorText)
        val button = activity.findViewById<Button>(R.id.loginButton)
        activity.findViewById<EditText>(R.id.serverInput).setText(xui.host)
        activity.findViewById<EditText>(R.id.portInput).setText(xui.port.toString())
        activity.findViewById<EditText>(R.id.userInput).setText(xui.username)
        // Right host, port and user, wrong password.
        activity.findViewById<EditText>(R.id.passwordInput).setText("incorrecta")

        button.performClick()
        // The button is disabled while the request runs, so its re-enabling marks the end of the
        // attempt.
        idleUntil { button.isEnabled }
        assertEquals("Usuario, contraseña, puerto o API incorrectos.", error.text.toString())

        // Nothing listens on port 1, so the failure is a connection error with a message other
        // than the credentials one.
        activity.findViewById<EditText>(R.id.portInput).setText("1")
        button.performClick()
        idleUntil { button.isEnabled }
        assertTrue(error.text.isNotBlank())
        assertFalse(error.text.toString() == "Usuario, contraseña, puerto o API incorrectos.")
        // Neither failure left a session behind.
        assertTrue(noSessionStored())
    }

    @Test
    fun storedSessionRefreshesTheStreamEndpointAndGoesHome() {
        logIn()
        // An outdated stream address is stored in place of the real one.
        SessionStore.saveStreamBaseUrl(app(), "http://old-stream.invalid/")

        // With a session present the launcher goes straight to Home without the form.
        val next = launcher().nextIntent()

        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        // Reaching Home has replaced the old stream address with the panel's current one.
        assertEquals("http://127.0.0.1:${xui.port}/", SessionStore.read(app()).streamBaseUrl)
    }

    /**
     * read throws when nothing is stored, and that failure is the signal used here.
     */
    private fun noSessionStored() = runCatching { SessionStore.read(app()) }.isFailure
}
