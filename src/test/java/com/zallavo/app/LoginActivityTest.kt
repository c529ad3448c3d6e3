package com.zallavo.app

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun launcherShowsTheFormAndRefusesAnEmptyField() {
        val app = RuntimeEnvironment.getApplication()
        val launch = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()

        activity.findViewById<EditText>(R.id.serverInput).setText("127.0.0.1")
        activity.findViewById<EditText>(R.id.userInput).setText("demo")
        activity.findViewById<Button>(R.id.loginButton).performClick()

        assertEquals("Completa todos los campos.", activity.findViewById<TextView>(R.id.errorText).text.toString())
    }
}
