/*
 * Reads and writes user settings in one private SharedPreferences file, with each getter supplying
 * its own default. Writes use apply(), so they persist asynchronously. The parental PIN is kept
 * only as a SHA-256 hex digest, and the presence of that digest alone marks the feature as on.
 */
package com.zallavo.app

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

object AppPreferences {
    private const val PREFS = "nova_preferences"

    fun audioLanguage(context: Context) =
        context.prefs().getString("audio_language", "es,spa,eng") ?: ""

    fun setAudioLanguage(context: Context, value: String) {
        context.prefs().edit().putString("audio_language", value).apply()
    }

    fun subtitlesEnabled(context: Context) =
        context.prefs().getBoolean("subtitles_enabled", true)

    fun setSubtitlesEnabled(context: Context, value: Boolean) {
        context.prefs().edit().putBoolean("subtitles_enabled", value).apply()
    }

    fun autoPlayNext(context: Context) =
        context.prefs().getBoolean("auto_play_next", true)

    fun setAutoPlayNext(context: Context, value: Boolean) {
        context.prefs().edit().putBoolean("auto_play_next", value).apply()
    }

    /**
     * The setter stores any value and clamping happens on read, so a stored 1.5 comes back as 1.3
     * and a stored 0.5 as 0.9.
     */
    fun textScale(context: Context) =
        context.prefs().getFloat("text_scale", 1f).coerceIn(0.9f, 1.3f)

    fun setTextScale(context: Context, value: Float) {
        context.prefs().edit().putFloat("text_scale", value).apply()
    }

    fun parentalEnabled(context: Context) =
        context.prefs().contains("parental_pin_hash")

    fun setParentalPin(context: Context, pin: String) {
        context.prefs().edit().putString("parental_pin_hash", hash(pin)).apply()
    }

    /**
     * Compares digests; with no PIN stored, the null never equals a hash, so this returns false.
     */
    fun verifyParentalPin(context: Context, pin: String) =
        context.prefs().getString("parental_pin_hash", null) == hash(pin)

    fun disableParental(context: Context) {
        context.prefs().edit().remove("parental_pin_hash").apply()
    }

    private fun Context.prefs(): SharedPreferences =
        getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Prefixes the PIN with a fixed string before hashing and formats each byte as two lowercase
     * hex digits, giving 64 characters.
     */
    private fun hash(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest("nova-parental:$value".toByteArray())
        .joinToString("") { "%02x".format(it) }
}
