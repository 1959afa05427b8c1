/*
 * Keyboard screens; KeyboardLayouts.rows picks one row builder for each value.
 */
package app.tada.ime

enum class KeyboardPage {
    LETTERS,
    T9,
    SYMBOLS,
    SYMBOLS_MORE,
    EMOJI
}
