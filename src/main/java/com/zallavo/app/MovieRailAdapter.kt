/*
 * Binds a fixed list of movie cards into horizontally scrolling cards that all share one width.
 * Each view is sized to 16:9 when created. Binding sets the title, loads the image with Coil, and
 * draws a resume bar whose width is proportional to the saved position. It also wires click and
 * D-pad-up handlers, and recycling clears those per-card settings again.
 */
package com.zallavo.app

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load

/**
 * Fila horizontal de tarjetas de película que reutiliza las vistas
 * ViewHolder mediante RecyclerView.
 */
class MovieRailAdapter(
    private val movies: List<MovieCard>,
    private val cardWidth: Int,
    private val onClick: (MovieCard) -> Unit,
    private val onNavigateUp: (() -> Unit)?
) : RecyclerView.Adapter<MovieRailAdapter.Holder>() {

    /**
     * Stable ids let RecyclerView keep views and focus matched to cards. They only work if
     * getItemId gives the same value for the same card every time.
     */
    init { setHasStableIds(true) }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.movieImage)
        val name: TextView = view.findViewById(R.id.movieName)
        val progress: View = view.findViewById(R.id.resumeProgress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_movie_landscape, parent, false)
        // Height is derived with integer division, so a cardWidth of 320 gives a height of 180.
        view.layoutParams = view.layoutParams.apply {
            width = cardWidth
            height = cardWidth * 9 / 16
        }
        return Holder(view)
    }

    override fun getItemCount() = movies.size

    /**
     * The id is the hash of "contentType:id", so a film and a series that share an id still get
     * different keys. Different keys can still collide as hash codes.
     */
    override fun getItemId(position: Int) = "${movies[position].contentType}:${movies[position].id}".hashCode().toLong()

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val movie = movies[position]
        holder.name.text = movie.name
        holder.image.load(movie.image) {
            // Crossfade is turned off whenever isTelevision() returns true for this context.
            crossfade(!holder.itemView.context.isTelevision())
            placeholder(R.drawable.ic_nova)
            error(R.drawable.ic_nova)
            // A failed load reports the image URL to NovaImageTelemetry under the
            // "MovieHubActivity" label, while the ic_nova drawable is shown in the card.
            listener(
                onError = { _, _ ->
                    NovaImageTelemetry.failure(holder.itemView.context, "MovieHubActivity", movie.image)
                }
            )
        }
        // Both values must be positive, which also keeps the division below from using a zero
        // duration.
        if (movie.resumePosition > 0 && movie.resumeDuration > 0) {
            holder.progress.visibility = View.VISIBLE
            holder.progress.layoutParams = holder.progress.layoutParams.apply {
                // The math runs in Long. For example, cardWidth 300 with position 1200 and
                // duration 3600 gives 100. coerceIn keeps the bar between 4 and the full card
                // width.
                width = (cardWidth * movie.resumePosition / movie.resumeDuration)
                    .toInt()
                    .coerceIn(4, cardWidth)
            }
        } else {
            holder.progress.visibility = View.GONE
        }
        holder.itemView.setOnClickListener { onClick(movie) }
        // The listener consumes only the key-down of D-pad up, and only when a callback exists.
        // Any other key returns false, so normal focus movement still happens.
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (
                event.action == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_DPAD_UP &&
                onNavigateUp != null
            ) {
                onNavigateUp.invoke()
                true
            } else {
                false
            }
        }
    }

    override fun onViewRecycled(holder: Holder) {
        // Clearing these settings stops a reused view from briefly showing the previous card's
        // image or progress. It also stops the view from keeping listeners that capture the old
        // movie.
        holder.image.setImageDrawable(null)
        holder.progress.visibility = View.GONE
        holder.itemView.setOnClickListener(null)
        holder.itemView.setOnKeyListener(null)
        super.onViewRecycled(holder)
    }
}
