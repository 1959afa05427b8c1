package app.tada.ime

import android.view.View
import android.view.ViewGroup

/** Turns off click sounds and haptic feedback on a view and everything inside it. */
object Quiet {
    fun <T : View> applyAll(view: T): T {
        view.isSoundEffectsEnabled = false
        view.isHapticFeedbackEnabled = false
        if (view is ViewGroup) for (i in 0 until view.childCount) applyAll(view.getChildAt(i))
        return view
    }
}
