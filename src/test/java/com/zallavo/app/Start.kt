package com.zallavo.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        val form = launcher()
        print(form)
        if (System.getProperty("start.login") == "true") print(logIn(server, login = form))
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
