/*
 * Builds the settings screen in code as one scrolling column of sections: privacy switches,
 * keyboard preferences, local memory, and about/upgrade. Each control reads its starting value
 * from a SettingsStore created in onCreate. Changes are written back through a setter whose
 * Boolean result decides whether a failure toast appears or, for switches, whether the switch
 * flips back. Sliders only relabel while dragging and save when released. Clearing memory goes
 * through a confirmation dialog, then MemoryRepository.prepare and clearAllConfirmed, and
 * recreates the activity only on success.
 */
package app.tada.ime

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

class SettingsActivity : Activity() {

    /**
     * Assigned in onCreate before buildContent runs, and every builder helper reads it, so
     * creating the store must come before building the content.
     */
    private lateinit var settings: SettingsStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = SettingsStore(this)
        // The whole tree is built first and handed to Quiet.applyAll, and whatever that returns
        // becomes the content view.
        setContentView(Quiet.applyAll(buildContent()))
    }

    private fun buildContent(): ScrollView {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is given in dp and converted to pixels for the current screen density, with
            // extra bottom space so the last button clears the scroll end.
            setPadding(dp(20), dp(16), dp(20), dp(32))
        }

        // 隐私
        root.addView(title(getString(R.string.settings_privacy_section)))
        root.addView(body(getString(R.string.settings_privacy_summary)))
        // Each switch lambda returns the setter's result, and switchRow treats false as a failed
        // save. The learning switch also confirms the new state on success, while the other
        // switches only report failures.
        root.addView(switchRow(
            getString(R.string.settings_learning),
            getString(R.string.settings_learning_hint),
            settings.learningEnabled,
        ) { checked ->
            val ok = settings.setLearningEnabled(checked)
            toast(
                if (ok) getString(if (checked) R.string.settings_learning_on else R.string.settings_learning_off)
                else getString(R.string.settings_save_failed)
            )
            ok
        })
        root.addView(switchRow(
            getString(R.string.settings_incognito),
            getString(R.string.settings_incognito_hint),
            settings.incognito,
        ) { checked ->
            val ok = settings.setIncognito(checked)
            if (!ok) toast(getString(R.string.settings_save_failed))
            ok
        })
        root.addView(switchRow(
            getString(R.string.settings_sound),
            getString(R.string.settings_sound_hint),
            settings.soundEnabled,
        ) { checked ->
            val ok = settings.setSoundEnabled(checked)
            if (!ok) toast(getString(R.string.settings_save_failed))
            ok
        })

        // 键盘偏好
        root.addView(title(getString(R.string.settings_keyboard_section)))
        root.addView(switchRow(
            "按键轻震", "按下即反馈，遵循系统触感设置；密码和无痕场景关闭。",
            settings.hapticEnabled,
        ) { checked -> settings.setHapticEnabled(checked) })
        root.addView(soundOptions())
        root.addView(switchRow(
            "模糊拼音", "默认关闭。仅对全拼生效，让相近读音也能命中候选；设置只保存在本机。",
            settings.fuzzyEnabled,
        ) { checked ->
            val ok = settings.setFuzzy(checked)
            if (!ok) toast(getString(R.string.settings_save_failed))
            ok
        })
        root.addView(modeGroup())
        root.addView(heightRow())
        root.addView(oneHandGroup())

        // 本地记忆
        root.addView(title(getString(R.string.settings_memory_entry)))
        root.addView(body(getString(R.string.settings_memory_hint)))
        root.addView(button(getString(R.string.settings_memory_entry)) {
            startActivity(Intent(this, MemoryActivity::class.java))
        })
        // 一键清除全部本地记忆：二次确认，防误清；失败明示不静默。
        root.addView(button("清除全部本地记忆") {
            // A fresh dialog is built on every tap; the negative button has no listener and just
            // dismisses it.
            val dialog = AlertDialog.Builder(this)
                .setTitle("清除本地记忆？")
                .setMessage("将清除本输入法保存的个人词条、词频和续词习惯，并关闭自动学习。此操作不能撤回。")
                .setNegativeButton("取消", null)
                .setPositiveButton("清除") { _, _ ->
                    val repo = MemoryRepository.get(this)
                    // 词库未就绪或清除失败时停留设置页并提示，成功才重建页面。
                    repo.prepare { available, _ ->
                        if (!available) toast("词库尚未就绪，请稍后重试")
                        else repo.clearAllConfirmed { outcome ->
                            if (outcome is MemoryRepository.SaveOutcome.Saved) {
                                toast("本地记忆已清除，自动学习已关闭")
                                // Recreating the activity rebuilds every control from the store,
                                // so switches such as learning show their post-clear values.
                                recreate()
                            } else {
                                toast("清除未完成，请重新启动输入法后重试")
                            }
                        }
                    }
                }
                .create()
            // The dialog lives in its own window, outside the content passed to Quiet.applyAll in
            // onCreate, so the same call is applied to its decor view once it is shown.
            dialog.setOnShowListener { dialog.window?.decorView?.let { Quiet.applyAll(it) } }
            dialog.show()
        })

        // 关于 / 升级
        root.addView(title(getString(R.string.settings_about_section)))
        root.addView(body("${getString(R.string.settings_version)} ${versionName()}"))
        root.addView(body(getString(R.string.settings_upgrade_hint)))
        root.addView(button("获取更新（浏览器）") {
            // ACTION_VIEW has no handler on devices without a browser, which throws
            // ActivityNotFoundException; the catch turns that into a toast instead of a crash.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://updates.example/ime/releases")))
            } catch (e: ActivityNotFoundException) {
                toast("未找到浏览器，请从 TADA 输入法的发布页下载安装包。")
            }
        })
        // 重新走一遍首启引导
        root.addView(button(getString(R.string.settings_first_run)) {
            startActivity(Intent(this, FirstRunActivity::class.java))
        })

        val scroll = ScrollView(this)
        // Full width and wrapped height let the column grow past the screen so the ScrollView can
        // scroll it.
        scroll.addView(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return scroll
    }

    private fun title(text: String) = TextView(this).apply {
        this.text = text
        textSize = 18f
        setPadding(0, dp(20), 0, dp(8))
    }

    private fun body(text: String) = TextView(this).apply {
        this.text = text
        textSize = 15f
        setLineSpacing(0f, 1.35f)
    }

    /** 音效风格（轻扣/清脆/轻快）与音量。
     *  风格点选即保存；音量在松手时保存。 */
    private fun soundOptions(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(body("音效风格与音量（调整时不试听）"))
        val group = RadioGroup(this@SettingsActivity).apply {
            orientation = RadioGroup.HORIZONTAL
        }
        // Pairs map a stored key to its label. The button whose key equals settings.soundVariant
        // starts checked; if the stored value matches no key, none is checked.
        listOf("soft" to "轻扣", "medium" to "清脆", "clear" to "轻快").forEach { (variant, label) ->
            group.addView(RadioButton(this@SettingsActivity).apply {
                text = label
                minHeight = dp(48)
                isChecked = settings.soundVariant == variant
                // A click listener, not the group's change listener, so only a user tap saves and
                // setting isChecked during construction does not.
                setOnClickListener {
                    if (!settings.setSoundVariant(variant))
                        toast(getString(R.string.settings_save_failed))
                }
            })
        }
        addView(group)
        val volLabel = TextView(this@SettingsActivity).apply {
            text = "音效音量 ${settings.soundVolumePercent}%"
        }
        addView(volLabel)
        val seek = SeekBar(this@SettingsActivity).apply {
            max = 100
            // Range 0..100 matches the percent directly, so no offset is needed here, unlike the
            // height slider.
            progress = settings.soundVolumePercent
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    volLabel.text = "音效音量 $progress%"
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // Saves once per drag on release; a null SeekBar falls back to 0.
                    if (!settings.setSoundVolume(seekBar?.progress ?: 0))
                        toast(getString(R.string.settings_save_failed))
                }
            })
        }
        addView(seek)
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        minHeight = dp(48)
        setOnClickListener { onClick() }
    }

    private fun switchRow(
        label: String,
        hint: String,
        initial: Boolean,
        onChanged: (Boolean) -> Boolean,
    ): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(8), 0, dp(8))
        // The switch carries the label itself, and the smaller hint text sits below it in the same
        // vertical row.
        val sw = Switch(this@SettingsActivity).apply {
            text = label
            textSize = 16f
            isChecked = initial
            minHeight = dp(48)
            // 保存失败则回滚开关，避免 UI 与已存偏好不一致。
            setOnCheckedChangeListener { _, checked ->
                if (!onChanged(checked)) isChecked = !checked
            }
        }
        addView(sw)
        addView(TextView(this@SettingsActivity).apply {
            text = hint
            textSize = 13f
        })
    }

    private fun modeGroup(): RadioGroup = RadioGroup(this).apply {
        orientation = RadioGroup.VERTICAL
        listOf(
            EngineMode.FULL to getString(R.string.subtype_full),
            EngineMode.DOUBLE_XIAOHE to getString(R.string.subtype_double_xiaohe),
            EngineMode.DOUBLE_MICROSOFT to getString(R.string.subtype_double_microsoft),
            EngineMode.T9 to getString(R.string.subtype_t9),
            EngineMode.ENGLISH to getString(R.string.subtype_english),
        ).forEach { (mode, label) ->
            addView(RadioButton(this@SettingsActivity).apply {
                text = label
                minHeight = dp(48)
                // Starts checked only for the mode equal to the stored one; on a failed save the
                // toast is the only signal.
                isChecked = settings.mode == mode
                setOnClickListener {
                    if (!settings.setMode(mode))
                        toast(getString(R.string.settings_save_failed))
                }
            })
        }
    }

    /** 键盘高度 60%–140%（percentage = 60 + progress）。拖动时只更新标签，松手时保存。 */
    private fun heightRow(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(8), 0, dp(8))
        val label = TextView(this@SettingsActivity).apply {
            text = "${getString(R.string.settings_height)} ${settings.keyboardHeightPercent}%"
            textSize = 15f
        }
        addView(label)
        val seek = SeekBar(this@SettingsActivity).apply {
            // Worked example: a stored height of 100% gives progress 40; dragging to the end gives
            // progress 80, the label shows 140%, and 140 is saved on release.
            max = 80 // progress 0..80 → 60%..140%
            progress = settings.keyboardHeightPercent - 60
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    label.text = "${getString(R.string.settings_height)} ${60 + progress}%"
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // Adds the same 60 offset used by the label, so the saved value always matches
                    // what was displayed; a null SeekBar saves 60.
                    if (!settings.setKeyboardHeightPercent(60 + (seekBar?.progress ?: 0)))
                        toast(getString(R.string.settings_save_failed))
                }
            })
        }
        addView(seek)
    }

    private fun oneHandGroup(): RadioGroup = RadioGroup(this).apply {
        orientation = RadioGroup.HORIZONTAL
        listOf(
            "off" to getString(R.string.settings_one_hand_off),
            "left" to getString(R.string.settings_one_hand_left),
            "right" to getString(R.string.settings_one_hand_right),
        ).forEach { (side, label) ->
            addView(RadioButton(this@SettingsActivity).apply {
                text = label
                minHeight = dp(48)
                minWidth = dp(96)
                // Stored values are the plain keys off/left/right, compared as strings against
                // settings.oneHand.
                isChecked = settings.oneHand == side
                setOnClickListener {
                    if (!settings.setOneHand(side))
                        toast(getString(R.string.settings_save_failed))
                }
            })
        }
    }

    private fun versionName(): String = try {
        // A null versionName and any lookup exception both show a dash, so the version row never
        // fails to build.
        packageManager.getPackageInfo(packageName, 0).versionName ?: "-"
    } catch (e: Exception) {
        "-"
    }

    private fun toast(message: String) {
        // Short toasts are shown from the activity context; a message shown right before recreate
        // still appears.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Multiplies by display density and truncates toward zero; for example, 48 at density 2.75
     * gives 132 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
