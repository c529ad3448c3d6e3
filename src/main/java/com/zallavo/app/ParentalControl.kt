package com.zallavo.app

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

object ParentalControl {
    private val adultMarkers = listOf("adult", "+18", "18+", "xxx")

    /**
     * Adult names are matched without accents or case (the search's normalization), so "ADULTOS"
     * and "Adúltos +18" are both restricted.
     */
    fun isRestricted(name: String): Boolean {
        val normalized = name.normalized()
        return adultMarkers.any { it in normalized }
    }

    /**
     * Runs block at once unless a PIN is set and the name is restricted; then block runs only
     * after the right PIN, and a wrong one keeps the dialog open.
     */
    fun ensureAllowed(activity: AppCompatActivity, name: String, block: () -> Unit) {
        if (!AppPreferences.parentalEnabled(activity) || !isRestricted(name)) {
            block()
            return
        }
        val input = activity.pinInput()
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Contenido protegido")
            .setMessage("Ingresa el PIN parental para abrir “$name”.")
            .setView(input)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Abrir", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (AppPreferences.verifyParentalPin(activity, input.text.toString())) {
                    dialog.dismiss()
                    block()
                } else input.error = "PIN incorrecto"
            }
        }
        dialog.show()
    }
}
