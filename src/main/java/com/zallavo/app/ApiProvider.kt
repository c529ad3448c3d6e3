/*
 * Builds a Retrofit client for the session's base URL and returns that same instance until the
 * base URL changes or reset() clears it. Both methods lock the object, so concurrent callers share
 * one client.
 */
package com.zallavo.app

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiProvider {
    private var cachedBaseUrl: String? = null
    private var cachedApi: XuiApi? = null

    @Synchronized
    fun api(session: NovaSession): XuiApi {
        // The URL is compared on every call, so switching servers rebuilds the client.
        if (cachedApi == null || cachedBaseUrl != session.baseUrl) {
            cachedBaseUrl = session.baseUrl
            cachedApi = Retrofit.Builder()
                .baseUrl(session.baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(XuiApi::class.java)
        }
        return requireNotNull(cachedApi)
    }

    @Synchronized
    fun reset() {
        cachedBaseUrl = null
        cachedApi = null
    }
}
