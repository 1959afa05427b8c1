package app.tada.ime

/**
 * Decides whether the keyboard should play a click for a given key event.
 * The decision is pure (no Context).
 */
object SoundPolicy {
    enum class Decision {
        NONE,
        KEY_CLICK,
    }

    fun decide(soundEnabled: Boolean, privateMode: Boolean, kind: KeyKind): Decision {
        // Private mode silences every key, even when sound is enabled.
        if (!soundEnabled || privateMode) return Decision.NONE
        return when (kind) {
            KeyKind.LETTER, KeyKind.PUNCT, KeyKind.DIGIT, KeyKind.SPACE -> Decision.KEY_CLICK
            KeyKind.DELETE -> Decision.KEY_CLICK
            KeyKind.ENTER -> Decision.KEY_CLICK
            else -> Decision.NONE
        }
    }
}
