/*
 * Binds JSON content entries to RecyclerView rows, inflating a live-channel layout when type is
 * "live" and a grid layout otherwise. Each row takes its name and image from the first present of
 * several keys and sends clicks to onClick. Rows whose layout has a meta view become live panels:
 * tagged with the stream id and passed to onFocus whenever the row gains focus.
 */
package com.zallavo.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.google.gson.JsonObject

class ContentAdapter(
    private val items: List<JsonObject>,
    private val type: String,
    private val onClick: (JsonObject) -> Unit,
    private val onFocus: ((JsonObject, TextView) -> Unit)? = null,
) : RecyclerView.Adapter<ContentAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.contentName)
        val poster: ImageView = view.findViewById(R.id.contentPoster)
        val meta: TextView? = view.findViewById(R.id.contentMeta)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(if (type == "live") R.layout.item_live_channel else R.layout.item_movie_grid, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // For example, an entry with only a title shows that title, and one with neither name nor
        // title shows the fixed label.
        holder.name.text = item.stringOrNull("name") ?: item.stringOrNull("title") ?: "Contenido"
        val imageUrl = item.stringOrNull("stream_icon") ?: item.stringOrNull("cover") ?: item.stringOrNull("movie_image")
        holder.poster.load(imageUrl) {
            crossfade(!holder.itemView.context.isTelevision()); placeholder(R.drawable.ic_nova); error(R.drawable.ic_nova); listener(onError = { _, _ -> NovaImageTelemetry.failure(holder.itemView.context, "ContentActivity", imageUrl) })
        }
        holder.itemView.setOnClickListener { onClick(item) }
        val panel = holder.meta
        if (panel != null) {
            panel.tag = item.stringOrNull("stream_id").orEmpty()
            panel.text = "●  EN VIVO"
            holder.itemView.setOnFocusChangeListener { _, focused -> if (focused) onFocus?.invoke(item, panel) }
            // Focus-change listeners fire only when focus changes, so a row rebound while it is
            // already focused is reported here directly.
            if (holder.itemView.hasFocus()) onFocus?.invoke(item, panel)
        }
    }
}
