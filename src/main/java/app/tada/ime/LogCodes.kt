/*
 * Logs a code at INFO under one fixed tag, only when that level is enabled.
 */
package app.tada.ime

import android.util.Log

object LogCodes {
    private const val TAG = "TadaIme"

    fun emit(code: String) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, code)
        }
    }
}
