/*
 * Binds library items into RecyclerView rows with a name, a type label, an image and a favorite
 * button. Each bind reads favorite state from FavoritesStore, and a toggle reads it again before
 * calling the optional onFavoriteChanged so the owner can refresh. Recycling clears the image and
 * both click listeners.
 */
package com.zallavo.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load

class LibraryItemAdapter(
    private var items: List<LibraryItem>,
    private val onOpen: (LibraryItem) -> Unit,
    private val onFavoriteChanged: (() -> Unit)? = null
) : RecyclerView.Adapter<LibraryItemAdapter.Holder>() {

    init {
        setHasStableIds(true)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.itemImage)
        val name: TextView = view.findViewById(R.id.itemName)
        val meta: TextView = view.findViewById(R.id.itemMeta)
        val favorite: ImageButton = view.findViewById(R.id.itemFavorite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_library_result, parent, false)
        )

    override fun getItemCount(): Int = items.size

    /**
     * The id is a hash of type:id, such as live:42, so it follows the item rather than its
     * position.
     */
    override fun getItemId(position: Int): Long =
        "${items[position].type}:${items[position].id}".hashCode().toLong()

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.meta.text = buildString {
            append(
                when (item.type) {
                    "live" -> "TV EN VIVO"
                    "movie" -> "PELÍCULA"
                    else -> "SERIE"
                }
            )
            if (item.subtitle.isNotBlank()) append("  ·  ${item.subtitle}")
        }
        holder.image.load(item.image) {
            // Crossfade is off when isTelevision reports a TV.
            crossfade(!holder.itemView.context.isTelevision())
            placeholder(R.drawable.ic_nova)
            error(R.drawable.ic_nova)
            // A failed load is reported with the adapter name and the image it tried to load.
            listener(onError = { _, _ ->
                NovaImageTelemetry.failure(holder.itemView.context, "LibraryItemAdapter", item.image)
            })
        }
        val isFavorite = FavoritesStore.contains(holder.itemView.context, item.type, item.id)
        // Favorites show at full opacity, and other items are dimmed to 0.38.
        holder.favorite.alpha = if (isFavorite) 1f else 0.38f
        holder.favorite.setOnClickListener {
            FavoritesStore.toggle(holder.itemView.context, item)
            // The alpha comes from the store after toggling, not from toggle's return value.
            holder.favorite.alpha = if (FavoritesStore.contains(holder.itemView.context, item.type, item.id)) 1f else 0.38f
            onFavoriteChanged?.invoke()
        }
        holder.itemView.setOnClickListener { onOpen(item) }
    }

    override fun onViewRecycled(holder: Holder) {
        // This keeps a recycled row from showing the old image or acting on the old item.
        holder.image.setImageDrawable(null)
        holder.itemView.setOnClickListener(null)
        holder.favorite.setOnClickListener(null)
        super.onViewRecycled(holder)
    }
}
