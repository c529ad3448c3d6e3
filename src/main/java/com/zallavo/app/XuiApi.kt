/*
 * Declares the Retrofit calls the app makes against one panel's player_api.php. A call returns
 * either a JSON object or a JSON array; the action is sent as a query parameter or fixed in the
 * path.
 */
package com.zallavo.app

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The XUI ONE panel's player_api.php. Every call carries the account's username and password.
 */
interface XuiApi {
    /** Without an action the panel answers with user_info and server_info. */
    @GET("player_api.php")
    suspend fun authenticate(
        @Query("username") username: String,
        @Query("password") password: String
    ): JsonObject

    /**
     * The caller supplies the action, so this one method fetches whichever list that action names,
     * and the answer must be a JSON array.
     */
    @GET("player_api.php")
    suspend fun content(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String
    ): JsonArray

    /**
     * Same as content, narrowed by category_id, which is sent next to the caller's action.
     */
    @GET("player_api.php")
    suspend fun contentByCategory(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String,
        @Query("category_id") categoryId: String
    ): JsonArray

    /**
     * The action is fixed in the relative URL, and Retrofit appends the account and stream_id
     * after it.
     */
    @GET("player_api.php?action=get_short_epg")
    suspend fun shortEpg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: String
    ): JsonObject

    /**
     * Fixed action again; vod_id carries the movie's id, and the answer is a single JSON object.
     */
    @GET("player_api.php?action=get_vod_info")
    suspend fun vodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("vod_id") id: String
    ): JsonObject

    /**
     * series_id picks the series, and the whole answer is returned as one JSON object.
     */
    @GET("player_api.php?action=get_series_info")
    suspend fun seriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: String
    ): JsonObject
}
