/*
 * Keeps the list as one newline-joined string in private preferences, rewritten whole on each
 * record.
 */
package app.tada.ime

import android.content.Context

/** Packages of the editors the keyboard typed into, newest first. */
class RecentAppsStore(context: Context) {
    private val prefs = context.getSharedPreferences("tada_recent_apps", Context.MODE_PRIVATE)

    fun list(): List<String> = prefs.getString(KEY, null).orEmpty().split('\n').filter { it.isNotEmpty() }

    fun record(packageName: String) {
        if (packageName.isEmpty()) return
        // Moving the name to the front and dropping its older copy keeps each package once, e.g.
        // [b, a] plus a gives [a, b].
        val apps = listOf(packageName) + list().filter { it != packageName }
        prefs.edit().putString(KEY, apps.joinToString("\n")).apply()
    }

    private companion object {
        const val KEY = "packages"
    }
}
