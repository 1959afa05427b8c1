/*
 * Holds one parsed engine reply. Every field except ok has a default, so parseResponse's error
 * paths set only ok and error.
 */
package app.tada.ime

data class EngineResponse(
    val ok: Boolean,
    val preedit: String = "",
    val raw: String = "",
    val candidates: List<Candidate> = emptyList(),
    val commit: String = "",
    val hasMore: Boolean = false,
    val mode: String = "full",
    val privateMode: Boolean = false,
    val learning: Boolean = false,
    val memoryChanged: Boolean = false,
    val memory: String = "",
    val entries: List<MemoryEntry> = emptyList(),
    val error: String = "",
)
