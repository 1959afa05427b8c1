package app.tada.ime

/**
 * Text-edit rules for deleting and moving over Unicode text.
 *
 * Deletion keeps emoji modifiers (variation selector 16, skin tones),
 * zero-width-joiner sequences and regional-indicator pairs together with
 * the code point they belong to.
 */
object TextEditPolicy {
    /** Number of UTF-16 units to delete before [cursor]; walks back at most 12 code points. */
    fun deleteUnits(text: CharSequence, cursor: Int): Int {
        // A cursor out of range deletes nothing.
        if (cursor <= 0 || cursor > text.length) {
            return 0
        }
        var start = cursor
        var consumed = 0
        var previousJoins = false
        var previousWasRegionalIndicator = false
        // The cap means a joined sequence longer than 12 code points is only partly deleted.
        while (start > 0 && consumed < 12) {
            val previous = previousCodePointStart(text, start)
            val codePoint = codePointAt(text, previous)
            val isModifier = isModifier(codePoint)
            val isZeroWidthJoiner = codePoint == ZERO_WIDTH_JOINER.code
            val isRegionalIndicator = isRegionalIndicator(codePoint)
            val continuesRegionalPair = isRegionalIndicator && previousWasRegionalIndicator
            // The first code point is always taken. Each later one is taken only if it is a
            // modifier or joiner, it is the base of one already taken, or it completes a regional
            // pair.
            if (consumed != 0 &&
                !previousJoins &&
                !isModifier &&
                !isZeroWidthJoiner &&
                !continuesRegionalPair
            ) {
                break
            }
            start = previous
            consumed += 1
            previousJoins = isModifier || isZeroWidthJoiner
            // Resets after a pair, so with two flags (four indicators) only the last flag goes: 4
            // UTF-16 units.
            previousWasRegionalIndicator = isRegionalIndicator && !continuesRegionalPair
        }
        return cursor - start
    }

    private fun previousCodePointStart(text: CharSequence, index: Int): Int {
        if (index <= 0) {
            return 0
        }
        val low = text[index - 1]
        // A lone low surrogate counts as one unit.
        if (Character.isLowSurrogate(low) &&
            index >= 2 &&
            Character.isHighSurrogate(text[index - 2])
        ) {
            return index - 2
        }
        return index - 1
    }

    private fun codePointAt(text: CharSequence, index: Int): Int {
        val unit = text[index].code
        // An unpaired high surrogate is returned as its own unit.
        if (!Character.isHighSurrogate(text[index]) || index + 1 >= text.length) {
            return unit
        }
        val low = text[index + 1]
        return if (Character.isLowSurrogate(low)) {
            Character.toCodePoint(text[index], low)
        } else {
            unit
        }
    }

    private fun isModifier(codePoint: Int): Boolean =
        codePoint == VARIATION_SELECTOR_16.code ||
            codePoint in SKIN_TONE_LOW..SKIN_TONE_HIGH

    private fun isRegionalIndicator(codePoint: Int): Boolean =
        codePoint in REGIONAL_LOW..REGIONAL_HIGH

    /**
     * Space moves the cursor only when nothing is composing and the selection
     * is collapsed after the start of the text.
     */
    fun spaceMovesCursor(composing: Boolean, selectionStart: Int, selectionEnd: Int): Boolean =
        !composing && selectionStart == selectionEnd && selectionStart > 0

    private const val ZERO_WIDTH_JOINER = '\u200d'
    private const val VARIATION_SELECTOR_16 = '\uFE0F'
    private const val SKIN_TONE_LOW = 0x1F3FB
    private const val SKIN_TONE_HIGH = 0x1F3FF
    private const val REGIONAL_LOW = 0x1F1E6
    private const val REGIONAL_HIGH = 0x1F1FF
}
