package app.tada.ime

enum class KeyKind { LETTER, DIGIT, PUNCT, EMOJI, SPACE, ENTER, DELETE, SHIFT, SYMBOLS, LETTERS, MODE, OPTIONS }

/** One key: what it shows, what it types (empty for keys that act), and its share of the row. */
data class KeyDef(val label: String, val output: String, val kind: KeyKind, val weight: Float = 1f)
