/*
 * Builds, entirely in code, a screen for managing stored phrase entries: the user picks a recorded
 * app and an input scheme, adds a phrase with an optional code, and pins or forgets entries in the
 * list below. The repository must be assigned before the views are built, and its prepare callback
 * reports whether entry management is available. Every add, pin and forget goes through
 * repository.mutate with an action name; the callback writes describe's text to the status line
 * and calls notifyDataSetChanged. That call makes the adapter re-read entries from the repository.
 */
package app.tada.ime

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

class MemoryActivity : Activity() {
    /**
     * Created with the activity but reads the repository only inside getCount, so it is safe to
     * construct before repository is assigned.
     */
    private val adapter = EntryAdapter()
    private lateinit var repository: MemoryRepository
    /**
     * Stays null until buildContent runs, so every callback writes to it with a safe call.
     */
    private var status: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before buildContent, because the list attached there calls repository through
        // the adapter.
        repository = MemoryRepository.get(this)
        val content = buildContent()
        Quiet.applyAll(content)
        setContentView(content)
        // When the store is unavailable, the status line shows the returned code instead of the
        // saved message; either way the list is refreshed.
        repository.prepare { available, code ->
            status?.text = if (available) getString(R.string.memory_saved)
            else "离线词库未就绪(" + code + ")：词条管理暂不可用"
            adapter.notifyDataSetChanged()
        }
    }

    private fun buildContent(): LinearLayout {
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(16), dp(12), dp(16), dp(16))
        val title = TextView(this)
        title.text = getString(R.string.settings_memory_hint)
        title.textSize = 13f
        root.addView(title)
        // Spinner positions map one to one onto this list, so the selected position is later used
        // to index back into it.
        val recent = RecentAppsStore(this).list()
        val modes = EngineMode.entries
        // Wire values and labels are matched by position; a position with no wire value falls back
        // to "full" when adding.
        val modeValues = modes.map { it.wire }
        val modeLabels = listOf("全拼", "小鹤双拼", "微软双拼", "九宫格", "英文")
        val appLabels = if (recent.isEmpty())
            // With no recorded apps, position 0 is this placeholder; recent.getOrNull(0) is null,
            // the package name becomes empty, and adding is refused with a prompt.
            listOf("（还没有记录到应用：先在某个应用里用本输入法打一次字）") else recent.map { appLabel(it) }
        val spinner = Spinner(this)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, appLabels)
        spinner.contentDescription = "目标应用范围"
        spinner.setSoundEffectsEnabled(false)
        spinner.setHapticFeedbackEnabled(false)
        root.addView(spinner)
        val modeSpinner = Spinner(this)
        modeSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, modeLabels)
        modeSpinner.contentDescription = "输入方案"
        modeSpinner.setSoundEffectsEnabled(false)
        modeSpinner.setHapticFeedbackEnabled(false)
        root.addView(modeSpinner)
        val input = EditText(this)
        input.hint = getString(R.string.memory_add_code_hint)
        input.minHeight = dp(48)
        // Asks keyboards not to learn from what is typed into these fields.
        input.imeOptions = input.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        val value = EditText(this)
        value.hint = getString(R.string.memory_add_hint)
        value.minHeight = dp(48)
        value.imeOptions = value.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        val add = Button(this)
        add.text = getString(R.string.memory_add)
        add.minHeight = dp(48)
        add.setOnClickListener {
            val text = value.text.toString().trim()
            // A blank or all-space phrase is silently ignored.
            if (text.isEmpty()) return@setOnClickListener
            // The code may be left empty; only the phrase is required
            val code = input.text.toString().trim()
            val packageName = recent.getOrNull(spinner.selectedItemPosition).orEmpty()
            val modeWire = modeValues.getOrNull(modeSpinner.selectedItemPosition) ?: "full"
            if (packageName.isEmpty()) {
                status?.text = "请选择目标应用范围"
                return@setOnClickListener
            }
            // Only the phrase field is cleared; the code field keeps its text for the next entry.
            value.setText("")
            repository.mutate("add_phrase", packageName, modeWire, code, text, false) { outcome ->
                status?.text = describe(outcome)
                adapter.notifyDataSetChanged()
            }
        }
        // The phrase field is placed above the code field, though it is created second.
        root.addView(value)
        root.addView(input)
        root.addView(add)
        status = TextView(this)
        status!!.textSize = 13f
        root.addView(status)
        val list = ListView(this)
        list.adapter = adapter
        // Zero height with weight 1 lets the list take all the remaining vertical space.
        root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    /**
     * A failure message gets its code appended, for example the failed string followed by " (3)".
     */
    private fun describe(outcome: MemoryRepository.SaveOutcome): String = when (outcome) {
        is MemoryRepository.SaveOutcome.Saved -> getString(R.string.memory_saved)
        is MemoryRepository.SaveOutcome.ConflictReloaded -> "检测到 IME 已更新词条：已重新读取，未覆盖"
        is MemoryRepository.SaveOutcome.Failed -> getString(R.string.memory_save_failed) + " (" + outcome.code + ")"
    }

    /**
     * Shows "Label · package" when a label exists, otherwise the bare package name; any lookup
     * error, such as an uninstalled app, also yields the package name.
     */
    private fun appLabel(packageName: String): String = try {
        val info = packageManager.getApplicationInfo(packageName, 0)
        val label = packageManager.getApplicationLabel(info).toString()
        if (label.isEmpty()) packageName else label + " · " + packageName
    } catch (_: Exception) {
        packageName
    }

    /**
     * Truncates toward zero: 16 dp at density 2.75 gives 44.0, which becomes 44 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private inner class EntryAdapter : BaseAdapter() {
        private var entries: List<MemoryEntry> = emptyList()

        // Each call refreshes the snapshot, so getItem and getView index the same list whose size
        // was just returned.
        override fun getCount(): Int {
            entries = repository.entriesForDisplay()
            return entries.size
        }

        override fun getItem(position: Int): Any = entries[position]
        // Ids are positions, so they change whenever entries are reordered or removed.
        override fun getItemId(position: Int): Long = position.toLong()

        // convertView is not reused; every call builds a fresh row.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val entry = entries[position]
            val row = LinearLayout(this@MemoryActivity)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(0, dp(4), 0, dp(4))
            row.minimumHeight = dp(48)
            val label = TextView(this@MemoryActivity)
            // A pinned entry with text 你好 and code nh shows as "★ 你好  (nh)"; an empty code adds
            // nothing.
            label.text = (if (entry.pinned) "★ " else "") + entry.text +
                if (entry.code.isNotEmpty()) "  (" + entry.code + ")" else ""
            label.textSize = 16f
            row.addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val pin = Button(this@MemoryActivity)
            pin.text = getString(if (entry.pinned) R.string.memory_unpin else R.string.memory_pin)
            pin.minHeight = dp(48)
            pin.setOnClickListener {
                // Sends the inverse of the pin state captured when this row was built, along with
                // the entry's own scope and mode.
                repository.mutate("pin", entry.scope, entry.mode, entry.code, entry.text, !entry.pinned) { outcome ->
                    status?.text = describe(outcome)
                    adapter.notifyDataSetChanged()
                }
            }
            row.addView(pin)
            val forget = Button(this@MemoryActivity)
            forget.text = getString(R.string.memory_delete)
            forget.minHeight = dp(48)
            forget.setOnClickListener {
                repository.mutate("forget", entry.scope, entry.mode, entry.code, entry.text, false) { outcome ->
                    status?.text = describe(outcome)
                    adapter.notifyDataSetChanged()
                }
            }
            row.addView(forget)
            Quiet.applyAll(row)
            return row
        }
    }
}
