/*
 * Keyboard tests run end to end through ImeHost. They cover typing by taps, picking and paging
 * candidates, delete, dragging on space, enter actions, page switching and input modes. They also
 * cover sound, haptics, private fields, learning per app, sizing and accessibility. Settings are
 * written through SettingsStore before the host that should see them is built. @Before clears the
 * repository singleton, so no test starts with the repository object of an earlier test.
 */
package app.tada.ime

import android.app.NotificationManager
import android.media.AudioManager
import android.media.SoundPool
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The keyboard jobs, through the real service bound to an EditText. */
@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    /**
     * A getter, so each use makes a new SettingsStore over the app context.
     */
    private val settings get() = SettingsStore(app)

    @Before
    fun fresh() = restartRepository()

    @Test
    fun fullPinyinComposesAndCommitsByTapOrSpace() {
        val host = ImeHost()
        host.type("nihao")
        // While composing, the spelling itself sits in the editor. Picking a candidate replaces
        // the spelling with that candidate.
        assertEquals("nihao", host.text)
        assertTrue(host.candidates().contains("你好"))
        host.pick("你好")
        assertEquals("你好", host.text)
        // The 空格 key commits the composition, here as 我们, after the text committed earlier.
        host.type("women")
        host.tap("空格")
        assertEquals("你好我们", host.text)
    }

    @Test
    fun candidateBarExpandsAndPagesThroughTheEngine() {
        val host = ImeHost()
        host.type("shi")
        val first = host.candidates()
        val buttons = host.bar.all<Button>().associateBy { it.text.toString() }
        // Buttons are keyed by their label text. The ⌄ button later reads ⌃, but the map still
        // holds the same object, which is why its text is checked at the end.
        val expand = buttons.getValue("⌄")
        expand.performClick()
        assertEquals(View.VISIBLE, buttons.getValue("›").visibility)
        buttons.getValue("›").performClick()
        host.settle()
        // Each page request goes through the engine, so settle is needed before the strip shows
        // the next page.
        assertNotEquals(first, host.candidates())
        // Paging forward until › is disabled reaches the last page, where the button is dimmed to
        // alpha 0.45.
        while (buttons.getValue("›").isEnabled) { buttons.getValue("›").performClick(); host.settle() }
        assertEquals(0.45f, buttons.getValue("›").alpha)
        buttons.getValue("‹").performClick()
        host.settle()
        assertTrue(buttons.getValue("›").isEnabled)
        assertEquals("⌃", expand.text)
        expand.performClick()
        assertEquals(View.GONE, buttons.getValue("›").visibility)
    }

    @Test
    fun deleteGoesToEngineWhileComposingElseRemovesAWholeGrapheme() {
        val host = ImeHost()
        // While composing, each ⌫ removes one spelling letter through the engine: ni becomes n,
        // then empty.
        host.type("ni")
        host.tap("⌫")
        assertEquals("n", host.text)
        host.tap("⌫")
        assertEquals("", host.text)
        // With no composition, one ⌫ removes all four code units after a (two surrogate pairs) as
        // one grapheme, leaving only a.
        host.editor.setText("a\ud83d\udc4d\ud83c\udffd")
        host.editor.setSelection(host.editor.length())
        host.tap("⌫")
        assertEquals("a", host.text)
    }

    @Test
    fun heldDeleteRepeatsWithoutAnExtraDeleteOnRelease() {
        val host = ImeHost()
        // Holding ⌫ for one simulated second deletes eleven characters by repeating. The release
        // must delete nothing more, so the 16 letters end as abcde.
        host.editor.setText("abcdefghijklmnop")
        host.editor.setSelection(16)
        val key = host.key("⌫")
        // The touch goes one pixel inside the key's corner, so the hold stays on the key without
        // any move event.
        host.touch(MotionEvent.ACTION_DOWN, key.left + 1, key.top + 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        host.touch(MotionEvent.ACTION_UP, key.left + 1, key.top + 1)
        assertEquals("abcde", host.text)
    }

    @Test
    fun spaceDragMovesTheCursorOnlyWhenNotComposing() {
        val host = ImeHost()
        host.editor.setText("hello")
        host.editor.setSelection(5)
        val space = host.key("空格")
        val y = (space.top + space.bottom) / 2
        val x = (space.left + space.right) / 2
        // The drag step is 18 dp converted to pixels. Moving left by two steps plus one pixel
        // moves the cursor from 5 to 3, one position for each full step, while the text stays the
        // same.
        val step = 18f * app.resources.displayMetrics.density
        host.touch(MotionEvent.ACTION_DOWN, x, y)
        host.touch(MotionEvent.ACTION_MOVE, x - 2 * step - 1, y)
        host.touch(MotionEvent.ACTION_UP, x - 2 * step - 1, y)
        assertEquals(3, host.editor.selectionStart)
        assertEquals("hello", host.text)
    }

    @Test
    fun enterCommitsTheSpellingOrRunsTheEditorsNamedAction() {
        var action = -1
        // The editor asks for the search action and handles it in a listener that records the
        // action id, so the enter key is labelled 搜索.
        val host = ImeHost {
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setOnEditorActionListener { _, id, _ -> action = id; true }
        }
        assertEquals("搜索", host.keyboard.enterLabel)
        host.type("ni")
        // The first enter, while composing, commits the spelling ni as text and runs no action.
        // The second enter, with nothing composing, runs the search action.
        host.tap("↵")
        assertEquals("ni", host.text)
        assertEquals(-1, action)
        host.tap("↵")
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action)
    }

    @Test
    fun pagesSwitchAndTheirKeysReachTheEditor() {
        val host = ImeHost()
        // After shift the Q key outputs Q. The remaining labels switch pages, and only 1, π and
        // the emoji key tapped reach the editor.
        host.tap("⇧")
        assertEquals("Q", host.key("Q").def.output)
        host.tap("?123")
        host.tap("1")
        host.tap("更多")
        assertEquals(KeyboardPage.SYMBOLS_MORE, host.keyboard.page)
        host.tap("π")
        host.tap("123")
        host.tap("☺")
        assertEquals(KeyboardPage.EMOJI, host.keyboard.page)
        host.tap("\ud83d\ude00")
        host.tap("ABC")
        assertEquals(KeyboardPage.LETTERS, host.keyboard.page)
        assertEquals("1π\ud83d\ude00", host.text)
    }

    @Test
    fun modesTypeAsTheirPagesSay() {
        // In T9 the digits 64426 follow the phone-pad letters of nihao, so 你好 leads. Leaving the
        // symbol page with ABC returns to the T9 page, not to letters.
        settings.setMode(EngineMode.T9)
        val t9 = ImeHost()
        assertEquals(KeyboardPage.T9, t9.keyboard.page)
        t9.type("64426")
        assertEquals("你好", t9.candidates().first())
        t9.tap("?123")
        t9.tap("ABC")
        assertEquals(KeyboardPage.T9, t9.keyboard.page)

        settings.setMode(EngineMode.ENGLISH)
        val english = ImeHost()
        // In English mode the space key is labelled space, and tapping it inserts a real space
        // after the word.
        assertEquals("space", english.key("space").def.label)
        english.type("hi")
        english.tap("space")
        assertEquals("hi ", english.text)

        // Both double-pinyin modes are tried with the same keys, vsgo, and each must put 中国 first.
        for ((mode, keys) in listOf(EngineMode.DOUBLE_XIAOHE to "vsgo", EngineMode.DOUBLE_MICROSOFT to "vsgo")) {
            settings.setMode(mode)
            val double = ImeHost()
            double.type(keys)
            assertEquals("中国", double.candidates().first())
        }
        settings.setMode(EngineMode.DOUBLE_MICROSOFT)
        val microsoft = ImeHost()
        // The ; key is part of the spelling in Microsoft double-pinyin. The assertion message
        // shows the committed text if the check fails.
        microsoft.type("y;")
        microsoft.tap("空格")
        assertTrue(microsoft.text, microsoft.text.startsWith("应"))

        settings.setMode(EngineMode.FULL)
        // Without fuzzy matching, zongguo does not yield 中国; with fuzzy on, 中国 comes first.
        assertFalse(ImeHost().apply { type("zongguo") }.candidates().contains("中国"))
        settings.setFuzzy(true)
        assertEquals("中国", ImeHost().apply { type("zongguo") }.candidates().first())
    }

    @Test
    fun soundsAreScheduledOnlyWhenOnAndNotPrivate() {
        val normal = ImeHost()
        normal.type("ab")
        // Two taps schedule two sounds, while a password field or disabled sound schedules none.
        // The count is read from the service's private sound field.
        assertEquals(2, normal.service.field<KeySound>("sound").scheduledCount)
        val password = ImeHost { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        password.type("ab")
        assertEquals(0, password.service.field<KeySound>("sound").scheduledCount)
        settings.setSoundEnabled(false)
        val off = ImeHost()
        off.type("ab")
        assertEquals(0, off.service.field<KeySound>("sound").scheduledCount)
    }

    @Test
    fun keySoundPlaysTheStoredVariantAtTheStoredVolumeUnlessSilenced() {
        settings.setSoundVariant("clear")
        settings.setSoundVolume(40)
        // Every sample named group_variant, for three groups and three variants, is marked as
        // loaded, so playback can be checked without real audio.
        val pool = KeySoundPool(app).apply { preload() }
        val samples = shadowOf(pool.field<SoundPool>("soundPool"))
        for (group in listOf("key", "space", "enter")) for (variant in listOf("soft", "medium", "clear")) {
            samples.notifyResourceLoaded(app.resources.getIdentifier("${group}_$variant", "raw", app.packageName), true)
        }
        val sound = KeySound(settings).apply { attach(pool) }
        val audio = app.getSystemService(AudioManager::class.java)
        // The stored volume of 40 shows up as a left volume of 0.4 on the space_clear sample.
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0)
        sound.onKey(KeyKind.SPACE, false)
        assertEquals(0.4f, samples.getResourcePlaybacks(R.raw.space_clear).single().leftVolume)

        val notifications = app.getSystemService(NotificationManager::class.java)
        // None of the next four presses may play key_clear: a press with true as the second
        // argument, a silent ringer, an interruption filter of NONE and disabled sound. Only the
        // last press, made after all four are undone, plays it.
        sound.onKey(KeyKind.LETTER, true)
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        sound.onKey(KeyKind.LETTER, false)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        sound.onKey(KeyKind.LETTER, false)
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        settings.setSoundEnabled(false)
        sound.onKey(KeyKind.LETTER, false)
        assertFalse(samples.wasResourcePlayed(R.raw.key_clear))
        settings.setSoundEnabled(true)
        sound.onKey(KeyKind.LETTER, false)
        assertTrue(samples.wasResourcePlayed(R.raw.key_clear))
    }

    @Test
    fun hapticTapOnPressWhenEnabledAndNotPrivate() {
        // Disabled haptics leave the vibrator idle, and so does a password field even with haptics
        // turned on. A normal field with haptics on vibrates with the click effect.
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        settings.setHapticEnabled(false)
        ImeHost().tap("a")
        assertFalse(vibrator.isVibrating)
        ImeHost { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }.apply {
            settings.setHapticEnabled(true)
            tap("a")
        }
        assertFalse(vibrator.isVibrating)
        ImeHost().tap("a")
        assertEquals(VibrationEffect.EFFECT_CLICK, vibrator.effectId)
    }

    @Test
    fun privateFieldsLearnNothingAndRecordNoApp() {
        // A password field shows the private banner, and picking a candidate there records neither
        // the app nor a memory entry. A plain field in another app shows the learning banner and
        // records that app.
        val host = ImeHost("com.example.bank") {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        assertTrue(host.bar.all<android.widget.TextView>().any { it.text == app.getString(R.string.keyboard_private_banner) })
        host.type("shi")
        host.pick(host.candidates()[2])
        assertTrue(RecentAppsStore(app).list().isEmpty())
        assertTrue(MemoryRepository.get(app).snapshot().entries.isEmpty())

        val open = ImeHost("com.example.chat")
        assertTrue(open.bar.all<android.widget.TextView>().any { it.text == app.getString(R.string.keyboard_learning_banner) })
        assertEquals(listOf("com.example.chat"), RecentAppsStore(app).list())
    }

    @Test
    fun aLearnedWordRanksFirstInItsAppAfterARestart() {
        val host = ImeHost("com.example.chat")
        host.type("shi")
        // Picking the third candidate for shi saves one entry with the app as scope, full as mode
        // and shi as code. After a restart that candidate leads in the same app but not in
        // com.example.notes.
        val third = host.candidates()[2]
        host.pick(third)
        idleUntil { MemoryRepository.get(app).snapshot().entries.any { it.text == third } }
        val saved = MemoryRepository.get(app).snapshot().entries.single()
        assertEquals(listOf("com.example.chat", "full", "shi"), listOf(saved.scope, saved.mode, saved.code))

        restartRepository()
        assertEquals(third, ImeHost("com.example.chat").apply { type("shi") }.candidates().first())
        assertNotEquals(third, ImeHost("com.example.notes").apply { type("shi") }.candidates().first())
    }

    @Test
    fun heightAndOneHandShapeTheKeyboard() {
        val normal = ImeHost().keyboard
        // A height of 140% makes the keyboard more than 1.3 times its normal height. One-hand left
        // keeps every key's right edge within 85% of the width, and one-hand right keeps every
        // left edge beyond 15%.
        settings.setKeyboardHeightPercent(140)
        settings.setOneHand("left")
        val left = ImeHost().keyboard
        assertTrue(left.height > normal.height * 1.3)
        assertTrue(left.currentRects().maxOf { it.right } < left.width * 0.85f)
        settings.setOneHand("right")
        assertTrue(ImeHost().keyboard.currentRects().minOf { it.left } > left.width * 0.15f)
    }

    @Test
    fun anAccessibilityClickTypesTheKey() {
        val host = ImeHost()
        // The virtual view id used for accessibility is the key's index in currentRects, so
        // clicking that id types a.
        val index = host.keyboard.currentRects().indexOfFirst { it.def.label == "a" }
        assertTrue(host.keyboard.accessibilityNodeProvider.performAction(index, AccessibilityNodeInfo.ACTION_CLICK, null))
        host.settle()
        assertEquals("a", host.text)
    }
}
