/*
 * Holds one stored phrase with its scope, mode, code and counters.
 */
package app.tada.ime

data class MemoryEntry(
    val scope: String,
    val code: String,
    val text: String,
    val count: Int = 1,
    val pinned: Boolean = false,
    val updatedAt: Long = 0,
    val mode: String = "",
    val order: Int = 0
)
