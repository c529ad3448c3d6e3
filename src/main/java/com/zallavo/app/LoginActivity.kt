/*
 * Signs a user in to a server by checking the credentials through the authenticate call, stores
 * the session in encrypted shared preferences and then opens home. When a complete session is
 * already stored, the form is skipped: a stream endpoint refresh is attempted, its failure is
 * ignored, and home opens. Otherwise login runs on the lifecycle coroutine scope, and the progress
 * bar and button are reset after either outcome.
 */
package com.zallavo.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class LoginActivity : NovaActivity() {
    private lateinit var serverInput: EditText
    private lateinit var portInput: EditText
    private lateinit var userInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginButton: Button
    private lateinit var progress: ProgressBar
    private lateinit var errorText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The form views are never bound on this path, so nothing here may touch them.
        if (hasStoredSession()) {
            lifecycleScope.launch {
                // A failed refresh does not block entry, and home opens either way.
                runCatching { SessionStore.refreshStreamEndpoint(this@LoginActivity) }
                openHome()
            }
            return
        }
        setContentView(R.layout.activity_login)

        serverInput = findViewById(R.id.serverInput)
        portInput = findViewById(R.id.portInput)
        userInput = findViewById(R.id.userInput)
        passwordInput = findViewById(R.id.passwordInput)
        loginButton = findViewById(R.id.loginButton)
        progress = findViewById(R.id.progress)
        errorText = findViewById(R.id.errorText)
        findViewById<ImageButton>(R.id.loginSettingsButton).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java).putExtra("login_mode", true))
        }

        serverInput.setText("10.42.0.29")
        portInput.setText("80")

        loginButton.setOnClickListener { login() }
        serverInput.requestFocus()
    }

    private fun login() {
        val host = serverInput.text.toString().trim()
        val port = portInput.text.toString().trim()
        val user = userInput.text.toString()
        val password = passwordInput.text.toString()
        // Host and port are trimmed, but user and password are used as typed; all four must be
        // non-blank before any network call.
        if (host.isBlank() || port.isBlank() || user.isBlank() || password.isBlank()) {
            errorText.text = "Completa todos los campos."
            return
        }

        progress.isVisible = true
        // The button stays disabled while the request runs, so repeated taps can't start parallel
        // logins.
        loginButton.isEnabled = false
        errorText.text = ""

        lifecycleScope.launch {
            runCatching {
                val base = NovaConfig.normalizeServerUrl(host, port)
                val api = Retrofit.Builder()
                    .baseUrl(base)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(XuiApi::class.java)
                val info = api.authenticate(user, password)
                // Success needs user_info.auth to read as the string "1"; a missing user_info or
                // auth counts as a failed login.
                val authenticated = info.getAsJsonObject("user_info")?.get("auth")?.asString == "1"
                // This message reaches the error text through onFailure.
                if (!authenticated) throw IllegalArgumentException("Usuario, contraseña, puerto o API incorrectos.")
                val streamBaseUrl = StreamEndpoint.fromAuthentication(info, base)

                // This uses the same file name, key and schemes that hasStoredSession reads with.
                val key = MasterKey.Builder(this@LoginActivity).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                EncryptedSharedPreferences.create(
                    this@LoginActivity,
                    "nova_session",
                    key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                ).edit()
                    .putString("base_url", base)
                    .putString("stream_base_url", streamBaseUrl)
                    .putString("username", user)
                    .putString("password", password)
                    .apply()
            }.onSuccess {
                // This runs only when every step above, including the preference write, finished
                // without throwing.
                openHome()
            }.onFailure {
                errorText.text = it.message ?: "No se pudo conectar con XUI ONE."
            }

            // This is reached after either outcome; on success the activity is already finishing.
            progress.isVisible = false
            loginButton.isEnabled = true
        }
    }

    private fun hasStoredSession(): Boolean {
        return runCatching {
            val key = MasterKey.Builder(this).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            val prefs = EncryptedSharedPreferences.create(
                this,
                "nova_session",
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            // stream_base_url is not required here. A missing or blank base_url, username or
            // password, or any exception while opening the store, means no session.
            listOf("base_url", "username", "password").all { prefs.getString(it, null).isNullOrBlank().not() }
        }.getOrDefault(false)
    }

    private fun openHome() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing home instance and clears activities above
        // it; finish removes login from the back stack.
        startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }
}
