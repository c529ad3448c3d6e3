/*
 * Applies the saved text scale to every subclass, records screen open and resume events, and
 * restores lost focus. The focused view's id is saved on pause. After resume that view is reused
 * if it is still shown and focusable; otherwise the first focusable view found depth-first gets
 * focus.
 */
package com.zallavo.app

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity

/** Base para telemetría, escala de texto y recuperación del foco. */
open class NovaActivity : AppCompatActivity() {
    /**
     * Kept only in memory, so it starts empty again when the activity is recreated.
     */
    private var lastFocusedViewId: Int = View.NO_ID

    override fun attachBaseContext(newBase: Context) {
        // Copied so the incoming configuration is left unchanged; the scale is set at attach, so a
        // new value shows only on a new activity instance.
        val configuration = Configuration(newBase.resources.configuration)
        configuration.fontScale = AppPreferences.textScale(newBase)
        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NovaTelemetry.event(this, "screen_open", mapOf("screen" to javaClass.simpleName))
    }

    override fun onPause() {
        // Views without an id are not recorded and leave the earlier id in place.
        currentFocus?.id?.takeIf { it != View.NO_ID }?.let { lastFocusedViewId = it }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        NovaTelemetry.flush(this)
        // Posted so the focus it reports is the one after the resumed layout pass.
        window.decorView.post {
            NovaTelemetry.event(this, "screen_resume", NovaTelemetry.memoryDetails() + mapOf(
                "screen" to javaClass.simpleName,
                "focusView" to (currentFocus?.javaClass?.simpleName ?: "none"),
                "focusId" to (currentFocus?.id ?: View.NO_ID)
            ))
        }
        window.decorView.postDelayed({
            // The runnable can fire after the activity closes, and it does nothing if some view
            // already has focus.
            if (!isFinishing && !isDestroyed && currentFocus == null) {
                val saved = lastFocusedViewId.takeIf { it != View.NO_ID }?.let { findViewById<View?>(it) }
                    ?.takeIf { it.isShown && it.isFocusable }
                val firstFocusable = findFocusCandidate(window.decorView)
                val target = saved ?: firstFocusable
                if (target?.requestFocus() == true) NovaTelemetry.event(this, "focus_recovered", mapOf("screen" to javaClass.simpleName))
            }
        }, 250)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && isTelevision()) {
            // On TV this is a later second pass that uses only the first focusable view; if the
            // resume pass already gave focus, it does nothing.
            window.decorView.postDelayed({
                if (!isFinishing && !isDestroyed && currentFocus == null) {
                    val target = findFocusCandidate(window.decorView)
                    if (target?.requestFocus() == true) NovaTelemetry.event(this, "focus_recovered", mapOf("screen" to javaClass.simpleName))
                }
            }, 300)
        }
    }

    private fun findFocusCandidate(view: View): View? {
        // Pre-order search: a focusable group is returned before its children.
        if (view.isShown && view.isFocusable && view.isEnabled) return view
        if (view is ViewGroup) for (index in 0 until view.childCount) findFocusCandidate(view.getChildAt(index))?.let { return it }
        return null
    }
}
