/*
 * Builds the settings screen. It loads stored preferences into two spinners and two switches, and
 * each change is written straight back through AppPreferences. A 4-digit parental PIN is created
 * or removed through dialogs that stay open on invalid input. The update flow fetches a JSON
 * manifest off the main thread and compares its version code with the installed one. If the user
 * agrees, it passes the download to NovaUpdateManager, and after that succeeds the same button is
 * rebound to launch the installer.
 */
package com.zallavo.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonParser
import java.net.URL
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : NovaActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<android.widget.ImageButton>(R.id.backButton).setOnClickListener { finish() }

        // These run before any listener is attached, so the version label, preference controls and
        // parental texts show the stored state from the start.
        updateInstalledVersionLabel()
        setupPreferences()
        updateParentalUi()

        val update = findViewById<Button>(R.id.updateButton)
        // The lateinit field is read by checkForUpdates and downloadVerifiedUpdate, so it must be
        // assigned before any click can reach them.
        updateButton = update
        update.setOnClickListener { checkForUpdates() }

        val logout = findViewById<Button>(R.id.logoutButton)
        // With the login_mode extra true, the logout button is hidden and focus goes to the update
        // button. The default false keeps logout visible.
        if (intent.getBooleanExtra("login_mode", false)) {
            logout.visibility = android.view.View.GONE
            update.requestFocus()
        }

        logout.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Cambiar cuenta o servidor")
                .setMessage("Se borrará únicamente la sesión guardada. Tus favoritos y avances permanecerán en este dispositivo.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Continuar") { _, _ ->
                    SessionStore.clear(this)
                    ApiProvider.reset()
                    // CLEAR_TASK with NEW_TASK replaces the whole current task with the login
                    // screen, so Back cannot return to this settings screen.
                    startActivity(
                        Intent(this, LoginActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                .show()
        }
    }

    private fun updateInstalledVersionLabel() {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists only from API 28. Older devices fall back to the deprecated int
        // versionCode, widened to Long so both branches share a type.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
        // versionName may be null, so a fixed word is shown in that case.
        val name = packageInfo.versionName ?: "desconocida"
        findViewById<TextView>(R.id.versionLabel).text = "Versión $name ($code) · Acme Studio"
    }

    private fun setupPreferences() {
        val audioSpinner = findViewById<Spinner>(R.id.audioLanguageSpinner)
        val audioLabels = listOf("Español primero", "Inglés primero", "Idioma original")
        // The values are matched to audioLabels by index, and position 2 stores the empty string.
        val audioValues = listOf("es,spa,eng", "en,eng,spa", "")
        audioSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item, audioLabels)
        // indexOf gives -1 for a stored value not in the list, and coerceAtLeast turns that into
        // 0, the first option.
        audioSpinner.setSelection(audioValues.indexOf(AppPreferences.audioLanguage(this)).coerceAtLeast(0))
        audioSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                // An out-of-range position falls back to the first value rather than throwing.
                AppPreferences.setAudioLanguage(this@SettingsActivity, audioValues.getOrElse(position) { audioValues.first() })
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }

        val subtitles = findViewById<SwitchCompat>(R.id.subtitlesSwitch)
        // isChecked is set before the listener is attached, so loading the stored value does not
        // write it back.
        subtitles.isChecked = AppPreferences.subtitlesEnabled(this)
        subtitles.setOnCheckedChangeListener { _, enabled -> AppPreferences.setSubtitlesEnabled(this, enabled) }

        val autoPlay = findViewById<SwitchCompat>(R.id.autoPlaySwitch)
        // The same load-then-listen order as the subtitles switch keeps the initial check from
        // triggering a save.
        autoPlay.isChecked = AppPreferences.autoPlayNext(this)
        autoPlay.setOnCheckedChangeListener { _, enabled -> AppPreferences.setAutoPlayNext(this, enabled) }

        val textScaleSpinner = findViewById<Spinner>(R.id.textScaleSpinner)
        val textScaleLabels = listOf("Normal", "Grande", "Muy grande")
        val textScaleValues = listOf(1.0f, 1.15f, 1.30f)
        textScaleSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item, textScaleLabels)
        // For example, a stored 1.2 is 0.05 from 1.15 and 0.10 from 1.30, so Grande is
        // preselected. On a tie, minByOrNull keeps the lower index.
        val currentScale = AppPreferences.textScale(this)
        // Preselect the option closest to the stored scale
        textScaleSpinner.setSelection(textScaleValues.indices.minByOrNull { abs(textScaleValues[it] - currentScale) } ?: 0)
        textScaleSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                val value = textScaleValues.getOrElse(position) { 1.0f }
                // Comparing first avoids a write and a toast when the callback only repeats the
                // stored value, as with the first call after setSelection.
                if (AppPreferences.textScale(this@SettingsActivity) != value) {
                    AppPreferences.setTextScale(this@SettingsActivity, value)
                    Toast.makeText(this@SettingsActivity, "El tamaño se aplicará al abrir la siguiente pantalla.", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }

        findViewById<Button>(R.id.parentalButton).setOnClickListener {
            // The one button toggles: with parental control on it asks for the current PIN to turn
            // it off, otherwise it creates a new PIN.
            if (AppPreferences.parentalEnabled(this)) disableParental() else createParentalPin()
        }
    }

    private fun createParentalPin() {
        val input = pinInput()
        val dialog = AlertDialog.Builder(this)
            .setTitle("Crear PIN parental")
            .setMessage("El PIN protegerá automáticamente categorías identificadas para adultos.")
            .setView(input)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Activar", null)
            .create()
        // The positive button is wired after show because getButton only returns it once the
        // dialog exists. Replacing its handler also stops the automatic dismiss, so an invalid PIN
        // keeps the dialog open with an error.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val pin = input.text.toString()
                // Exactly four characters, all digits. For example, "123" or "12a4" sets the error
                // and nothing is saved.
                if (pin.length == 4 && pin.all { it.isDigit() }) {
                    AppPreferences.setParentalPin(this, pin)
                    dialog.dismiss()
                    // Refreshes the status text and button label so the next click takes the
                    // disable path.
                    updateParentalUi()
                } else input.error = "Usa exactamente 4 dígitos"
            }
        }
        dialog.show()
    }

    private fun disableParental() {
        val input = pinInput()
        val dialog = AlertDialog.Builder(this)
            .setTitle("Desactivar control parental")
            .setMessage("Confirma el PIN actual.")
            .setView(input)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Desactivar", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Only a matching PIN turns control off. On a mismatch the dialog stays open and
                // the field shows an error.
                if (AppPreferences.verifyParentalPin(this, input.text.toString())) {
                    AppPreferences.disableParental(this)
                    dialog.dismiss()
                    updateParentalUi()
                } else input.error = "PIN incorrecto"
            }
        }
        dialog.show()
    }

    /**
     * Called at creation and after each successful create or disable, so the labels always follow
     * the stored flag.
     */
    private fun updateParentalUi() {
        val enabled = AppPreferences.parentalEnabled(this)
        findViewById<TextView>(R.id.parentalStatus).text = if (enabled) {
            "Activo · Las categorías para adultos requieren PIN."
        } else {
            "Desactivado · Puedes proteger categorías para adultos con un PIN."
        }
        findViewById<Button>(R.id.parentalButton).text = if (enabled) {
            "DESACTIVAR CONTROL PARENTAL"
        } else {
            "CREAR PIN PARENTAL"
        }
    }

    private lateinit var updateButton: Button

    private fun checkForUpdates() {
        // The button is disabled during the request so repeated clicks cannot start parallel
        // checks.
        updateButton.isEnabled = false
        updateButton.text = "COMPROBANDO…"
        lifecycleScope.launch {
            val result = runCatching {
                // Network and parsing run on the IO dispatcher. runCatching captures any exception
                // from connecting, reading, or a body that is not a JSON object.
                withContext(Dispatchers.IO) {
                    val connection = URL(NovaConfig.UPDATE_METADATA_URL).openConnection()
                    // Connect and read each get 7 seconds, so a stalled server ends in the failure
                    // dialog instead of hanging.
                    connection.connectTimeout = 7_000
                    connection.readTimeout = 7_000
                    connection.getInputStream().bufferedReader().use { JsonParser.parseString(it.readText()).asJsonObject }
                }
            }
            // The button is restored before the branches, so every outcome leaves it usable again.
            updateButton.isEnabled = true
            updateButton.text = "BUSCAR ACTUALIZACIÓN"
            result.onSuccess { manifest ->
                val remoteCode = manifest.get("versionCode")?.asInt ?: 0
                val remoteName = manifest.get("versionName")?.asString ?: "nueva"
                val apkUrl = manifest.get("apk")?.asString
                val sha256 = manifest.get("sha256")?.asString
                // A missing size becomes 0, which fails the offer condition below.
                val size = manifest.get("size")?.asLong ?: 0L
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                val installedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
                val installedName = packageInfo.versionName ?: "actual"
                // An update is offered only when the remote code is strictly greater and the APK
                // URL, hash and a positive size are all present. For example, remote 12 against
                // installed 12 shows the up-to-date dialog, and a missing versionCode reads as 0,
                // which is never newer.
                if (remoteCode > installedCode && !apkUrl.isNullOrBlank() && !sha256.isNullOrBlank() && size > 0) {
                    AlertDialog.Builder(this@SettingsActivity)
                        .setTitle("Nova Player $remoteName disponible")
                        .setMessage(manifest.get("notes")?.asString ?: "Hay una actualización disponible.")
                        .setNegativeButton("Después", null)
                        .setPositiveButton("Descargar") { _, _ -> downloadVerifiedUpdate(apkUrl, sha256, size, remoteCode.toLong()) }
                        .show()
                } else AlertDialog.Builder(this@SettingsActivity)
                    .setTitle("Nova Player está actualizado")
                    .setMessage("Tienes la versión $installedName.")
                    .setPositiveButton("Aceptar", null)
                    .show()
            }.onFailure {
                // Any failure in fetching or parsing lands here and offers the configured download
                // page in an external viewer.
                AlertDialog.Builder(this@SettingsActivity)
                    .setTitle("No fue posible comprobar")
                    .setMessage("Puedes abrir la página oficial de Nova Player para revisar manualmente.")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Abrir página") { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(NovaConfig.DOWNLOAD_PAGE_URL))) }
                    .show()
            }
        }
    }

    /**
     * Receives the manifest values that checkForUpdates has already checked to be non-blank and
     * positive, with remoteCode widened to Long.
     */
    private fun downloadVerifiedUpdate(apkUrl: String, sha256: String, size: Long, versionCode: Long) {
        updateButton.isEnabled = false
        updateButton.text = "DESCARGANDO Y VERIFICANDO…"
        lifecycleScope.launch {
            // The success value from downloadAndVerify is what launchInstaller receives, both now
            // and on later clicks.
            runCatching { NovaUpdateManager.downloadAndVerify(this@SettingsActivity, apkUrl, sha256, size, versionCode) }
                .onSuccess {
                    updateButton.isEnabled = true
                    updateButton.text = "INSTALAR ACTUALIZACIÓN"
                    // From now on the button installs this verified file instead of checking again.
                    updateButton.setOnClickListener { _ -> NovaUpdateManager.launchInstaller(this@SettingsActivity, it) }
                    // The installer also starts right away, so the rebound button only matters if
                    // the user returns without installing.
                    NovaUpdateManager.launchInstaller(this@SettingsActivity, it)
                }
                .onFailure {
                    // The original check listener was never replaced on this path, so the button
                    // goes back to checking for updates.
                    updateButton.isEnabled = true
                    updateButton.text = "BUSCAR ACTUALIZACIÓN"
                    // The exception message is shown when present, otherwise a generic rejection
                    // text.
                    AlertDialog.Builder(this@SettingsActivity)
                        .setTitle("Actualización rechazada")
                        .setMessage(it.message ?: "El APK no superó las verificaciones de seguridad.")
                        .setPositiveButton("Aceptar", null)
                        .show()
                }
        }
    }
}

/** The 4-digit masked PIN field, also used by ParentalControl. */
internal fun Context.pinInput() = EditText(this).apply {
    hint = "PIN de 4 dígitos"
    // The number class with the password variation gives a numeric keyboard and masks the digits.
    // Length is not limited here, so createParentalPin enforces exactly four.
    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    maxLines = 1
}
