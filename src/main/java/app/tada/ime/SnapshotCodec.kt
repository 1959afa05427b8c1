package app.tada.ime

/**
 * Snapshot framing. A file is exactly `<HEADER> <VERSION>\n<opaqueJson>`.
 * The codec splits off the header line and keeps the JSON tail unchanged;
 * inside the JSON only the native version and the entries array are checked.
 */
object SnapshotCodec {
    const val VERSION = 2
    private const val HEADER = "TADA-IME-MEMORY"

    sealed class DecodeResult {
        data class Success(val snapshot: MemorySnapshot) : DecodeResult()
        data class Failure(val code: String) : DecodeResult()
    }

    /** Decode a framed file and validate the engine-native version. */
    fun decode(raw: String): DecodeResult {
        if (raw.isEmpty()) return DecodeResult.Failure("empty_file")
        if (raw.length > MemoryLimits.MAX_SNAPSHOT_CHARS) return DecodeResult.Failure("too_large")

        val newline = raw.indexOf('\n')
        // Fails both when there is no newline and when the header line is empty.
        if (newline <= 0) return DecodeResult.Failure("missing_header")
        val header = raw.substring(0, newline)
        // Trimming drops a trailing carriage return. A doubled space yields more than two parts
        // and fails.
        val parts = header.trim().split(' ')
        if (parts.size != 2 || parts[0] != HEADER) {
            return DecodeResult.Failure("missing_header")
        }
        val formatVersion = parts[1].toIntOrNull() ?: return DecodeResult.Failure("bad_version")
        // Every version below 2 is reported as v1.
        if (formatVersion < VERSION) {
            return DecodeResult.Failure("unsupported_version_v1")
        }
        if (formatVersion > VERSION) {
            return DecodeResult.Failure("unsupported_version_future")
        }
        val payload = raw.substring(newline + 1)
        if (payload.isEmpty()) return DecodeResult.Failure("empty_payload")

        val json = Json.parse(payload) ?: return DecodeResult.Failure("bad_memory_json")
        val obj = json.asObj()
        val nativeVersion = obj["version"].asInt() ?: return DecodeResult.Failure("bad_native_version")
        // The inner engine version must be exactly 1, whatever the outer VERSION is.
        if (nativeVersion != 1) return DecodeResult.Failure("bad_native_version")
        val entries = obj["entries"]
        // An empty entries array is accepted.
        if (entries !is JsonValue.Arr) {
            return DecodeResult.Failure("missing_entries")
        }
        // The payload is kept verbatim; the entries are only a projection of it.
        return DecodeResult.Success(
            MemorySnapshot(
                entries = projectEntries(payload),
                opaqueJson = payload,
            ),
        )
    }

    /** Encode an opaque JSON snapshot under the outer header. */
    fun encode(snapshot: MemorySnapshot): String {
        // An empty snapshot encodes to "", which decode rejects as empty_file.
        if (snapshot.opaqueJson.isEmpty()) return ""
        return "$HEADER $VERSION\n${snapshot.opaqueJson}"
    }

    /**
     * Best-effort projection of the engine entries into a Kotlin list.
     * Returns an empty list when the JSON does not parse.
     */
    fun projectEntries(opaqueJson: String): List<MemoryEntry> {
        val value = Json.parse(opaqueJson) ?: return emptyList()
        val obj = value.asObj()
        val rawEntries = obj["entries"].asArr()
        // The index is the position in the raw array, so dropped items still use up an order
        // value.
        return rawEntries.mapIndexedNotNull { index, item ->
            val entry = item.asObj()
            val text = entry["text"].asString() ?: return@mapIndexedNotNull null
            MemoryEntry(
                scope = entry["scope"].asString() ?: "default",
                code = entry["code"].asString() ?: "",
                text = text,
                count = entry["uses"].asInt() ?: entry["count"].asInt() ?: 1,
                pinned = entry["pinned"].asBool() ?: false,
                updatedAt = 0L,
                mode = entry["mode"].asString() ?: "",
                order = entry["order"].asInt() ?: index,
            )
        }
    }
}
