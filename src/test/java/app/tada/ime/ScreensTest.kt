/*
 * Starts the settings and first-run activities through Robolectric. The tests check that these
 * screens show their sections, read their starting state from SettingsStore, write changes back
 * and launch the right intents. Widgets are found by type and visible text, so the texts and
 * button helpers depend on labels matching exactly.
 */
package app.tada.ime

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The settings and first-run screens, started as Android starts them. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private fun texts(activity: Activity) = activity.window.decorView.all<TextView>().map { it.text.toString() }

    /**
     * Throws NoSuchElementException when no button carries exactly this label.
     */
    private fun button(activity: Activity, label: String) =
        activity.window.decorView.all<Button>().first { it.text == label }

    @Test
    fun settingsStartFromTheStoreAndSaveToIt() {
        SettingsStore(app).setMode(EngineMode.T9)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val shown = texts(activity)
        for (section in listOf(R.string.settings_privacy_section, R.string.settings_keyboard_section,
                R.string.settings_memory_entry, R.string.settings_about_section)) {
            assertTrue(shown.contains(app.getString(section)))
        }
        assertTrue(activity.window.decorView.all<RadioButton>().first { it.text == app.getString(R.string.subtype_t9) }.isChecked)

        activity.window.decorView.all<Switch>().first { it.text == app.getString(R.string.settings_incognito) }.performClick()
        button(activity, app.getString(R.string.settings_one_hand_left)).performClick()
        // The height bar is the one with max 80, and progress 80, its end, is stored as 140
        // percent. Setting progress alone does not call the stop-tracking callback, so the test
        // calls the listener directly.
        val height = activity.window.decorView.all<SeekBar>().first { it.max == 80 }
        height.progress = 80
        shadowOf(height).onSeekBarChangeListener.onStopTrackingTouch(height)
        val stored = SettingsStore(app)
        assertEquals(listOf(true, "left", 140), listOf(stored.incognito, stored.oneHand, stored.keyboardHeightPercent))
        assertTrue(texts(activity).contains(app.getString(R.string.settings_height) + " 140%"))
    }

    @Test
    fun settingsLinksOpenTheirScreens() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(texts(activity).contains(app.getString(R.string.settings_version) + " 1.0.0"))
        button(activity, app.getString(R.string.settings_memory_entry)).performClick()
        // nextStartedActivity removes the intent it returns, so each check sees only the launch
        // just made.
        assertEquals(MemoryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        button(activity, app.getString(R.string.settings_first_run)).performClick()
        assertEquals(FirstRunActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        button(activity, "获取更新（浏览器）").performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // checkActivities(true) makes starting an intent that no activity resolves throw. On the
        // second tap the screen therefore finds no browser and shows a toast.
        shadowOf(app).checkActivities(true)
        button(activity, "获取更新（浏览器）").performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("未找到浏览器"))
    }

    @Test
    fun firstRunExplainsAndOpensInputMethodSettings() {
        val activity = Robolectric.buildActivity(FirstRunActivity::class.java).setup().get()
        val shown = texts(activity)
        for (text in listOf(R.string.first_run_title, R.string.first_run_body, R.string.first_run_no_auto)) {
            assertTrue(shown.contains(app.getString(text)))
        }
        button(activity, app.getString(R.string.first_run_open_settings)).performClick()
        // The button opens the system screen for input-method settings.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
