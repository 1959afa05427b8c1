/*
 * Builds the key rows for each keyboard page and turns them into pixel rectangles for touch
 * handling. rows picks a private builder for the page; layout stacks those rows into equal-height
 * bands and splits each band by key weight; hit maps a touch back to one of the rectangles layout
 * returned, so it needs layout's output for the current size. No state is kept between calls, and
 * every call builds fresh lists.
 */
package app.tada.ime

object KeyboardLayouts {
    /**
     * Shift and english only change the letters page; the other builders take no arguments.
     */
    fun rows(page: KeyboardPage, shift: Boolean, english: Boolean): List<List<KeyDef>> = when (page) {
        KeyboardPage.LETTERS -> letterRows(shift, english)
        KeyboardPage.T9 -> t9Rows()
        KeyboardPage.SYMBOLS -> symbolRows()
        KeyboardPage.SYMBOLS_MORE -> moreSymbolRows()
        KeyboardPage.EMOJI -> emojiRows()
    }

    /**
     * Shift switches each row to upper case, and english only changes the space key's label.
     * Letter keys output their own character, while shift, delete, mode-switch and enter keys
     * output an empty string and are told apart by KeyKind.
     */
    private fun letterRows(shift: Boolean, english: Boolean): List<List<KeyDef>> {
        val top = if (shift) "QWERTYUIOP" else "qwertyuiop"
        val middle = if (shift) "ASDFGHJKL" else "asdfghjkl"
        val bottom = if (shift) "ZXCVBNM" else "zxcvbnm"
        fun key(ch: Char) = KeyDef(ch.toString(), ch.toString(), KeyKind.LETTER)
        return listOf(
            top.map(::key),
            middle.map(::key),
            listOf(KeyDef("⇧", "", KeyKind.SHIFT, 1.4f)) +
                bottom.map(::key) +
                listOf(KeyDef("⌫", "", KeyKind.DELETE, 1.4f)),
            listOf(
                KeyDef("?123", "", KeyKind.SYMBOLS, 1.6f),
                KeyDef(",", ",", KeyKind.PUNCT),
                KeyDef(";", ";", KeyKind.PUNCT),
                KeyDef(if (english) "space" else "空格", " ", KeyKind.SPACE, 3.6f),
                KeyDef(".", ".", KeyKind.PUNCT),
                KeyDef("↵", "", KeyKind.ENTER, 1.6f)
            )
        )
    }

    private fun t9Rows() = listOf(
        listOf(KeyDef("1", "1", KeyKind.DIGIT), KeyDef("2", "2", KeyKind.DIGIT), KeyDef("3", "3", KeyKind.DIGIT)),
        listOf(KeyDef("4", "4", KeyKind.DIGIT), KeyDef("5", "5", KeyKind.DIGIT), KeyDef("6", "6", KeyKind.DIGIT)),
        listOf(KeyDef("7", "7", KeyKind.DIGIT), KeyDef("8", "8", KeyKind.DIGIT), KeyDef("9", "9", KeyKind.DIGIT)),
        listOf(KeyDef("?123", "", KeyKind.SYMBOLS, 1.4f), KeyDef("0", "0", KeyKind.DIGIT), KeyDef("⌫", "", KeyKind.DELETE, 1.4f)),
        listOf(KeyDef(",", ",", KeyKind.PUNCT), KeyDef("空格", " ", KeyKind.SPACE, 3.0f), KeyDef(".", ".", KeyKind.PUNCT), KeyDef("↵", "", KeyKind.ENTER, 1.4f))
    )

    private fun symbolRows() = listOf(
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0").map { KeyDef(it, it, KeyKind.DIGIT) },
        listOf("-", "/", ":", ";", "(", ")", "¥", "&", "@", "\"").map { KeyDef(it, it, KeyKind.PUNCT) },
        listOf(KeyDef("更多", "", KeyKind.SYMBOLS, 1.5f)) + listOf(".", ",", "?", "!", "'").map { KeyDef(it, it, KeyKind.PUNCT) } + listOf(KeyDef("⌫", "", KeyKind.DELETE, 1.5f)),
        listOf(KeyDef("ABC", "", KeyKind.LETTERS, 1.6f), KeyDef("☺", "", KeyKind.EMOJI), KeyDef("空格", " ", KeyKind.SPACE, 4.0f), KeyDef("↵", "", KeyKind.ENTER, 1.6f))
    )

