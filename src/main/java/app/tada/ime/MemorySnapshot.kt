package app.tada.ime

/** The engine's memory as opaque JSON text, with the entries projected from it for display. */
data class MemorySnapshot(val entries: List<MemoryEntry> = emptyList(), val opaqueJson: String = "")
