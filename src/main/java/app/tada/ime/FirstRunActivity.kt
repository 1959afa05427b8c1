/*
 * Builds the launcher screen in code: a vertical column with a title, two lines of body text and a
 * button that opens the system's input method settings, with click sounds and haptics switched off
 * across the whole tree before it is shown.
 */
package app.tada.ime

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** The launcher screen: what the keyboard is, and the way to the system's input method settings. */
class FirstRunActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Twenty density-independent pixels in device pixels, e.g. 40 on a screen of density 2.0.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        root.addView(TextView(this).apply { text = getString(R.string.first_run_title); textSize = 22f })
        root.addView(TextView(this).apply { text = getString(R.string.first_run_body); textSize = 15f })
        root.addView(TextView(this).apply { text = getString(R.string.first_run_no_auto); textSize = 15f })
        root.addView(Button(this).apply {
            text = getString(R.string.first_run_open_settings)
            setOnClickListener { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }
        })
        setContentView(Quiet.applyAll(root))
    }
}
