/*
 * Binds a fixed list of category JSON objects to cards. Each card shows the name, a label for the
 * content type, and a background and icon chosen by CategoryVisuals from that name and type. A
 * card click hands the raw object back to the caller.
 */
package com.zallavo.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject

class CategoryAdapter(
    private val items: List<JsonObject>,
    private val type: String,
    private val onClick: (JsonObject) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // This is the same fallback name CatalogActivity uses for the parental check, so the card
        // and the check use the same text.
        val name = item.stringOrNull("category_name") ?: "Categoría"
        holder.name.text = name
        holder.typeLabel.text = when (type) {
            "vod" -> "PELÍCULAS"
            "series" -> "SERIES"
            else -> "TV EN VIVO"
        }
        val style = CategoryVisuals.forName(name, type)
        holder.card.setBackgroundResource(style.background)
        holder.icon.setImageResource(style.icon)
        // Set on every bind so a recycled holder reports its current item, not the one it first
        // showed.
        holder.card.setOnClickListener { onClick(item) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val card: FrameLayout = view.findViewById(R.id.categoryCard)
        val name: TextView = view.findViewById(R.id.categoryName)
        val typeLabel: TextView = view.findViewById(R.id.categoryType)
        val icon: ImageView = view.findViewById(R.id.categoryIcon)
    }
}
