/*
 * Shows input candidates in a horizontal strip that can expand into a grid with page buttons.
 * Callers push state through showCandidates, setStatus and clear. Each change of the candidates,
 * hasMore or expanded fields rebuilds every child view in render. Taps go back out through
 * onCandidate with the candidate's index, or through onPreviousPage and onNextPage. The expand
 * toggle and any candidate tap change expanded and re-render on their own.
 */
package app.tada.ime

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.min

/**
 * 候选条：横向候选滚动，可展开为网格，并提供翻页按钮。
 *
 * 屏幕方向只决定网格的列数和可见行数。
 */
class CandidateBarView(context: Context) : LinearLayout(context) {

    private val statusLabel = TextView(context).apply {
        textSize = 12f
        setPadding(12.dp, 0, 12.dp, 0)
        gravity = Gravity.CENTER_VERTICAL
        setTextColor(context.getColor(R.color.tada_ink_secondary))
        visibility = View.GONE
    }

    private val strip = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
    }
    private val scroller = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        addView(strip)
    }

    private val grid = LinearLayout(context).apply { orientation = VERTICAL }
    private val gridScroll = ScrollView(context).apply {
        addView(grid)
        visibility = View.GONE
    }

    /**
     * The paging buttons only call the callbacks; render shows them only while the bar is
     * expanded.
     */
    private val previousButton = action("‹", R.string.candidate_previous) { onPreviousPage?.invoke() }
    private val nextButton = action("›", R.string.candidate_next) { onNextPage?.invoke() }
    /**
     * Toggling expanded calls no callback; the bar just redraws itself in the other mode.
     */
    private val expandButton = action("⌄", R.string.candidate_more) {
        expanded = !expanded
        render()
    }

    private var candidates: List<Candidate> = emptyList()
    private var hasMore = false
    private var expanded = false

    /**
     * Receives an index into the current candidates list; it is invoked after the bar has
     * collapsed and redrawn.
     */
    var onCandidate: ((Int) -> Unit)? = null
    var onPreviousPage: (() -> Unit)? = null
    var onNextPage: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(context.getColor(R.color.tada_bar_bg))
        addView(statusLabel, LayoutParams(LayoutParams.MATCH_PARENT, 24.dp))

        addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(4.dp, 0, 2.dp, 0)
                addView(scroller, LayoutParams(0, 48.dp, 1f))
                addView(previousButton, LayoutParams(48.dp, 48.dp))
                addView(nextButton, LayoutParams(48.dp, 48.dp))
                addView(expandButton, LayoutParams(48.dp, 48.dp))
            },
            LayoutParams(LayoutParams.MATCH_PARENT, 48.dp),
        )
        addView(gridScroll, LayoutParams(LayoutParams.MATCH_PARENT, 96.dp))
        // Candidates start empty, so the first render shows the placeholder prompt and hides the
        // expand button.
        render()
    }

    fun setStatus(text: String) {
        statusLabel.text = text
        // GONE also frees the label's 24dp row, so an empty status takes no height.
        statusLabel.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    fun showCandidates(items: List<Candidate>, hasMore: Boolean) {
        // Compares the new list with == and skips the rebuild when nothing changed, which keeps
        // the existing views and scroll positions.
        if (items == candidates && hasMore == this.hasMore) return
        candidates = items
        this.hasMore = hasMore
        // An empty list hides the expand button, so the grid is collapsed here or it could not be
        // closed.
        if (items.isEmpty()) expanded = false
        render()
    }

    private fun render() {
        strip.removeAllViews()
        grid.removeAllViews()
        // Every rebuild scrolls the strip and grid back to the start.
        scroller.scrollTo(0, 0)
        gridScroll.scrollTo(0, 0)

        previousButton.visibility = if (expanded) View.VISIBLE else View.GONE
        nextButton.visibility = previousButton.visibility
        // Only next depends on hasMore; it stays visible but dimmed and disabled on the last page.
        nextButton.isEnabled = hasMore
        nextButton.alpha = if (hasMore) 1f else 0.45f
        expandButton.visibility = if (candidates.isEmpty()) View.GONE else View.VISIBLE
        expandButton.text = if (expanded) "⌃" else "⌄"
        expandButton.contentDescription = context.getString(
            if (expanded) R.string.candidate_less else R.string.candidate_more,
        )
        gridScroll.visibility = if (expanded) View.VISIBLE else View.GONE

        // With no candidates, only the prompt is added and the grid is skipped.
        if (candidates.isEmpty()) {
            strip.addView(
                TextView(context).apply {
                    text = "输入拼音"
                    textSize = 14f
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(10.dp, 0, 10.dp, 0)
                    setTextColor(context.getColor(R.color.tada_ink_secondary))
                },
                LayoutParams(LayoutParams.WRAP_CONTENT, 48.dp),
            )
            return
        }

        // When collapsed, every candidate goes into the strip in list order.
        if (!expanded) {
            candidates.indices.forEach { index ->
                strip.addView(candidateLabel(index), LayoutParams(LayoutParams.WRAP_CONTENT, 48.dp))
            }
            return
        }

        // When expanded, the strip keeps only candidate 0 and the grid starts at index 1.
        strip.addView(candidateLabel(0), LayoutParams(LayoutParams.WRAP_CONTENT, 48.dp))

        val landscape = resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        val columns = if (landscape) 4 else 3
        val remaining = candidates.size - 1
        // Ceiling division. For 8 candidates in portrait: remaining 7, columns 3, rows (7+2)/3 =
        // 3, and the height is 48dp × min(3, 2) = 96dp, so the third row scrolls.
        val rows = (remaining + columns - 1) / columns
        val visibleRows = if (landscape) 1 else 2
        gridScroll.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            48.dp * min(rows, visibleRows),
        )
        repeat(rows) { row ->
            val line = LinearLayout(context)
            repeat(columns) { column ->
                val index = 1 + row * columns + column
                // Index = 1 + row×columns + column, so in the example row 2 holds 7, 8 and 9.
                // Indices 8 and 9 are past the end and become empty views that keep the columns
                // equal in width.
                val cell = if (index < candidates.size) candidateLabel(index) else View(context)
                line.addView(cell, LayoutParams(0, 48.dp, 1f))
            }
            grid.addView(line, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48.dp))
        }
    }

    private fun candidateLabel(index: Int): TextView {
        // Candidate 0 is always drawn as the highlighted choice.
        val selected = index == 0
        return TextView(context).apply {
            text = candidates[index].text
            textSize = 18f
            gravity = Gravity.CENTER
            setSingleLine()
            // While expanded, cells get a fixed share of the row, so long text is cut with an
            // ellipsis.
            if (expanded) ellipsize = TextUtils.TruncateAt.END
            setPadding(10.dp, 0, 10.dp, 0)
            minWidth = 48.dp
            isSelected = selected
            setTextColor(context.getColor(if (selected) R.color.tada_on_selection else R.color.tada_ink))
            val fill = GradientDrawable().apply {
                cornerRadius = 9.dp.toFloat()
                // Colour 0 is fully transparent, so unselected candidates show only the ripple.
                setColor(if (selected) context.getColor(R.color.tada_selection) else 0)
            }
            // The inset of 2dp at the sides and 6dp at top and bottom sets the pill inside its
            // 48dp row.
            background = InsetDrawable(
                RippleDrawable(
                    ColorStateList.valueOf(context.getColor(R.color.tada_key_pressed)),
                    fill,
                    null,
                ),
                2.dp,
                6.dp,
                2.dp,
                6.dp,
            )
            contentDescription = text
            Quiet.applyAll(this)
            // The bar collapses before the callback runs. The index was captured when the label
            // was built, so it refers to the list shown at that time.
            setOnClickListener {
                expanded = false
                render()
                onCandidate?.invoke(index)
            }
        }
    }

    fun clear() {
        // Reset first: if the list is already empty and hasMore is false, showCandidates returns
        // early and would not redraw.
        expanded = false
        showCandidates(emptyList(), false)
        setStatus("")
    }

    private fun action(symbol: String, description: Int, click: () -> Unit) =
        Button(context).apply {
            text = symbol
            contentDescription = context.getString(description)
            // Both TextView and View minimums are cleared so the 48dp layout params alone decide
            // the button size.
            minWidth = 0
            minimumWidth = 0
            minHeight = 0
            minimumHeight = 0
            setPadding(0, 0, 0, 0)
            textSize = 22f
            setTextColor(context.getColor(R.color.tada_ink_secondary))
            background = RippleDrawable(
                ColorStateList.valueOf(context.getColor(R.color.tada_key_pressed)),
                null,
                null,
            )
            Quiet.applyAll(this)
            setOnClickListener { click() }
        }

    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel. At density 2.625, 9dp is
     * 23.625 + 0.5, which gives 24.
     */
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density + 0.5f).toInt()
}
