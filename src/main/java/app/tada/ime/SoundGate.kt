package app.tada.ime

/**
 * The shouldPlay rules kept as a pure predicate covering the privacy,
 * mute-state, resource-readiness and concurrency branches.
 */
object SoundGate {
    fun shouldPlay(
        userEnabled: Boolean,
        privateMode: Boolean,
        resourceReady: Boolean,
        systemMuted: Boolean,
        doNotDisturb: Boolean,
        inFlight: Int,
        maxConcurrent: Int,
    ): Boolean {
        // Every branch only returns false, so the checks can be reordered without changing the
        // result.
        if (!userEnabled || privateMode) return false
        if (!resourceReady) return false
        if (systemMuted || doNotDisturb) return false
        // A maxConcurrent of zero or less always blocks.
        if (inFlight >= maxConcurrent) return false
        return true
    }
}
