/*
 * Home screen that, in onCreate, wires buttons to the catalogs, search, favorites and settings.
 * onResume rebuilds two shortcuts each time, so they reflect progress or history saved while other
 * screens were open. When both series and movie progress exist, the continue banner prefers the
 * series.
 */
package com.zallavo.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

class HomeActivity : NovaActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        findViewById<TextView>(R.id.liveButton).apply {
            setOnClickListener { openCatalog("live") }
            // Gives the live button initial focus, so directional navigation starts there.
            requestFocus()
        }
        findViewById<TextView>(R.id.moviesButton).setOnClickListener { openCatalog("vod") }
        findViewById<TextView>(R.id.seriesButton).setOnClickListener { openCatalog("series") }
        findViewById<ImageButton>(R.id.searchButton).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        findViewById<ImageButton>(R.id.favoritesButton).setOnClickListener {
            startActivity(Intent(this, FavoritesActivity::class.java))
        }
        findViewById<ImageButton>(R.id.settingsButton).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        val continueBanner = findViewById<TextView>(R.id.continueBanner)
        // Only the first entry of each progress store is used, so which one appears depends on
        // that store's ordering.
        val series = SeriesProgressStore.list(this).firstOrNull()
        val movie = MovieProgressStore.list(this).firstOrNull()
        continueBanner.visibility = if (series != null || movie != null) View.VISIBLE else View.GONE
        continueBanner.text = when {
            series != null -> "▶  Continuar ${series.seriesName} · T${series.season} E${series.episodeNumber}"
            movie != null -> "▶  Continuar ${movie.name}"
            else -> "▶  Continuar viendo"
        }
        // The listener is replaced on each resume and captures this resume's series and movie;
        // with neither, the banner is hidden and has nothing to open.
        continueBanner.setOnClickListener {
            when {
                series != null -> startActivity(Intent(this, SeriesDetailActivity::class.java)
                    .putExtra("series_id", series.seriesId)
                    .putExtra("name", series.seriesName)
                    .putExtra("cover", series.cover))
                movie != null -> startActivity(Intent(this, MovieDetailActivity::class.java)
                    .putExtra("movie_id", movie.id)
                    .putExtra("name", movie.name)
                    .putExtra("cover", movie.image)
                    .putExtra("extension", movie.extension))
            }
        }

        val lastChannelButton = findViewById<TextView>(R.id.lastChannelButton)
        val lastChannel = LiveHistoryStore.list(this).firstOrNull()
        lastChannelButton.visibility = if (lastChannel == null) View.GONE else View.VISIBLE
        // A channel is needed to set the label and listener; without one the button is gone and
        // cannot be clicked.
        if (lastChannel != null) {
            lastChannelButton.text = "●  Último canal · ${lastChannel.name}"
            lastChannelButton.setOnClickListener {
                // The live history is read again at click time and passed along with the chosen
                // channel.
                LibraryNavigator.open(this, lastChannel, LiveHistoryStore.list(this))
            }
        }
    }

    /**
     * The type is live, vod or series, sent to MovieHubActivity as the type extra.
     */
    private fun openCatalog(type: String) {
        startActivity(Intent(this, MovieHubActivity::class.java).putExtra("type", type))
    }
}
