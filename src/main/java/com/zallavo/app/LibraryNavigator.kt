/*
 * Routes a library item to its screen: live channels go straight to the player with a queue built
 * from the passed list, and movies and all other types go to a detail screen.
 */
package com.zallavo.app

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

object LibraryNavigator {

    fun open(context: Context, item: LibraryItem, source: List<LibraryItem> = listOf(item)) {
        val activity = context as? AppCompatActivity
        // The parental gate is consulted only when the context is an AppCompatActivity; with any
        // other context the item opens directly.
        if (activity != null && ParentalControl.isRestricted(item.name)) {
            ParentalControl.ensureAllowed(activity, item.name) {
                openUnchecked(context, item, source)
            }
            // Returning here means a restricted item opens only through the ensureAllowed
            // callback.
            return
        }
        openUnchecked(context, item, source)
    }

    private fun openUnchecked(context: Context, item: LibraryItem, source: List<LibraryItem>) {
        val session = SessionStore.read(context)

        when (item.type) {
            "live" -> {
                // The queue holds only the live entries of source; e.g. source [movie A, live B,
                // live C] opening C gives queue [B, C] and index 1.
                val channels = source.filter { it.type == "live" }
                PlaybackQueue.items = channels.map {
                    val ext = it.extension.ifBlank { "ts" }
                    PlaybackItem(it.id, it.name, session.streamUrl("live", it.id, ext), it.image, ext)
                }
                // If the item is absent from the queue, -1 becomes 0 and playback starts at the
                // first channel.
                PlaybackQueue.index = channels.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
                LiveHistoryStore.add(context, item)
                // This is read after the queue and index are set, so the URL is that of the entry
                // at the new index.
                val current = PlaybackQueue.current()
                context.startActivity(Intent(context, PlayerActivity::class.java)
                    .putExtra("stream_url", current?.url)
                    .putExtra("playback_mode", "live")
                    .putExtra("content_id", item.id)
                    .putExtra("content_image", item.image)
                    .putExtra("content_extension", item.extension.ifBlank { "ts" })
                    .putExtra("title", item.name))
            }
            "movie" -> context.startActivity(Intent(context, MovieDetailActivity::class.java)
                .putExtra("movie_id", item.id)
                .putExtra("name", item.name)
                .putExtra("cover", item.image)
                .putExtra("extension", item.extension.ifBlank { "mp4" }))
            else -> context.startActivity(Intent(context, SeriesDetailActivity::class.java)
                .putExtra("series_id", item.id)
                .putExtra("name", item.name)
                .putExtra("cover", item.image))
        }
    }
}
