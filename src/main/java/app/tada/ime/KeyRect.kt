/*
 * Pairs a key definition with the four float edges of its rectangle.
 */
package app.tada.ime

data class KeyRect(val def: KeyDef, val left: Float, val top: Float, val right: Float, val bottom: Float)
