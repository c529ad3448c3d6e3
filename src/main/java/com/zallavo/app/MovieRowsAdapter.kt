/*
 * Shows titled rows, each with its own horizontal card rail built by MovieRailAdapter and an
 * optional show-all button. All rails share one view pool and a card size derived from screen
 * width. Card clicks pass through ParentalControl when the context is an activity, and the D-pad
 * moves focus between the button and the first card.
 */
package com.zallavo.app

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MovieRowsAdapter(
    private val rows: List<MovieRow>,
    private val visibleCards: Int,
    private val onMovieClick: (MovieCard) -> Unit,
    private val onAllClick: (MovieRow) -> Unit
) : RecyclerView.Adapter<MovieRowsAdapter.Holder>() {
    /**
     * Shared by every rail, so card views recycled in one row can be reused by another.
     */
    private val sharedPool = RecyclerView.RecycledViewPool()
    init {
        setHasStableIds(true)
        // Scroll state is restored only once the adapter has rows.
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.rowTitle)
        val all: TextView = view.findViewById(R.id.showAllButton)
        val movies: RecyclerView = view.findViewById(R.id.movieRail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_movie_row, parent, false))

    override fun getItemCount(): Int = rows.size
    override fun getItemId(position: Int): Long =
        "${rows[position].contentType}:${rows[position].categoryId}:${rows[position].title}".hashCode().toLong()

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = rows[position]
        holder.title.text = row.title
        holder.all.text = if (row.contentType == "live") "TODOS  ›" else "TODAS  ›"
        holder.all.visibility = if (row.showAll) View.VISIBLE else View.GONE
        holder.all.setOnClickListener { onAllClick(row) }

        holder.movies.layoutManager =
            LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
        holder.movies.itemAnimator = null
        // visibleCards + 2, capped at 8: 5 visible cards cache 7 views, and 6 or more cache 8.
        holder.movies.setItemViewCacheSize((visibleCards + 2).coerceAtMost(8))
        holder.movies.setRecycledViewPool(sharedPool)
        val width = holder.itemView.resources.displayMetrics.widthPixels
        val spacing = (12 * holder.itemView.resources.displayMetrics.density).toInt()
        // Screen width minus visibleCards + 2 gaps, split evenly and never below 1 px; at 1920 px,
        // density 2 (24 px spacing) and 5 cards: (1920 - 168) / 5 = 350 px.
        val card = ((width - spacing * (visibleCards + 2)) / visibleCards).coerceAtLeast(1)
        // The rail fits a 16:9 card plus a gap above and below: 350 * 9 / 16 = 196, plus 48 gives
        // 244 px.
        holder.movies.layoutParams = holder.movies.layoutParams.apply { this.height = card * 9 / 16 + spacing * 2 }
        // The last argument is given only when the button is shown, and it moves focus to that
        // button.
        holder.movies.adapter = MovieRailAdapter(
            row.movies,
            card,
            { movie -> val context = holder.itemView.context; if (context is AppCompatActivity) { ParentalControl.ensureAllowed(context, row.title) { onMovieClick(movie) } } else onMovieClick(movie) },
            if (row.showAll) { { holder.all.requestFocus() } } else null
        )
        // D-pad down on the button is consumed on key-down, and focus is posted to the first card.
        // If that card is not laid out yet it has no holder and nothing gets focus.
        holder.all.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                holder.movies.post {
                    holder.movies.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                }
                true
            } else false
        }
    }

    override fun onViewRecycled(holder: Holder) {
        // Detaching the adapter drops the rail's cards and the lambdas that captured this row and
        // holder.
        holder.movies.adapter = null
        holder.all.setOnClickListener(null)
        holder.all.setOnKeyListener(null)
        super.onViewRecycled(holder)
    }
}
