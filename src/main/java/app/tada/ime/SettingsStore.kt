/*
 * Stores each setting under its own preference key. The getters read storage anew on every call,
 * so nothing is cached here and a value written through a setter shows on the next read. A missing
 * key falls back to the default written in its getter, e.g. learning on, fuzzy off, a volume of 40
 * and a height of 100 percent. The setters use commit, which writes synchronously on the calling
 * thread.
 */
package app.tada.ime

import android.content.Context

/**
 * The user's settings in SharedPreferences. Every setter writes at once and returns whether the
 * write held.
 */
class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("tada_settings", Context.MODE_PRIVATE)

    val learningEnabled get() = prefs.getBoolean(LEARNING, true)
    val incognito get() = prefs.getBoolean(INCOGNITO, false)
    val soundEnabled get() = prefs.getBoolean(SOUND, true)
    val hapticEnabled get() = prefs.getBoolean(HAPTIC, true)
    val fuzzyEnabled get() = prefs.getBoolean(FUZZY, false)
    /**
     * Free-form strings; nothing here limits them to known values, and the service hands oneHand
     * straight to the keyboard.
     */
    val soundVariant: String get() = prefs.getString(SOUND_VARIANT, null) ?: "medium"
    val soundVolumePercent get() = prefs.getInt(SOUND_VOLUME, 40)
    /**
     * A missing or unknown stored name maps to FULL through fromWire.
     */
    val mode get() = EngineMode.fromWire(prefs.getString(MODE, null))
    val keyboardHeightPercent get() = prefs.getInt(HEIGHT, 100)
    val oneHand: String get() = prefs.getString(ONE_HAND, null) ?: "off"

    fun setLearningEnabled(value: Boolean) = prefs.edit().putBoolean(LEARNING, value).commit()
    fun setIncognito(value: Boolean) = prefs.edit().putBoolean(INCOGNITO, value).commit()
    fun setSoundEnabled(value: Boolean) = prefs.edit().putBoolean(SOUND, value).commit()
    fun setHapticEnabled(value: Boolean) = prefs.edit().putBoolean(HAPTIC, value).commit()
    fun setFuzzy(value: Boolean) = prefs.edit().putBoolean(FUZZY, value).commit()
    fun setSoundVariant(value: String) = prefs.edit().putString(SOUND_VARIANT, value).commit()
    /**
     * Percentages are stored as given, with no range applied here.
     */
    fun setSoundVolume(percent: Int) = prefs.edit().putInt(SOUND_VOLUME, percent).commit()
    fun setMode(value: EngineMode) = prefs.edit().putString(MODE, value.wire).commit()
    fun setKeyboardHeightPercent(percent: Int) = prefs.edit().putInt(HEIGHT, percent).commit()
    fun setOneHand(value: String) = prefs.edit().putString(ONE_HAND, value).commit()

    private companion object {
        const val LEARNING = "learning"
        const val INCOGNITO = "incognito"
        const val SOUND = "sound"
        const val HAPTIC = "haptic"
        const val FUZZY = "fuzzy"
        const val SOUND_VARIANT = "sound_variant"
        const val SOUND_VOLUME = "sound_volume"
        const val MODE = "mode"
        const val HEIGHT = "keyboard_height"
        const val ONE_HAND = "one_hand"
    }
}
