/*
 * Connects the system editor to the engine. onStartInputView works out private mode and learning
 * from settings and the editor's flags, resets the keyboard, then asks MemoryRepository to prepare
 * and, once ready, sends context, mode and fuzzy requests. Keys either go to the engine through
 * send or are written straight into the editor; each reply comes back on the main thread into
 * show, which commits text, updates the composing region and candidates, and starts a memory save
 * when the engine reports a change. The composing flag, set only from replies, chooses which path
 * a key takes.
 */
package app.tada.ime

import android.inputmethodservice.InputMethodService
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.widget.LinearLayout

/**
 * The input method Android binds: the candidate bar above the keyboard, keys sent to the engine
 * that MemoryRepository owns, its replies written into the editor, sounds and haptics on keys.
 */
class TadaImeService : InputMethodService(), KeyboardView.Listener {
    private lateinit var settings: SettingsStore
    private lateinit var sound: KeySound
    private lateinit var soundPool: KeySoundPool
    private var keyboard: KeyboardView? = null
    private var bar: CandidateBarView? = null
    /**
     * Copied from settings at each input start, so a changed mode takes effect in the next editor.
     */
    private var mode = EngineMode.FULL
    /**
     * Decided per editor; it stops haptics and app recording, keeps learning off, and is passed to
     * KeySound with each key.
     */
    private var privateMode = false
    /**
     * The editor's package name, or empty; sent as the engine's context and used for memory saves.
     */
    private var scope = ""
    /**
     * True while the last reply held a non-empty preedit; only show changes it apart from the
     * reset at input start.
     */
    private var composing = false

    override fun onCreate() {
        super.onCreate()
        settings = SettingsStore(this)
        soundPool = KeySoundPool(this).also { it.preload() }
        sound = KeySound(settings).also { it.attach(soundPool) }
    }

