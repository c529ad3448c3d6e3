/*
 * Persists the login session in encrypted shared preferences and rebuilds it as a NovaSession.
 * Each method builds the AES-256-GCM master key and encrypted preferences anew, so all of them
 * read and write the same store. refreshStreamEndpoint chains the others: it reads the stored
 * session, authenticates again, saves the stream base URL that StreamEndpoint derives and returns
 * the updated session.
 */
package com.zallavo.app

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object SessionStore {
    private const val PREFS = "nova_session"

    fun read(context: Context): NovaSession {
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        val prefs = EncryptedSharedPreferences.create(
            context,
            PREFS,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        return NovaSession(
            baseUrl = requireNotNull(prefs.getString("base_url", null)),
            streamBaseUrl = prefs.getString("stream_base_url", null) ?: requireNotNull(prefs.getString("base_url", null)),
            username = requireNotNull(prefs.getString("username", null)),
            password = requireNotNull(prefs.getString("password", null))
        )
    }

    fun saveStreamBaseUrl(context: Context, streamBaseUrl: String) {
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            context,
            PREFS,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        ).edit().putString("stream_base_url", streamBaseUrl).apply()
    }

    suspend fun refreshStreamEndpoint(context: Context): NovaSession {
        val current = read(context)
        // If authentication throws, the exception propagates and the stored stream URL stays
        // unchanged.
        val response = ApiProvider.api(current).authenticate(current.username, current.password)
        val refreshed = StreamEndpoint.fromAuthentication(response, current.baseUrl)
        // Saved before returning, so later read calls give the same stream URL as the returned
        // copy.
        saveStreamBaseUrl(context, refreshed)
        return current.copy(streamBaseUrl = refreshed)
    }

    /**
     * Wipes every key, including credentials, so read throws until those values are written again.
     */
    fun clear(context: Context) {
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            context,
            PREFS,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        ).edit().clear().apply()
    }
}
