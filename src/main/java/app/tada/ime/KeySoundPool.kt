package app.tada.ime

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool

/**
 * SoundPool engine behind [KeySound]: tap files per key kind and variant (soft/medium/clear)
 * come from res/raw at runtime, selected by the stored variant. Silent unless every condition of
 * [SoundGate] holds: sound on, not incognito, samples decoded, not muted, not in
 * do-not-disturb, volume > 0.
 */
class KeySoundPool(private val context: Context) : KeySound.Sink {
    private val settings = SettingsStore(context)
    private var soundPool: SoundPool? = null
    private val ids = HashMap<String, Int>() // "<group>_<variant>" -> soundID
    private var loaded = 0
    private var expected = 0
    private var released = false

    /** Creates the pool and begins decoding every variant's tap files. Idempotent. */
    @Synchronized
    fun preload() {
        // Once released, the pool is never rebuilt, so a later preload does nothing.
        if (soundPool != null || released) return
        val pool = SoundPool.Builder()
            .setMaxStreams(MAX_STREAMS)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()
        pool.setOnLoadCompleteListener { _, _, status ->
            synchronized(this) {
                // Failed decodes (nonzero status) never count, so one bad file keeps isReady false
                // and the pool silent; callbacks arriving after release are ignored.
                if (!released && status == 0) loaded++
            }
        }
        val resources = VARIANTS.flatMap { variant ->
            listOf("key_$variant", "space_$variant", "enter_$variant")
        }
        for (name in resources) {
            val resId = context.resources.getIdentifier(name, "raw", context.packageName)
            // Skip files missing from this build.
            if (resId != 0) {
                // Counts only files found, so a build with 6 of the 9 names is ready after 6
                // successful decodes.
                expected++
                ids[name] = pool.load(context, resId, 1)
            }
        }
        soundPool = pool
    }

    /** True once every sample of the pool decoded successfully. */
    @Synchronized
    fun isReady(): Boolean = !released && expected > 0 && loaded >= expected

    @Synchronized
    override fun play(kind: KeyKind) {
        val pool = soundPool ?: return
        if (!SoundGate.shouldPlay(
                settings.soundEnabled, settings.incognito, isReady(),
                systemMuted(), inDoNotDisturb(), 0, MAX_STREAMS,
            )
        ) return
        val group = when (kind) {
            KeyKind.SPACE -> "space"
            KeyKind.ENTER -> "enter"
            else -> "key"
        }
        // A stored variant with no file for this group plays nothing.
        val soundId = ids["${group}_${settings.soundVariant}"] ?: return
        // Percent to SoundPool gain: 40 gives 0.4 on both channels.
        val volume = settings.soundVolumePercent / 100f
        if (volume <= 0f) return
        try {
            pool.play(soundId, volume, volume, 1, 0, 1f)
        } catch (e: IllegalStateException) {
            // A missed tap sound is harmless.
        }
    }

    private fun systemMuted(): Boolean {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return true
        // Any ringer mode besides normal counts as muted, as does a missing audio service.
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) return true
        return audio.getStreamVolume(AudioManager.STREAM_SYSTEM) == 0 ||
            audio.isStreamMute(AudioManager.STREAM_SYSTEM)
    }

    private fun inDoNotDisturb(): Boolean {
        val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as? NotificationManager ?: return true
        // Any filter other than INTERRUPTION_FILTER_ALL, or no notification service, counts as
        // do-not-disturb.
        return notifications.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
    }

    @Synchronized
    fun release() {
        released = true
        soundPool?.release()
        soundPool = null
        ids.clear()
        loaded = 0
        expected = 0
    }

    companion object {
        private const val MAX_STREAMS = 4
        private val VARIANTS = listOf("soft", "medium", "clear")
    }
}
