package app.tada.ime

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start in its host, Robolectric (not a test; surefire runs it only when named):
 * mvn -B test -Dtest=StartIme -Dkeys=nihao
 * It opens the launcher, binds the input method to an editor, types the keys, taps the first
 * candidate and prints the editor's text.
 */
@RunWith(RobolectricTestRunner::class)
class StartIme {
    @Test
    fun start() {
        val launcher = Robolectric.buildActivity(FirstRunActivity::class.java).setup().get()
        println("launcher: " + launcher.getString(R.string.first_run_title))
        val host = ImeHost()
        host.type(System.getProperty("keys") ?: "nihao")
        println("candidates: " + host.candidates().joinToString(" "))
        host.candidates().firstOrNull()?.let { host.pick(it) }
        println("editor: " + host.text)
    }
}