    private fun moreSymbolRows() = listOf(
        listOf("~", "|", "•", "√", "π", "÷", "×", "¶", "%", "‰").map { KeyDef(it, it, KeyKind.PUNCT) },
        listOf("°", "¢", "£", "€", "¥", "^", "[", "]", "{", "}").map { KeyDef(it, it, KeyKind.PUNCT) },
        listOf(KeyDef("123", "", KeyKind.SYMBOLS, 1.5f)) + listOf("§", "=", "©", "®", "™", "✓").map { KeyDef(it, it, KeyKind.PUNCT) } + listOf(KeyDef("⌫", "", KeyKind.DELETE, 1.5f)),
        listOf(KeyDef("ABC", "", KeyKind.LETTERS, 1.6f), KeyDef("空格", " ", KeyKind.SPACE, 4.0f), KeyDef("↵", "", KeyKind.ENTER, 1.6f))
    )

    private fun emojiRows(): List<List<KeyDef>> {
        // Fills a 4-by-8 grid by index r * 8 + c, so row 1, column 2 reads entry 10; emojiPageOne
        // must hold at least 32 entries or this throws.
        val cells = (0 until 4).map { r -> (0 until 8).map { c -> emojiPageOne[r * 8 + c].let { KeyDef(it, it, KeyKind.EMOJI) } } }
        return cells + listOf(listOf(KeyDef("ABC", "", KeyKind.LETTERS, 1.6f), KeyDef("空格", " ", KeyKind.SPACE, 3.0f), KeyDef("⌫", "", KeyKind.DELETE, 1.6f), KeyDef("↵", "", KeyKind.ENTER, 1.6f)))
    }

    /**
     * Holds exactly 32 entries, read in order by emojiRows.
     */
    private val emojiPageOne = listOf(
        "\ud83d\ude00", "\ud83d\ude04", "\ud83d\ude01", "\ud83d\ude02", "\ud83d\ude42", "\ud83d\ude09", "\ud83d\ude0d", "\ud83e\udd14",
        "\ud83d\ude0e", "\ud83d\ude22", "\ud83d\ude2d", "\ud83d\ude21", "\ud83d\udc4d", "\ud83d\udc4e", "\ud83d\ude4f", "\ud83d\udc4c",
        "\ud83c\udf89", "\ud83d\udd25", "\ud83d\udca1", "\u2705", "\u274c", "\u2764\ufe0f", "\u2b50", "\ud83c\udf0a",
        "\ud83d\udc33", "\ud83c\udf5a", "\u2615", "\ud83c\udf38", "\ud83c\udf08", "\ud83d\udcce", "\ud83d\udccc", "\ud83d\udd12"
    )

    fun layout(
        page: KeyboardPage,
        shift: Boolean,
        english: Boolean,
        width: Float,
        height: Float,
        gap: Float
    ): List<KeyRect> {
        val rows = rows(page, shift, english)
        if (rows.isEmpty() || width <= 0f || height <= 0f) return emptyList()
        // Rows share the height left after the gaps between them: height 200, gap 4 and 4 rows
        // give (200 - 12) / 4 = 47 per row. The floor of 1 keeps heights positive when the gaps
        // use up the whole height, though the rows then run past it.
        val rowHeight = ((height - gap * (rows.size - 1)) / rows.size).coerceAtLeast(1f)
        return buildList {
            var top = 0f
            rows.forEach { row ->
                val totalWeight = row.sumOf { it.weight.toDouble() }.toFloat().coerceAtLeast(0.0001f)
                // Each key's width is proportional to its weight: width 100, gap 4 and weights 1.5
                // and 0.5 leave 96 to share, giving widths 72 and 24, with the second key starting
                // at 76.
                val effectiveWidth = (width - gap * (row.size - 1)).coerceAtLeast(1f)
                var left = 0f
                row.forEach { key ->
                    val keyWidth = effectiveWidth * (key.weight / totalWeight)
                    add(KeyRect(key, left, top, left + keyWidth, top + rowHeight))
                    left += keyWidth + gap
                }
                top += rowHeight + gap
            }
        }
    }

    fun hit(rects: List<KeyRect>, x: Float, y: Float): KeyRect? {
        // The ranges are inclusive, so on a shared edge the earlier rect in list order wins.
        rects.firstOrNull { x in it.left..it.right && y in it.top..it.bottom }?.let { return it }
        if (rects.isEmpty()) return null
        // A touch outside the bounding box of all keys returns null instead of snapping.
        if (x < rects.minOf { it.left } || x > rects.maxOf { it.right } || y < rects.minOf { it.top } || y > rects.maxOf { it.bottom }) return null
        // Inside the keyboard bounds but in a gap: snap to the nearest key.
        return rects.minBy { rect ->
            val dx = (rect.left - x).coerceAtLeast(0f) + (x - rect.right).coerceAtLeast(0f)
            // dx and dy are the distances to the rect's nearest edge on each axis, or zero within
            // its span; comparing squared distances is enough to pick the nearest.
            val dy = (rect.top - y).coerceAtLeast(0f) + (y - rect.bottom).coerceAtLeast(0f)
            dx * dx + dy * dy
        }
    }
}
