/*
 * Shows the categories of one content type as a grid, taking the type from the intent's "type"
 * extra and defaulting to live TV. Categories load in a lifecycle coroutine through the shared
 * Retrofit client, using the stored session. On success a CategoryAdapter fills the grid, and a
 * chosen category must pass the parental check before ContentActivity opens with its type, id and
 * name. On failure the error text becomes a focusable retry button.
 */
package com.zallavo.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

class CatalogActivity : NovaActivity() {
    private lateinit var titleText: TextView
    private lateinit var progress: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var categoryList: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog)

        titleText = findViewById(R.id.titleText)
        progress = findViewById(R.id.progress)
        errorText = findViewById(R.id.errorText)
        categoryList = findViewById(R.id.categoryList)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }

        val type = intent.getStringExtra("type") ?: "live"
        titleText.text = when (type) {
            "vod" -> "Películas"
            "series" -> "Series"
            else -> "¡TV en vivo!"
        }
        // Uses four columns when isTelevision() reports true or the smallest width is at least 600
        // dp, and two columns otherwise.
        categoryList.layoutManager = GridLayoutManager(
            this,
            if (isTelevision() || resources.configuration.smallestScreenWidthDp >= 600) 4 else 2
        )
        // Focusable so a D-pad can reach the retry message; a click clears it, shows progress
        // again and repeats the same load.
        errorText.isFocusable = true
        errorText.setOnClickListener {
            errorText.text = ""
            progress.visibility = View.VISIBLE
            loadCategories(type)
        }
        loadCategories(type)
    }

    private fun loadCategories(type: String) {
        lifecycleScope.launch {
            // Any exception inside this block lands in onFailure, whether it comes from reading
            // the session, from the request, or from asJsonObject on a non-object element.
            runCatching {
            val session = SessionStore.read(this@CatalogActivity)
            val api = ApiProvider.api(session)
            val action = when (type) {
                "vod" -> "get_vod_categories"
                "series" -> "get_series_categories"
                else -> "get_live_categories"
            }
            api.content(session.username, session.password, action).map { element -> element.asJsonObject }
            }.onSuccess { categories ->
                categoryList.adapter = CategoryAdapter(
                    items = categories,
                    type = type,
                    onClick = { category ->
                        val name = category.stringOrNull("category_name") ?: "Categoría"
                        ParentalControl.ensureAllowed(this@CatalogActivity, name) {
                            // Runs only if ParentalControl lets the category name through;
                            // category_id is put as null when the field is missing.
                            startActivity(
                                Intent(this@CatalogActivity, ContentActivity::class.java)
                                    .putExtra("type", type)
                                    .putExtra("category_id", category["category_id"]?.asString)
                                    .putExtra("title", name)
                            )
                        }
                    }
                )
                progress.visibility = View.GONE
            }.onFailure {
                progress.visibility = View.GONE
                errorText.text = "No fue posible cargar las categorías.\nPresiona aquí para reintentar."
                errorText.requestFocus()
            }
        }
    }
}
