package com.zallavo.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.XuiServer

/** One XUI ONE replacement for the whole test run. */
val xui: XuiServer by lazy { XuiServer() }

fun app(): Application = RuntimeEnvironment.getApplication()

/**
 * Runs the main looper, its clock advancing stepMs every 20 ms of real time, until the condition
 * holds; network answers arrive on other threads.
 */
fun idleUntil(timeoutMs: Long = 10_000, stepMs: Long = 20, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app(), type)): T =
    Robolectric.buildActivity(type, intent).setup().get()

/** The intent the activity started next, once it has started one. */
fun Activity.nextIntent(): Intent {
    idleUntil { shadowOf(this).peekNextStartedActivity() != null }
    return shadowOf(this).nextStartedActivity
}

/** Starts the activity that the intent names, as Android would. */
fun open(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
}

/** The manifest's launcher activity, started by its launch intent as Android starts it. */
fun launcher(): Activity = open(requireNotNull(app().packageManager.getLaunchIntentForPackage(app().packageName)))

/** Types the replacement's address and account into the login form, logs in, returns Home. */
fun logIn(server: XuiServer = xui, password: String = server.password, login: Activity = launch(LoginActivity::class.java)): Activity {
    login.findViewById<EditText>(R.id.serverInput).setText(server.host)
    login.findViewById<EditText>(R.id.portInput).setText(server.port.toString())
    login.findViewById<EditText>(R.id.userInput).setText(server.username)
    login.findViewById<EditText>(R.id.passwordInput).setText(password)
    login.findViewById<Button>(R.id.loginButton).performClick()
    return open(login.nextIntent())
}

/** The laid-out item views of a list, after the looper has run. */
fun RecyclerView.itemViews(): List<View> {
    idleUntil { adapter != null }
    measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1920, 4000)
    return (0 until childCount).map(::getChildAt)
}

/** How many player_api.php calls the replacement has answered. */
fun XuiServer.apiCalls() = requests.count { it.startsWith("/player_api.php") }
