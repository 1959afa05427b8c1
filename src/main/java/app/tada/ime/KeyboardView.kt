package app.tada.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import android.widget.PopupWindow
import android.widget.TextView

import java.util.Locale

/**
 * TADA IME 的触屏键盘渲染器。
 */
class KeyboardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isFocusable = true
    }

    interface Listener {
        fun onKey(def: KeyDef)

        /** 按键按下时调用。 */
        fun onPress(def: KeyDef) {}

        /** 空格横向拖动期间的连续方向移动；正数向右，负数向左。 */
        fun onSpaceDrag(steps: Int)

        fun onDeleteRepeat()
    }

    var listener: Listener? = null
    /**
     * Setting a page drops any in-progress press, because pressedIndex and the preview point into
     * the old rect list. It then rebuilds the rects. It also requests a new layout, because
     * onMeasure derives the height from the page's row count.
     */
    var page: KeyboardPage = KeyboardPage.LETTERS
        set(value) {
            field = value
            cancelPendingTouch()
            rebuildIfMeasured()
            requestLayout()
            invalidate()
        }
    /**
     * Shift changes which key definitions KeyboardLayouts returns, so the rects are rebuilt right
     * away if the view already has a size. The shift key itself is also drawn with the selection
     * overlay while this is true.
     */
    var shift = false
        set(value) {
            field = value
            rebuildIfMeasured()
            invalidate()
        }
    var english = false
        set(value) {
            field = value
            rebuildIfMeasured()
            invalidate()
        }

    /** 键盘高度百分比，限制在 60–140。 */
    var heightPercent = 100
        set(value) {
            // Out-of-range values are clamped rather than rejected: 150 becomes 140 and 40 becomes
            // 60. The new value only takes effect through the next onMeasure.
            field = value.coerceIn(60, 140)
            requestLayout()
            invalidate()
        }
    /** 回车键的动态标签。 */
    var enterLabel: String? = null
        set(value) {
            field = value
            invalidate()
        }
    /** 单手模式，默认 "off"。 */
    var oneHand = "off"
        set(value) {
            field = value
            rebuildIfMeasured()
            invalidate()
        }
    /**
     * Turning previews off hides any visible popup at once. Turning them back on shows nothing
     * until updatePressed next moves to a different key.
     */
    var previewEnabled = true
        set(value) {
            field = value
            if (!value) dismissPreview()
        }

    /**
     * Both paints are reused for every key on every draw. Color, alpha and text size are therefore
     * reassigned per key in onDraw instead of kept from the last key.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val density = resources.displayMetrics.density
    private val rect = RectF()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Key rectangles in layout order. A key's index here is also its accessibility virtual view id
     * and the value held in pressedIndex, so replacing the list invalidates those indices.
     */
    private var rects: List<KeyRect> = emptyList()
    /**
     * -1 means no key is pressed; otherwise it is an index into rects.
     */
    private var pressedIndex = -1
    private var accessibilityFocused = -1
    private var accessibilityHovered = -1
    /**
     * Only this pointer drives ACTION_MOVE and ACTION_UP handling. Other fingers are ignored until
     * they become the active pointer through ACTION_POINTER_DOWN.
     */
    private var activePointerId = MotionEvent.INVALID_POINTER_ID
    /**
     * Gate checked by deleteRepeat on every run, so clearing it stops the loop even if a callback
     * is already queued.
     */
    private var repeating = false
    /**
     * True once at least one auto-repeat delete has fired. releasePressed then skips the final
     * onKey, so a held delete does not remove one extra character on release.
     */
    private var deleteRepeated = false
    private var preview: PopupWindow? = null
    /**
     * Posted 65 ms after a finger lifts. ACTION_DOWN removes it, so a quick next tap can reuse the
     * open popup.
     */
    private val hidePreview = Runnable { dismissPreview() }

    private var spaceDragging = false
    /**
     * Only a gesture whose first pressed key is space may turn into a cursor drag.
     */
    private var touchStartedOnSpace = false
    /**
     * X position at which the last whole drag step was counted; steps are measured from here.
     */
    private var dragAnchor = 0f
    // 横向拖动光标每前进/后退一步的水平距离；约 18dp
    private val dragThreshold = 18f * resources.displayMetrics.density

    /**
     * First runs 400 ms after startRepeat, then reschedules itself every 55 ms while repeating
     * stays true. Holding delete for one second fires at 400, 455, … 950 ms, which is 11
     * onDeleteRepeat calls.
     */
    private val deleteRepeat = object : Runnable {
        override fun run() {
            if (!repeating) return
            deleteRepeated = true
            listener?.onDeleteRepeat()
            main.postDelayed(this, 55L)
        }
    }

    private val nodeProvider = object : AccessibilityNodeProvider() {
        // Returns null until the view has a size. It builds the rects lazily if drawing has not
        // done so yet. The host node lists one child per rect index, and those indices are the ids
        // passed back into this method.
        override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfo? {
            if (width <= 0 || height <= 0) return null
            if (rects.isEmpty()) rebuild(width.toFloat(), height.toFloat())
            if (virtualViewId == AccessibilityNodeProvider.HOST_VIEW_ID) {
                val root = AccessibilityNodeInfo.obtain(this@KeyboardView)
                onInitializeAccessibilityNodeInfo(root)
                root.className = "app.tada.ime.KeyboardView"
                for (i in rects.indices) root.addChild(this@KeyboardView, i)
                return root
            }
            // Ids outside the current rect list, for example after a rebuild shrank it, yield no
            // node.
            val keyRect = rects.getOrNull(virtualViewId) ?: return null
            return AccessibilityNodeInfo.obtain().apply {
                setSource(this@KeyboardView, virtualViewId)
                setParent(this@KeyboardView)
                className = "android.widget.Button"
                packageName = context.packageName
                isAccessibilityFocused = accessibilityFocused == virtualViewId
                isEnabled = this@KeyboardView.isEnabled
                isFocusable = true
                isClickable = true
                isVisibleToUser = true
                val text = accessibleLabel(keyRect.def)
                setText(text)
                contentDescription = text
                // Float key edges are truncated to whole pixels. Screen bounds add the view's
                // on-screen origin to the same edges.
                setBoundsInParent(Rect(keyRect.left.toInt(), keyRect.top.toInt(), keyRect.right.toInt(), keyRect.bottom.toInt()))
                val location = IntArray(2)
                getLocationOnScreen(location)
                setBoundsInScreen(Rect(
                    location[0] + keyRect.left.toInt(),
                    location[1] + keyRect.top.toInt(),
                    location[0] + keyRect.right.toInt(),
                    location[1] + keyRect.bottom.toInt()
                ))
                addAction(AccessibilityNodeInfo.ACTION_CLICK)
                addAction(AccessibilityNodeInfo.ACTION_FOCUS)
                // Offers either the focus or the clear-focus action depending on whether this key
                // currently holds accessibility focus.
                addAction(if (accessibilityFocused == virtualViewId)
                    AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS
                else AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)
            }
        }

        // A click here calls onPress then onKey directly, bypassing the touch path. It therefore
        // never shows a preview, starts delete repeat or starts a space drag.
        override fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
            if (!isEnabled) return false
            val keyRect = rects.getOrNull(virtualViewId) ?: return false
            return when (action) {
                AccessibilityNodeInfo.ACTION_CLICK -> {
                    listener?.onPress(keyRect.def)
                    listener?.onKey(keyRect.def)
                    keyAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED, virtualViewId)
                    true
                }
                AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
                AccessibilityNodeInfo.ACTION_FOCUS -> {
                    // Moving focus to another key first announces that the previous key lost
                    // focus, so only one key ever reports being focused.
                    if (accessibilityFocused >= 0 && accessibilityFocused != virtualViewId) {
                        keyAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED, accessibilityFocused)
                    }
                    accessibilityFocused = virtualViewId
                    keyAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED, virtualViewId)
                    true
                }
                AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS -> {
                    accessibilityFocused = -1
                    keyAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED, virtualViewId)
                    true
                }
                else -> false
            }
        }

        // Case-insensitive substring match over every key's spoken label. Locale.ROOT keeps
        // lowercasing independent of the device locale. The virtualViewId argument is not used, so
        // all keys are searched.
        override fun findAccessibilityNodeInfosByText(text: String, virtualViewId: Int): MutableList<AccessibilityNodeInfo> {
            val query = text.lowercase(Locale.ROOT)
            return rects.mapIndexedNotNull { index, rect ->
                val label = accessibleLabel(rect.def).lowercase(Locale.ROOT)
                if (label.contains(query)) createAccessibilityNodeInfo(index) else null
            }.toMutableList()
        }

        override fun findFocus(focus: Int): AccessibilityNodeInfo? =
            if (focus == AccessibilityNodeInfo.FOCUS_ACCESSIBILITY && accessibilityFocused >= 0)
                createAccessibilityNodeInfo(accessibilityFocused) else null
    }

    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider = nodeProvider

    /**
     * Does nothing when accessibility is off. Otherwise it sends a Button event for the virtual
     * key through the parent, carrying the key's spoken label as text.
     */
    private fun keyAccessibilityEvent(type: Int, id: Int) {
        val manager = context.getSystemService(AccessibilityManager::class.java)
        if (!manager.isEnabled) return
        AccessibilityEvent.obtain(type).also { event ->
            event.packageName = context.packageName
            event.className = "android.widget.Button"
            event.setSource(this, id)
            rects.getOrNull(id)?.let { event.text.add(accessibleLabel(it.def)) }
            parent?.requestSendAccessibilityEvent(this, event)
        }
    }

    /**
     * Under touch exploration, hover positions are mapped to key indices. Exit and enter events
     * are sent only when the index changes. The hover is consumed only while over a key. Without
     * touch exploration the default handling runs.
     */
    override fun dispatchHoverEvent(event: MotionEvent): Boolean {
        val manager = context.getSystemService(AccessibilityManager::class.java)
        if (manager.isEnabled && manager.isTouchExplorationEnabled) {
            val index = when (event.actionMasked) {
                MotionEvent.ACTION_HOVER_EXIT -> -1
                else -> KeyboardLayouts.hit(rects, event.x, event.y)?.let { rects.indexOf(it) } ?: -1
            }
            if (index != accessibilityHovered) {
                if (accessibilityHovered >= 0) keyAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_EXIT, accessibilityHovered)
                if (index >= 0) keyAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER, index)
                accessibilityHovered = index
            }
            return index >= 0
        }
        return super.dispatchHoverEvent(event)
    }

    /**
     * Icon-like keys get fixed spoken names. Enter follows enterLabel, and emoji keys speak their
     * output, falling back to a generic name when output is empty. All other keys speak their
     * visible label.
     */
    private fun accessibleLabel(def: KeyDef): String = when (def.kind) {
        KeyKind.SHIFT -> "换档"
        KeyKind.DELETE -> "删除"
        KeyKind.SPACE -> "空格"
        KeyKind.ENTER -> enterLabel ?: "回车"
        KeyKind.SYMBOLS -> "符号键盘"
        KeyKind.LETTERS -> "字母键盘"
        KeyKind.EMOJI -> def.output.ifEmpty { "表情" }
        KeyKind.OPTIONS -> "更多设置"
        KeyKind.MODE -> "切换方案"
        else -> def.label
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = "app.tada.ime.KeyboardView"
        info.contentDescription = "TADA 键盘"
    }

    /**
     * Width is taken as given; height comes from the row count. At density 2, 100 percent and 4
     * rows: rowHeight is 96, gap is 4, and desired is 4×96 + 3×4 = 396 px. resolveSize still
     * respects the parent's constraint.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val rows = KeyboardLayouts.rows(page, shift, english).size.coerceAtLeast(1)
        val rowHeight = 48f * density * (heightPercent / 100f)
        val gap = density * 2f
        val desired = (rows * rowHeight + gap * (rows - 1)).toInt()
        setMeasuredDimension(width, resolveSize(desired, heightMeasureSpec))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuild(w.toFloat(), h.toFloat())
    }

    /**
     * Accessibility focus and hover are reset because the same index may name a different key
     * after the rects are replaced.
     */
    private fun rebuild(width: Float, height: Float) {
        accessibilityFocused = -1
        accessibilityHovered = -1
        val handWidth = if (oneHand == "left" || oneHand == "right") width * 0.8f else width
        val offset = if (oneHand == "right") width - handWidth else 0f
        rects = KeyboardLayouts.layout(page, shift, english, handWidth, height, 2f * density)
            .map { it.copy(left = it.left + offset, right = it.right + offset) }
    }

    /**
     * Before the first layout there is nothing to size against. onSizeChanged builds the rects
     * once a size exists.
     */
    private fun rebuildIfMeasured() {
        if (width > 0 && height > 0) rebuild(width.toFloat(), height.toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (rects.isEmpty()) rebuild(width.toFloat(), height.toFloat())
        // A disabled keyboard is drawn at alpha 110 instead of fully opaque. Setting a paint's
        // color also sets its alpha, so the alpha goes into every color drawn below.
        val alpha = if (isEnabled) 255 else 110
        fun faded(id: Int) = (context.getColor(id) and 0xFFFFFF) or (alpha shl 24)
        val keyColor = faded(R.color.tada_key)
        val specialColor = faded(R.color.tada_key_special)
        val pressedColor = faded(R.color.tada_key_pressed)
        val inkColor = faded(R.color.tada_ink)
        val selectedColor = faded(R.color.tada_selection)
        val radius = 7f * density
        for ((index, key) in rects.withIndex()) {
            // Every key that is not a letter, digit, punctuation or emoji key is drawn in the
            // special color.
            val special = key.def.kind != KeyKind.LETTER && key.def.kind != KeyKind.DIGIT &&
                key.def.kind != KeyKind.PUNCT && key.def.kind != KeyKind.EMOJI
            paint.color = when {
                index == pressedIndex -> pressedColor
                special -> specialColor
                else -> keyColor
            }
            rect.set(key.left, key.top, key.right, key.bottom)
            rect.inset(2f * density, 3f * density)
            // Unpressed keys get an outline-colored copy drawn one dp lower first, which leaves a
            // bottom edge visible. The fill color is then restored. Pressed keys skip this and
            // look flat.
            if (index != pressedIndex) {
                paint.color = faded(R.color.tada_outline)
                canvas.drawRoundRect(
                    rect.left, rect.top + density, rect.right, rect.bottom + density, radius, radius, paint
                )
                paint.color = if (special) specialColor else keyColor
            }
            canvas.drawRoundRect(rect, radius, radius, paint)
            // While shift is on, the shift key is painted over in the selection color, and its
            // text switches to the on-selection color below.
            if (key.def.kind == KeyKind.SHIFT && shift) {
                paint.color = selectedColor
                canvas.drawRoundRect(rect.left, rect.top, rect.right, rect.bottom, radius, radius, paint)
            }
            val label = if (key.def.kind == KeyKind.ENTER && !enterLabel.isNullOrEmpty()) {
                enterLabel!!
            } else key.def.label
            // Keys without a label keep their background but draw no text.
            if (label.isEmpty()) continue
            textPaint.color = if (key.def.kind == KeyKind.SHIFT && shift) {
                faded(R.color.tada_on_selection)
            } else {
                inkColor
            }
            // Text size uses scaledDensity, so it follows the user's font scale: 18 for normal
            // keys and 22 for emoji keys.
            textPaint.textSize = (if (key.def.kind == KeyKind.EMOJI) 22f else 18f) * resources.displayMetrics.scaledDensity
            // An emoji key whose label is one code point and whose first char code is above 0x2000
            // gets a larger 24 size.
            if (key.def.kind == KeyKind.EMOJI && label.codePointCount(0, label.length) == 1 && label[0].code > 0x2000) {
                textPaint.textSize = 24f * resources.displayMetrics.scaledDensity
            }
            // Labels wider than the key minus 6 dp are scaled down in proportion. With maxWidth
            // 100 and a measured width of 125, the size is multiplied by 0.8.
            val maxWidth = (key.right - key.left - 6f * density).coerceAtLeast(1f)
            val measured = textPaint.measureText(label)
            if (measured > maxWidth) textPaint.textSize *= maxWidth / measured
            // Subtracting half of ascent plus descent from the vertical center places the baseline
            // so the glyphs sit centered in the key.
            val y = (key.top + key.bottom) / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(label, (key.left + key.right) / 2f, y, textPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            // Returns false when the touch lands between keys, so no further events of that
            // gesture are handled here. Removing hidePreview keeps a still-open preview from the
            // previous tap available for reuse.
            MotionEvent.ACTION_DOWN -> {
                activePointerId = event.getPointerId(0)
                deleteRepeated = false
                main.removeCallbacks(hidePreview)
                dragAnchor = event.x
                spaceDragging = false
                updatePressed(event.x, event.y)
                touchStartedOnSpace = rects.getOrNull(pressedIndex)?.def?.kind == KeyKind.SPACE
                rects.getOrNull(pressedIndex)?.let { listener?.onPress(it.def) }
                return pressedIndex >= 0
            }
            // A second finger commits the first finger's key through releasePressed and its onKey.
            // Tracking then moves to the new pointer, which allows fast overlapping typing.
            MotionEvent.ACTION_POINTER_DOWN -> {
                releasePressed()
                val index = event.actionIndex
                activePointerId = event.getPointerId(index)
                dragAnchor = event.getX(index)
                spaceDragging = false
                updatePressed(event.getX(index), event.getY(index))
                touchStartedOnSpace = rects.getOrNull(pressedIndex)?.def?.kind == KeyKind.SPACE
                rects.getOrNull(pressedIndex)?.let { listener?.onPress(it.def) }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // The active pointer may have been lifted or reassigned; such moves are ignored.
                val index = event.findPointerIndex(activePointerId)
                if (index < 0) return true
                val x = event.getX(index)
                val y = event.getY(index)
                val pressed = rects.getOrNull(pressedIndex)
                // Steps truncate toward zero. With dragThreshold at 36 px (density 2), moving 80
                // px right gives 2 steps and moving 40 px left gives -1.
                val steps = ((x - dragAnchor) / dragThreshold).toInt()
                // Drag mode begins only when the touch started on space, is still on space, and
                // has moved at least one whole step. Once spaceDragging is set, every later move
                // skips key tracking.
                if (!spaceDragging && (!touchStartedOnSpace ||
                        pressed?.def?.kind != KeyKind.SPACE || steps == 0)) {
                    // The pressed key keeps its press while the finger stays within 3 dp of its
                    // edges and inside the view. This avoids flicker between neighbors on small
                    // jitter.
                    val hitSlop = 3f * density
                    val pressedHit = pressed != null && x >= 0f && x < width && y >= 0f && y < height &&
                        x > pressed.left - hitSlop && x < pressed.right + hitSlop &&
                        y > pressed.top - hitSlop && y < pressed.bottom + hitSlop
                    if (pressedHit) return true
                    updatePressed(x, y)
                    return true
                }
                spaceDragging = true
                dismissPreview()
                stopRepeat()
                if (steps != 0) {
                    // The anchor advances only by whole steps, so the remainder carries over.
                    // After 80 px with a 36 px threshold, the anchor moves 72 px and 8 px remain
                    // toward the next step.
                    dragAnchor += steps * dragThreshold
                    listener?.onSpaceDrag(steps)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // Lifting a finger that is not the active pointer changes nothing. This matters
                // for the finger already committed by ACTION_POINTER_DOWN.
                if (event.getPointerId(event.actionIndex) != activePointerId) return true
                activePointerId = MotionEvent.INVALID_POINTER_ID
                main.postDelayed(hidePreview, 65)
                releasePressed()
                return true
            }
            // Cancel clears the press without committing a key; releasePressed, and thus onKey, is
            // never reached.
            MotionEvent.ACTION_CANCEL -> {
                stopRepeat()
                activePointerId = MotionEvent.INVALID_POINTER_ID
                deleteRepeated = false
                pressedIndex = -1
                dismissPreview()
                invalidate()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * The key is committed unless the gesture became a space drag or the delete key already
     * auto-repeated. All press state is cleared before the listener runs.
     */
    private fun releasePressed() {
        val released = rects.getOrNull(pressedIndex)
        val suppress = spaceDragging || (released?.def?.kind == KeyKind.DELETE && deleteRepeated)
        stopRepeat(); pressedIndex = -1; deleteRepeated = false
        spaceDragging = false
        invalidate()
        if (!suppress && released != null) listener?.onKey(released.def)
    }

    /**
     * Acts only when the finger enters a different key or leaves all keys. Entering delete starts
     * auto-repeat; entering any other key or a gap stops it.
     */
    private fun updatePressed(x: Float, y: Float) {
        val index = KeyboardLayouts.hit(rects, x, y)?.let { rects.indexOf(it) } ?: -1
        if (index == pressedIndex) return
        pressedIndex = index
        if (index >= 0) {
            showPreview(rects[index])
        } else {
            dismissPreview()
        }
        if (rects.getOrNull(index)?.def?.kind == KeyKind.DELETE) startRepeat() else stopRepeat()
        invalidate()
    }

    /**
     * Repeated calls while already repeating do not stack extra callbacks or restart the 400 ms
     * delay.
     */
    private fun startRepeat() {
        if (repeating) return
        repeating = true; deleteRepeated = false
        main.postDelayed(deleteRepeat, 400)
    }

    private fun stopRepeat() {
        repeating = false
        main.removeCallbacks(deleteRepeat)
    }

    override fun onDetachedFromWindow() {
        cancelPendingTouch()
        super.onDetachedFromWindow()
    }

    /** 清除按下、重复删除、拖动和预览等瞬时触摸状态。 */
    fun cancelPendingTouch() {
        stopRepeat()
        activePointerId = MotionEvent.INVALID_POINTER_ID
        pressedIndex = -1
        deleteRepeated = false
        spaceDragging = false
        dismissPreview()
        invalidate()
    }

    /**
     * Also removes a pending delayed hide, so the next popup is not closed by a stale runnable.
     */
    private fun dismissPreview() { main.removeCallbacks(hidePreview); preview?.dismiss(); preview = null }

    /**
     * Only letter, digit and punctuation keys get a popup. x centers it over the key, clamped to
     * the view: for a key spanning 100–160 px and a 108 px popup, x = 76. y is relative to the
     * view's bottom edge, because the popup is anchored as a drop-down. The result places the
     * popup above the key top, overlapping it by 8 dp.
     */
    private fun showPreview(key: KeyRect) {
        if (!previewEnabled ||
            key.def.kind !in listOf(KeyKind.LETTER, KeyKind.DIGIT, KeyKind.PUNCT))
        {
            dismissPreview()
            return
        }
        // 未 attach 时没有可用的窗口 token，直接省略预览。
        if (!isAttachedToWindow) return
        val width = (54f * density).toInt()
        val height = (64f * density).toInt()
        val x = ((key.left + key.right) / 2f - width / 2).toInt()
            .coerceIn(0, (this.width - width).coerceAtLeast(0))
        val y = (key.top - this.height - height + 8f * density).toInt()
        // An open popup is reused by swapping its text and moving it, instead of creating a new
        // window per key.
        preview?.let {
            (it.contentView as TextView).text = key.def.label
            it.update(this, x, y, width, height)
            return
        }
        val view = TextView(context).apply {
            text = key.def.label; textSize = 30f; gravity = Gravity.CENTER
            setTextColor(context.getColor(R.color.tada_ink))
            background = GradientDrawable().apply {
                setColor(context.getColor(R.color.tada_key_pressed)); cornerRadius = 12f * density
                setStroke(density.toInt().coerceAtLeast(1), context.getColor(R.color.tada_outline))
            }
            // 预览浮窗不参与无障碍；键位通过虚拟树暴露。
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            isSoundEffectsEnabled = false
        }
        // The popup takes no focus or touches and asks not to interact with the input method
        // window. It opens without animation, so it tracks fast typing.
        val window = PopupWindow(view, width, height, false).apply {
            isTouchable = false; isOutsideTouchable = false; elevation = 2f * density
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            animationStyle = 0
        }
        // 窗口 token 失效时静默省略预览。
        try {
            window.showAsDropDown(this, x, y, Gravity.LEFT)
            preview = window
        } catch (e: WindowManager.BadTokenException) {
            window.dismiss()
        }
    }

    /** 返回当前布局的按键矩形；尚未布局时按当前宽高重建。 */
    fun currentRects(): List<KeyRect> {
        // Rebuilds only once a width exists. Before layout the list stays empty.
        if (rects.isEmpty() && width > 0) rebuild(width.toFloat(), height.toFloat())
        return rects
    }

    companion object {
        /** 返回普通按键的底色。 */
        fun keyColorOf(context: Context) = context.getColor(R.color.tada_key)
    }
}
