package com.zallavo.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.EndpointServer
import stubs.XuiServer

/**
 * The start command (README): starts the XUI ONE and endpoint replacements, then the app as Android starts it
 * (NovaApplication, then the manifest's launcher activity) under Robolectric, and prints what the
 * screen shows. With -Dstart.login=true it types the replacement's address and account into the
 * form, presses INGRESAR and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val server = XuiServer()
        println("XUI ONE replacement: host ${server.host} · puerto ${server.port} · usuario ${server.username} · contraseña ${server.password}")
        val endpoints = EndpointServer(java.io.File("target/resources.ap_"))
        println("Update and diagnostics endpoints: ${NovaConfig.DOWNLOAD_PAGE_URL} (events received: ${endpoints.diagnosticsFile})")
        val app = RuntimeEnvironment.getApplication()
        val launch = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<out Activity>
        var activity: Activity = Robolectric.buildActivity(screen, launch).setup().get()
        print(activity)
        if (System.getProperty("start.login") == "true") {
            activity.findViewById<EditText>(R.id.serverInput).setText(server.host)
            activity.findViewById<EditText>(R.id.portInput).setText(server.port.toString())
            activity.findViewById<EditText>(R.id.userInput).setText(server.username)
            activity.findViewById<EditText>(R.id.passwordInput).setText(server.password)
            activity.findViewById<Button>(R.id.loginButton).performClick()
            val deadline = System.currentTimeMillis() + 10_000
            while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
                shadowOf(android.os.Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            val next = shadowOf(activity).nextStartedActivity
            if (next == null) print(activity) else {
                @Suppress("UNCHECKED_CAST")
                activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<out Activity>, next).setup().get()
                print(activity)
            }
        }
        server.stop()
        endpoints.stop()
    }

    private fun print(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        fun walk(view: View, depth: Int) {
            if (view.visibility != View.VISIBLE) return
            val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
            val text = when (view) {
                is EditText -> "[${view.text.ifEmpty { view.hint ?: "" }}]"
                is TextView -> view.text.toString()
                else -> view.contentDescription?.toString().orEmpty()
            }
            if (id != null || text.isNotBlank()) println("  ".repeat(depth) + "${view.javaClass.simpleName}${id?.let { " #$it" }.orEmpty()} $text")
            if (view is ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index), depth + 1)
        }
        walk(activity.window.decorView.findViewById(android.R.id.content), 0)
    }
}
