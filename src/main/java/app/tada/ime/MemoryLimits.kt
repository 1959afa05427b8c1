/*
 * Fixed size caps for entries, scopes, texts, codes and snapshots.
 */
package app.tada.ime

object MemoryLimits {
    const val MAX_ENTRIES_PER_SCOPE = 2000
    const val MAX_SCOPES = 128
    const val MAX_TEXT_CHARS = 64
    const val MAX_CODE_CHARS = 64
    const val MAX_SNAPSHOT_CHARS = 4198400
}
