package app.tada.ime

/**
 * Coordinates key sounds without touching Android audio APIs in the core. An attached sink
 * (the [KeySoundPool]) plays audio. [SoundPolicy] decides whether a key tap clicks.
 */
class KeySound(private val settings: SettingsStore) {
    interface Sink {
        /** Play the tap sound for this keyboard key. */
        fun play(kind: KeyKind)
    }

    private var sink: Sink? = null
    var scheduledCount = 0
        private set

    fun attach(sink: Sink?) {
        this.sink = sink
    }

    /** A key actually tapped: plays a click when the policy allows it. */
    fun onKey(kind: KeyKind, privateMode: Boolean) {
        // Only a KEY_CLICK decision plays; every other SoundPolicy outcome stays silent.
        if (
            SoundPolicy.decide(
                settings.soundEnabled,
                privateMode,
                kind,
            ) != SoundPolicy.Decision.KEY_CLICK
        ) return
        // Counted before the sink check, so allowed taps are tallied even with no sink attached.
        scheduledCount++
        sink?.play(kind)
    }
}
