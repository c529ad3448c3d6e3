/*
 * Exercises settings end to end. Choices made on the settings screen are read back through the
 * preference accessors and observed in a later screen and in the player's media options. Logout is
 * confirmed through a dialog, and the parental PIN gates adult rows, items, categories and the
 * last-channel shortcut. The dialog helpers share one flow: dialog fetches the newest AlertDialog
 * and idles the looper, input finds its text field, and enterPin types and confirms. enterPin
 * returns the dialog so a test can read the field's error or whether it stayed open.
 */
package com.zallavo.app

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.videolan.libvlc.MediaPlayer

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun dialog() = ShadowDialog.getLatestDialog().also { shadowOf(Looper.getMainLooper()).idle() } as AlertDialog

    private fun AlertDialog.press() {
        // Idling after the click lets its results, such as started activities or stored
        // preferences, settle before the test checks them.
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Dialog.input(): EditText {
        // Depth-first search that returns the first EditText in child order, or null;
        // requireNotNull then fails the test when the dialog has none.
        fun find(view: View): EditText? = view as? EditText ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return requireNotNull(find(window!!.decorView))
    }

    /** Types the PIN into the open dialog and presses its positive button. */
    private fun enterPin(pin: String): AlertDialog = dialog().apply {
        input().setText(pin)
        press()
    }

    @Test
    fun choicesAreStoredAndUsedByThePlayerAndTheNextScreen() {
        val home = logIn()
        home.findViewById<View>(R.id.settingsButton).performClick()
        val settings = open(shadowOf(home).nextStartedActivity)
        assertEquals("Versión 2.1.10 (2110) · Acme Studio", settings.findViewById<TextView>(R.id.versionLabel).text.toString())
        // Index 1 picks the second option of each spinner; the switch clicks flip the subtitle and
        // auto-play settings.
        settings.findViewById<Spinner>(R.id.audioLanguageSpinner).setSelection(1)
        settings.findViewById<Spinner>(R.id.textScaleSpinner).setSelection(1)
        settings.findViewById<SwitchCompat>(R.id.subtitlesSwitch).performClick()
        settings.findViewById<SwitchCompat>(R.id.autoPlaySwitch).performClick()
        // Waits for the stored scale, since the spinner choice is written after its selection
        // callback runs. Text-scale option 1 maps to 1.15.
        idleUntil { AppPreferences.textScale(app()) == 1.15f }

        assertEquals("en,eng,spa", AppPreferences.audioLanguage(app()))
        assertFalse(AppPreferences.autoPlayNext(app()))
        // A newly launched screen applies the stored scale as its font scale.
        assertEquals(1.15f, launch(HomeActivity::class.java).resources.configuration.fontScale)
        val player = launch(PlayerActivity::class.java, Intent(app(), PlayerActivity::class.java).putExtra("stream_url", "http://127.0.0.1:${xui.port}/movie/demo/clave123/202.mkv"))
        idleUntil { player.findViewById<View>(R.id.playerProgress).visibility == View.GONE }
        // Reads the private player field by reflection. It must hold a libVLC MediaPlayer for this
        // URL, so the cast fails if another engine is used.
        val engine = PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(player) as MediaPlayer
        // The stored audio list is passed to the media unchanged, and the subtitle switch shows up
        // as sub-track -1.
        assertTrue(engine.media!!.options.containsAll(listOf(":audio-language=en,eng,spa", ":sub-track=-1")))
    }

    @Test
    fun logoutAsksThenClearsTheSessionAndOpensLoginAlone() {
        val form = launch(LoginActivity::class.java)
        form.findViewById<View>(R.id.loginSettingsButton).performClick()
        val fromLogin = open(shadowOf(form).nextStartedActivity)
        // Opened from the login form, settings hides logout because there is no session.
        assertEquals(View.GONE, fromLogin.findViewById<View>(R.id.logoutButton).visibility)

        logIn()
        val settings = launch(SettingsActivity::class.java)
        settings.findViewById<Button>(R.id.logoutButton).performClick()
        // Nothing starts until the confirmation dialog's positive button is pressed.
        assertNull(shadowOf(settings).peekNextStartedActivity())
        dialog().press()

        val login = shadowOf(settings).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Both flags clear the existing task, so login is the only screen left.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, login.flags)
        // Reading the session throws once it has been cleared.
        assertTrue(runCatching { SessionStore.read(app()) }.isFailure)
        assertEquals(View.VISIBLE, open(login).findViewById<View>(R.id.loginButton).visibility)
    }

    @Test
    fun parentalPinGuardsAdultCategoriesAndItemsUntilItIsDisabled() {
        logIn()
        val settings = launch(SettingsActivity::class.java)
        val button = settings.findViewById<Button>(R.id.parentalButton)
        button.performClick()
        // A PIN with a letter is refused with an error and the dialog stays open.
        assertEquals("Usa exactamente 4 dígitos", enterPin("12a4").input().error.toString())
        // A valid four-digit PIN closes the dialog and enables the guard.
        assertFalse(enterPin("1234").isShowing)
        assertEquals("Activo · Las categorías para adultos requieren PIN.", settings.findViewById<TextView>(R.id.parentalStatus).text.toString())

        val hub = launch(MovieHubActivity::class.java, Intent(app(), MovieHubActivity::class.java).putExtra("type", "vod"))
        val rows = hub.findViewById<RecyclerView>(R.id.movieRows)
        // Finds the adult row among the laid-out rows by its title.
        val adult = rows.itemViews().map { rows.getChildViewHolder(it) as MovieRowsAdapter.Holder }.first { it.title.text == "XXX Adultos" }
        adult.all.performClick()
        // A wrong PIN shows an error and starts nothing.
        assertEquals("PIN incorrecto", enterPin("0000").input().error.toString())
        assertNull(shadowOf(hub).peekNextStartedActivity())
        enterPin("1234")
        assertEquals("12", shadowOf(hub).nextStartedActivity.getStringExtra("category_id"))
        // Opening a single item in the adult row asks for the PIN again.
        adult.movies.itemViews()[0].performClick()
        enterPin("1234")
        assertEquals("204", shadowOf(hub).nextStartedActivity.getStringExtra("movie_id"))

        val catalog = launch(CatalogActivity::class.java, Intent(app(), CatalogActivity::class.java).putExtra("type", "live"))
        // The third live category is adult and is gated the same way.
        catalog.findViewById<RecyclerView>(R.id.categoryList).itemViews()[2].performClick()
        assertNull(shadowOf(catalog).peekNextStartedActivity())
        enterPin("1234")
        assertEquals("Adultos +18", shadowOf(catalog).nextStartedActivity.getStringExtra("title"))

        LiveHistoryStore.add(app(), LibraryItem("105", "live", "Nocturno +18", null, "ts"))
        val home = launch(HomeActivity::class.java)
        // The last-channel shortcut checks the channel's name, so Nocturno +18 needs the PIN too.
        home.findViewById<View>(R.id.lastChannelButton).performClick()
        assertNull(shadowOf(home).peekNextStartedActivity())
        enterPin("1234")
        assertEquals("105", shadowOf(home).nextStartedActivity.getStringExtra("content_id"))

        // Disabling needs the current PIN; a wrong one keeps the guard on.
        button.performClick()
        assertEquals("PIN incorrecto", enterPin("4321").input().error.toString())
        assertTrue(AppPreferences.parentalEnabled(app()))
        enterPin("1234")
        assertEquals("CREAR PIN PARENTAL", button.text.toString())
        // With the guard off, the same row opens directly, with category 3.
        catalog.findViewById<RecyclerView>(R.id.categoryList).itemViews()[2].performClick()
        assertEquals("3", shadowOf(catalog).nextStartedActivity.getStringExtra("category_id"))
    }

    @Test
    fun adultNamesAreRestrictedWithoutAccentsOrCaseAndPreferencesClampAndCheckThePin() {
        // Matching ignores accents and case, and finds 18 with + on either side.
        assertEquals(
            listOf(true, true, true, true, true, false, false),
            listOf("ADÚLTOS", "Cine +18", "18+ Estrenos", "xXx", "Adult Swim", "Noticias 24", "Deportes 1").map(ParentalControl::isRestricted)
        )
        val context = app()
        // Text scale is clamped to 0.9 to 1.3, so 2 becomes 1.3 and 0.5 becomes 0.9.
        AppPreferences.setTextScale(context, 2f)
        assertEquals(1.3f, AppPreferences.textScale(context))
        AppPreferences.setTextScale(context, 0.5f)
        assertEquals(0.9f, AppPreferences.textScale(context))

        assertFalse(AppPreferences.parentalEnabled(context))
        AppPreferences.setParentalPin(context, "0007")
        assertTrue(AppPreferences.parentalEnabled(context))
        assertTrue(AppPreferences.verifyParentalPin(context, "0007"))
        // 7 is not accepted for 0007, so the PIN is compared as text, not as a number.
        assertFalse(AppPreferences.verifyParentalPin(context, "7"))
        AppPreferences.disableParental(context)
        assertFalse(AppPreferences.parentalEnabled(context))
        // After disabling, the old PIN no longer verifies.
        assertFalse(AppPreferences.verifyParentalPin(context, "0007"))
    }
}
