/*
 * Test helpers that run the keyboard inside Robolectric. They poll the main looper until a
 * condition holds, reset and prepare the shared MemoryRepository, read private fields by
 * reflection and collect views of one type from a tree. ImeHost builds on these helpers: it
 * creates the real service, binds it to an EditText and lays out the input view. It then turns key
 * labels into touch events at the centre of each key. Each action that can reach the engine ends
 * in settle, so a test reads the editor and the candidate bar only after the replies are shown.
 */
package app.tada.ime

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until the condition holds, while the engine and store threads work. */
fun idleUntil(condition: () -> Boolean) {
    // The deadline is ten seconds of wall time. When it passes, fail throws an AssertionError, and
    // that is the only way out of the loop other than the condition holding.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling the main looper runs the callbacks that worker threads have posted, so the
        // condition can see their effects. The 5 ms sleep then gives those threads time to post
        // more.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("condition not met in time")
        Thread.sleep(5)
    }
}

/** Forgets the process-wide repository, as a restart of the keyboard process does. */
fun restartRepository() {
    // The field is cleared by reflection with a null receiver, which works because it is static.
    // Afterwards the old repository object is no longer held there.
    MemoryRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

fun prepared(): MemoryRepository {
    val repository = MemoryRepository.get(app)
    var result: Boolean? = null
    // Only the first callback argument is kept, and only to know that preparation finished. The
    // repository is returned whether it reported success or not.
    repository.prepare { ok, _ -> result = ok }
    idleUntil { result != null }
    return repository
}

/**
 * getDeclaredField looks only at the object's own class, not at its superclasses. The cast is
 * unchecked, so a wrong T fails only where the value is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/**
 * Collects depth first: the view itself comes before its children, and children come in index
 * order. Index 0 is therefore the first match in a pre-order walk.
 */
fun <T : View> View.all(type: Class<T>): List<T> = (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
    if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all(type) } else emptyList()

inline fun <reified T : View> View.all(): List<T> = all(T::class.java)

/**
 * The input method as Android runs it: the real service created and bound to an EditText of
 * the given app, its input view laid out, and its keys tapped by touch.
 */
class ImeHost(packageName: String = "com.example.notes", setup: EditText.() -> Unit = {}) {
    val service: TadaImeService = Robolectric.setupService(TadaImeService::class.java)
    val editor = EditText(app).apply(setup)
    val info = EditorInfo()
    val view: View
    val keyboard: KeyboardView
    val bar: CandidateBarView

    // The order matters. The EditText fills info with its own input type and options, the package
    // name is set after that, and only then is input started. single() throws unless the input
    // view holds exactly one KeyboardView and one CandidateBarView.
    init {
        val connection = editor.onCreateInputConnection(info)
        info.packageName = packageName
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        view = service.onCreateInputView()
        keyboard = view.all<KeyboardView>().single()
        bar = view.all<CandidateBarView>().single()
        service.onStartInputView(info, false)
        layout()
        idleUntil { MemoryRepository.get(app).ready }
        settle()
    }

    val text get() = editor.text.toString()

    fun layout() {
        // The width is fixed at 1080 pixels and the height is left unspecified, so the keyboard
        // picks its own height. The key rectangles that key and tap use come from this layout.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    // Searches only the keys of the page shown now. It throws NoSuchElementException when no label
    // matches.
    fun key(label: String) = keyboard.currentRects().first { it.def.label == label }

    fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    fun tap(label: String) {
        val rect = key(label)
        // The tap lands at the centre of the key; for example, a key spanning 0 to 108 gets x =
        // 54.
        val x = (rect.left + rect.right) / 2
        val y = (rect.top + rect.bottom) / 2
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
        settle()
    }

    // Each character is tapped as its own label, so keys with longer labels such as 空格 need tap.
    fun type(keys: String) = keys.forEach { tap(it.toString()) }

    /** The candidates the bar's strip shows now. */
    fun candidates(): List<String> = bar.all<HorizontalScrollView>().single().all<TextView>()
        .filter { it.hasOnClickListeners() }.map { it.text.toString() }

    fun pick(text: String) {
        // Searches the whole bar, not only the strip, and takes the first clickable TextView whose
        // text matches.
        bar.all<TextView>().first { it.hasOnClickListeners() && it.text.toString() == text }.performClick()
        settle()
    }

    /** Waits until the engine has answered everything sent so far and the replies are shown. */
    fun settle() {
        // With no engine there is nothing to wait for. Each round flushes the main looper, sends a
        // listMemory request as a marker and waits up to five seconds for its reply, then flushes
        // again to show what arrived. The second round catches requests that the first round's
        // replies caused.
        val engine = MemoryRepository.get(app).engineInstance() ?: return
        repeat(2) {
            shadowOf(Looper.getMainLooper()).idle()
            val latch = CountDownLatch(1)
            engine.request(EngineProtocol.listMemory(), true) { latch.countDown() }
            latch.await(5, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