    override fun onCreateInputView(): View {
        val candidates = CandidateBarView(this).apply {
            // Candidate taps and paging travel the same request path as keys.
            onCandidate = { send(EngineProtocol.select(it)) }
            onNextPage = { send(EngineProtocol.nextPage()) }
            onPreviousPage = { send(EngineProtocol.previousPage()) }
        }
        val keys = KeyboardView(this).also { it.listener = this }
        bar = candidates
        keyboard = keys
        // With the views' own sounds and haptics off, feedback comes only from onPress and
        // KeySound.
        return Quiet.applyAll(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(candidates)
            addView(keys)
        })
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        mode = settings.mode
        scope = info.packageName.orEmpty()
        // Keeping only the class and variation bits makes the set lookup ignore flag bits, e.g. a
        // text password field with a flag set still matches its listed pair.
        val variation = info.inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)
        // Private when the user chose incognito, the editor asks for no personalized learning, or
        // the field is one of the listed password kinds.
        privateMode = settings.incognito ||
            info.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0 ||
            variation in PASSWORD_TYPES
        val learning = settings.learningEnabled && !privateMode
        if (!privateMode) RecentAppsStore(this).record(scope)
        // A new editor starts with no composition, so an empty preedit in the first reply does not
        // touch its text.
        composing = false
        keyboard?.apply {
            page = letterPage()
            shift = false
            english = mode == EngineMode.ENGLISH
            heightPercent = settings.keyboardHeightPercent
            oneHand = settings.oneHand
            enterLabel = actionLabel(info)
        }
        val status = when {
            privateMode -> getString(R.string.keyboard_private_banner)
            learning -> getString(R.string.keyboard_learning_banner)
            else -> ""
        }
        bar?.clear()
        bar?.setStatus(status)
        // On failure the code is shown as status and nothing is sent; on success the three
        // requests queue on the single engine thread in this order.
        MemoryRepository.get(this).prepare { ready, code ->
            if (!ready) { bar?.setStatus(code); return@prepare }
            send(EngineProtocol.context(scope, privateMode, learning))
            send(EngineProtocol.setMode(mode))
            send(EngineProtocol.setFuzzy(settings.fuzzyEnabled))
        }
    }

    override fun onDestroy() {
        soundPool.release()
        super.onDestroy()
    }

    override fun onPress(def: KeyDef) {
        // Quiet turned the views' own haptics off, so the tap goes to the vibrator directly.
        if (settings.hapticEnabled && !privateMode) {
            getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
        }
    }

    override fun onKey(def: KeyDef) {
        sound.onKey(def.kind, privateMode)
        val keys = keyboard ?: return
        when (def.kind) {
            KeyKind.LETTER -> send(EngineProtocol.key(def.output))
            // Digits spell only on the T9 page; on any other page they are typed.
            KeyKind.DIGIT -> if (keys.page == KeyboardPage.T9) send(EngineProtocol.key(def.output)) else type(def.output)
            // In the DOUBLE_MICROSOFT scheme a semicolon belongs to the spelling while composing,
            // so it goes to the engine; otherwise it is punctuation.
            KeyKind.PUNCT -> if (def.output == ";" && mode == EngineMode.DOUBLE_MICROSOFT && composing) {
                send(EngineProtocol.key(def.output))
            } else type(def.output)
            // An emoji key with empty output switches to the emoji page instead of typing.
            KeyKind.EMOJI -> if (def.output.isEmpty()) keys.page = KeyboardPage.EMOJI else type(def.output)
            // While composing, space and enter confirm through the engine; otherwise space types
            // its output and enter acts on the editor.
            KeyKind.SPACE -> if (composing) send(EngineProtocol.space()) else type(def.output)
            KeyKind.ENTER -> if (composing) send(EngineProtocol.enter()) else enter()
            KeyKind.DELETE -> onDeleteRepeat()
            KeyKind.SHIFT -> keys.shift = !keys.shift
            // The key labelled 更多 opens the second symbols page; any other symbols key opens the
            // first.
            KeyKind.SYMBOLS -> keys.page = if (def.label == "更多") KeyboardPage.SYMBOLS_MORE else KeyboardPage.SYMBOLS
            KeyKind.LETTERS -> keys.page = letterPage()
            else -> {}
        }
    }

    override fun onDeleteRepeat() {
        // While composing, delete edits the spelling in the engine, not the editor's text.
        if (composing) { send(EngineProtocol.backspace()); return }
        val ic = currentInputConnection ?: return
        // Only the last 32 characters are read; TextEditPolicy.deleteUnits decides how many to
        // remove, and zero removes nothing.
        val before = ic.getTextBeforeCursor(32, 0) ?: return
        val units = TextEditPolicy.deleteUnits(before, before.length)
        if (units > 0) ic.deleteSurroundingText(units, 0)
    }

    override fun onSpaceDrag(steps: Int) {
        val ic = currentInputConnection ?: return
        val text = ic.getExtractedText(ExtractedTextRequest(), 0) ?: return
        if (!TextEditPolicy.spaceMovesCursor(composing, text.selectionStart, text.selectionEnd)) return
        // The target is clamped to the text, e.g. a cursor at 2 dragged by -5 lands at 0.
        val target = (text.selectionStart + steps).coerceIn(0, text.text.length)
        ic.setSelection(target, target)
    }

    private fun letterPage() = if (mode == EngineMode.T9) KeyboardPage.T9 else KeyboardPage.LETTERS

    /** Text that bypasses the engine, or ends the composition through it. */
    private fun type(text: String) {
        if (composing) send(EngineProtocol.literal(text)) else currentInputConnection?.commitText(text, 1)
    }

    private fun enter() {
        val info = currentInputEditorInfo
        // With no editor info the action is NONE.
        val action = info?.imeOptions?.and(EditorInfo.IME_MASK_ACTION) ?: EditorInfo.IME_ACTION_NONE
        val ic = currentInputConnection ?: return
        if (actionLabel(info) != null) ic.performEditorAction(action) else ic.commitText("\n", 1)
    }

    /** The name of the editor's action, or null when enter just starts a new line. */
    private fun actionLabel(info: EditorInfo?): String? {
        // IME_FLAG_NO_ENTER_ACTION overrides any action, and actions outside these six, NONE and
        // UNSPECIFIED among them, get no label.
        if (info == null || info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) return null
        return when (info.imeOptions and EditorInfo.IME_MASK_ACTION) {
            EditorInfo.IME_ACTION_GO -> "前往"
            EditorInfo.IME_ACTION_SEARCH -> "搜索"
            EditorInfo.IME_ACTION_SEND -> "发送"
            EditorInfo.IME_ACTION_NEXT -> "下一项"
            EditorInfo.IME_ACTION_DONE -> "完成"
            EditorInfo.IME_ACTION_PREVIOUS -> "上一项"
            else -> null
        }
    }

    private fun send(request: String) {
        // Requests are dropped while the repository has no engine.
        val engine = MemoryRepository.get(this).engineInstance() ?: return
        engine.request(request) { outcome ->
            val response = (outcome as? NativeEngine.Outcome.Ok)?.response?.takeIf { it.ok } ?: return@request
            show(response)
        }
    }

    private fun show(response: EngineResponse) {
        currentInputConnection?.let { ic ->
            if (response.commit.isNotEmpty()) ic.commitText(response.commit, 1)
            if (response.preedit.isNotEmpty() || composing) ic.setComposingText(response.preedit, 1)
        }
        composing = response.preedit.isNotEmpty()
        bar?.showCandidates(response.candidates, response.hasMore)
        // Each reply that reports a memory change starts a save under the current scope, and its
        // result is ignored.
        if (response.memoryChanged) MemoryRepository.get(this).refreshAndSave(scope) {}
    }

    private companion object {
        /**
         * Class and variation pairs, compared with the masked inputType in onStartInputView.
         */
        val PASSWORD_TYPES = setOf(
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD,
        )
    }
}
