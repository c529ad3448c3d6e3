/*
 * Chooses a card background and icon for a category by looking for keywords in its name, and falls
 * back to a style per content type when none match.
 */
package com.zallavo.app

import java.text.Normalizer

object CategoryVisuals {
    fun forName(name: String, type: String): CategoryStyle {
        // Decomposes accented letters, strips the combining marks and then lowercases, so "Acción"
        // becomes "accion" and matches the keyword below.
        val normalized = Normalizer.normalize(name, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .lowercase()
        // The first matching branch wins, so order matters: "Acción y suspenso" hits the thriller
        // branch before action, and "terror" outranks every other keyword.
        return when {
            normalized.contains("terror") ->
                CategoryStyle(R.drawable.category_danger_bg, R.drawable.ic_category_horror)
            normalized.contains("suspenso") ||
                normalized.contains("thriller") ||
                normalized.contains("crimen") ->
                CategoryStyle(R.drawable.category_dark_bg, R.drawable.ic_category_thriller)
            normalized.contains("accion") || normalized.contains("deporte") ->
                CategoryStyle(R.drawable.category_danger_bg, R.drawable.ic_category_action)
            normalized.contains("drama") || normalized.contains("novela") ->
                CategoryStyle(R.drawable.category_purple_bg, R.drawable.ic_category_drama)
            // Checked before the plain "comedia" branch, which would otherwise catch it; the same
            // holds for "ciencia ficcion" ahead of "ciencia".
            normalized.contains("comedia romantica") ->
                CategoryStyle(R.drawable.category_rose_bg, R.drawable.ic_category_romance)
            normalized.contains("comedia") || normalized.contains("entretenimiento") ->
                CategoryStyle(R.drawable.category_gold_bg, R.drawable.ic_category_comedy)
            normalized.contains("ciencia ficcion") ->
                CategoryStyle(R.drawable.category_blue_bg, R.drawable.ic_category_scifi)
            // Matching is by substring, so a stem such as "biografic" covers both "biografico" and
            // "biografica".
            normalized.contains("ciencia") ||
                normalized.contains("cultura") ||
                normalized.contains("biografic") ->
                CategoryStyle(R.drawable.category_blue_bg, R.drawable.ic_category_science)
            normalized.contains("fantasia") ||
                normalized.contains("anime") ||
                normalized.contains("cartoon") ->
                CategoryStyle(R.drawable.category_purple_bg, R.drawable.ic_category_fantasy)
            normalized.contains("infantil") ->
                CategoryStyle(R.drawable.category_green_bg, R.drawable.ic_category_kids)
            normalized.contains("musica") ->
                CategoryStyle(R.drawable.category_purple_bg, R.drawable.ic_category_music)
            normalized.contains("noticia") ||
                normalized.contains("nacional") ||
                normalized.contains("mexican") ->
                CategoryStyle(R.drawable.category_blue_bg, R.drawable.ic_category_news)
            normalized.contains("religios") ->
                CategoryStyle(R.drawable.category_gold_bg, R.drawable.ic_category_religion)
            normalized.contains("naviden") ->
                CategoryStyle(R.drawable.category_green_bg, R.drawable.ic_category_christmas)
            // Reached only when no keyword matched; any type other than "series" or "vod" gets the
            // live style.
            type == "series" ->
                CategoryStyle(R.drawable.category_series_bg, R.drawable.ic_series)
            type == "vod" ->
                CategoryStyle(R.drawable.category_movies_bg, R.drawable.ic_movies)
            else ->
                CategoryStyle(R.drawable.category_live_bg, R.drawable.ic_live)
        }
    }
}
