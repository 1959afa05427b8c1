/*
 * Tests the memory screen, the clear-all flow in settings and EncryptedMemoryStore directly.
 * Screen finds the activity's widgets by type and label. Its status text is blanked before each
 * action and then awaited, because saves finish on other threads and report back through it. Tests
 * that check persistence restart the repository and reload it with prepared, to read what reached
 * the file.
 */
package app.tada.ime

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The memory screen, clear-all and the encrypted store, over the real engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class MemoryTest {
    /**
     * The sealed file that the store reads and writes. Tests corrupt it, append to it or inspect
     * it directly.
     */
    private val memoryFile get() = File(app.filesDir, "tada-memory.enc")

    @Before
    fun fresh() = restartRepository()

    /**
     * Widgets are looked up once. The first EditText is taken as the phrase and the second as the
     * code. status is the TextView that shows the saved message when the screen opens.
     */
    private class Screen(val activity: MemoryActivity) {
        val root = activity.window.decorView
        val phrase = root.all<EditText>()[0]
        val code = root.all<EditText>()[1]
        val list = root.all<ListView>().single()
        val status = root.all<TextView>().first { it.text == activity.getString(R.string.memory_saved) }

        fun add(text: String, withCode: String = "") {
            phrase.setText(text)
            code.setText(withCode)
            // Blanking status first lets the caller wait for any new message, even the same saved
            // text again.
            status.text = ""
            root.all<Button>().first { it.text == activity.getString(R.string.memory_add) }.performClick()
        }

        // The adapter builds a fresh view for each row, and the row's first TextView holds its
        // label.
        fun rows(): List<String> = (0 until list.adapter.count).map { row(it).all<TextView>()[0].text.toString() }

        fun row(position: Int) = list.adapter.getView(position, null, list)

        fun click(position: Int, label: Int) {
            status.text = ""
            row(position).all<Button>().first { it.text == activity.getString(label) }.performClick()
            idleUntil { status.text.isNotEmpty() }
        }
    }

    private fun open(): Screen {
        val activity = Robolectric.buildActivity(MemoryActivity::class.java).setup().get()
        // The screen counts as ready once some TextView shows the saved message.
        idleUntil { activity.window.decorView.all<TextView>().any { it.text == activity.getString(R.string.memory_saved) } }
        return Screen(activity)
    }

    @Test
    fun memoryScreenAddsPinsUnpinsAndForgets() {
        // Adding needs a recorded app. The entries then take that app as their scope and full as
        // their mode.
        RecentAppsStore(app).record("com.example.chat")
        val screen = open()
        screen.add("番茄炒蛋", "fqcd")
        idleUntil { screen.status.text == app.getString(R.string.memory_saved) }
        screen.add("晚安啦")
        idleUntil { screen.status.text == app.getString(R.string.memory_saved) }
        // A code is shown in parentheses after two spaces, and a pinned row gains a leading ★.
        assertEquals(listOf("番茄炒蛋  (fqcd)", "晚安啦"), screen.rows())
        assertTrue(MemoryRepository.get(app).snapshot().entries.all { it.scope == "com.example.chat" && it.mode == "full" })

        screen.click(0, R.string.memory_pin)
        assertEquals("★ 番茄炒蛋  (fqcd)", screen.rows()[0])
        screen.click(0, R.string.memory_unpin)
        assertEquals("番茄炒蛋  (fqcd)", screen.rows()[0])
        screen.click(1, R.string.memory_delete)
        assertEquals(listOf("番茄炒蛋  (fqcd)"), screen.rows())

        // A blank phrase is refused without any message, so status stays empty.
        screen.add("   ")
        assertEquals("", screen.status.text)

        // After a restart only the remaining phrase loads, and the file's raw bytes do not contain
        // it as plain text.
        restartRepository()
        assertEquals(listOf("番茄炒蛋"), prepared().entriesForDisplay().map { it.text })
        assertFalse(String(memoryFile.readBytes()).contains("番茄炒蛋"))
    }

    @Test
    fun addingWithNoRecordedAppIsRefused() {
        val screen = open()
        screen.add("晚安啦")
        // With no recorded app, adding is refused with this message and nothing is stored.
        assertEquals("请选择目标应用范围", screen.status.text)
        assertTrue(MemoryRepository.get(app).snapshot().entries.isEmpty())
    }

    @Test
    fun clearAllWipesMemoryTurnsLearningOffAndRebuildsSettings() {
        val host = ImeHost("com.example.chat")
        host.type("nihao")
        host.pick("你好")
        idleUntil { MemoryRepository.get(app).snapshot().entries.isNotEmpty() }

        // Confirming clear-all empties memory, turns learning off and recreates the settings
        // activity. get() then returns a new object, and its learning switch is off.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val before = settings.get()
        before.window.decorView.all<Button>().first { it.text == "清除全部本地记忆" }.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { MemoryRepository.get(app).snapshot().entries.isEmpty() && !SettingsStore(app).learningEnabled }
        assertTrue(settings.get() !== before)
        val learning = settings.get().window.decorView.all<Switch>().first { it.text == app.getString(R.string.settings_learning) }
        assertFalse(learning.isChecked)
        restartRepository()
        assertTrue(prepared().entriesForDisplay().isEmpty())
    }

    @Test
    fun storeRoundTripsDetectsConflictsAndClears() {
        val store = EncryptedMemoryStore(app)
        // Saving with an empty expected hash succeeds when no file exists. Loading then returns
        // the same JSON, its entries and the file's current hash.
        val json = "{\"version\":1,\"order\":1,\"entries\":[{\"scope\":\"s\",\"code\":\"nh\",\"text\":\"你好\"}],\"transitions\":{}}"
        assertEquals(EncryptedMemoryStore.Save.Saved, store.saveOpaque(json, emptyList(), ""))
        val loaded = store.loadOpaque()
        assertEquals(json, loaded.snapshot.opaqueJson)
        assertEquals(listOf("你好"), loaded.snapshot.entries.map { it.text })
        assertEquals(store.fileHash(), loaded.hash)

        // Appending one byte changes the file hash, so a save that expects the loaded hash is
        // refused as a conflict. clearConfirmed then deletes the file, and fileHash reports an
        // empty string.
        memoryFile.appendBytes(byteArrayOf(1))
        assertEquals(EncryptedMemoryStore.Save.Failed("conflict_reload_required"), store.saveOpaque(json, emptyList(), loaded.hash))
        assertTrue(store.clearConfirmed())
        assertFalse(memoryFile.exists())
        assertEquals("", store.fileHash())
    }

    @Test
    fun unreadableFilesFailWithTheirCode() {
        val store = EncryptedMemoryStore(app)
        // Plain text fails as decrypt_failed. A sealed payload whose JSON has version 2 fails as
        // bad_native_version.
        memoryFile.writeText("not sealed at all")
        assertEquals("decrypt_failed", store.loadOpaque().code)
        memoryFile.delete()
        store.saveOpaque("{\"version\":2,\"entries\":[]}", emptyList(), "")
        assertEquals("bad_native_version", store.loadOpaque().code)
    }

    @Test
    fun aConflictReloadsAndBlocksFurtherSaves() {
        val repository = prepared()
        var outcome: MemoryRepository.SaveOutcome? = null
        // The context request is sent before mutating under scope app. A second store then
        // overwrites the file using its current hash, so the next mutation meets a changed file,
        // reloads the empty contents and reports ConflictReloaded. After that, refreshAndSave
        // answers revision_conflict at once, before any idling.
        repository.engineInstance()!!.request(EngineProtocol.context("app", false, true)) {}
        repository.mutate("add_phrase", "app", "full", "a", "啊", false) { outcome = it }
        idleUntil { outcome != null }
        EncryptedMemoryStore(app).saveOpaque("{\"version\":1,\"entries\":[]}", emptyList(), EncryptedMemoryStore(app).fileHash())
        outcome = null
        repository.mutate("add_phrase", "app", "full", "b", "吧", false) { outcome = it }
        idleUntil { outcome != null }
        assertEquals(MemoryRepository.SaveOutcome.ConflictReloaded, outcome)
        assertTrue(repository.entriesForDisplay().isEmpty())
        outcome = null
        repository.refreshAndSave("app") { outcome = it }
        assertEquals(MemoryRepository.SaveOutcome.Failed("revision_conflict"), outcome)
    }
}
