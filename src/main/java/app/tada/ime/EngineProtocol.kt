/*
 * Turns each engine command into a JSON object with an "action" field, and parses the engine's
 * JSON reply into an EngineResponse. The command builders are independent of each other and share
 * only the private simple helper for action-only requests. The map values handed to Json.objectOf
 * are already JSON text: strings go through Json.string, while booleans and the select index are
 * inserted as bare literals. parseResponse returns the memory snapshot as JSON object text when
 * the engine sends an object, and loadMemory inserts its argument unquoted.
 */
package app.tada.ime

/**
 * Builds the request objects sent to the IME engine and parses its
 * responses.
 */
object EngineProtocol {
    fun key(character: String) = Json.objectOf(mapOf(
        "action" to Json.string("key"),
        "key" to Json.string(character),
    ))

    fun backspace() = simple("backspace")
    fun space() = simple("space")

    /**
     * When preserveSpelling is false the flag is left out entirely rather than sent as false, so
     * the engine sees only action and text.
     */
    fun literal(text: String, preserveSpelling: Boolean = false) =
        Json.objectOf(if (preserveSpelling) {
            mapOf(
                "action" to Json.string("literal"),
                "text" to Json.string(text),
                "preserveSpelling" to "true",
            )
        } else {
            mapOf(
                "action" to Json.string("literal"),
                "text" to Json.string(text),
            )
        })

    fun enter() = simple("enter")
    fun clear() = simple("clear")
    fun nextPage() = simple("next_page")
    fun previousPage() = simple("previous_page")
    fun memorySnapshot() = simple("memory_snapshot")
    fun listMemory() = simple("list_memory")

    private fun simple(action: String) =
        Json.objectOf(mapOf("action" to Json.string(action)))

    /**
     * All three selectors and the entry fields travel in one request, and pinned is sent as a bare
     * true or false literal.
     */
    fun manageMemory(operation: String, scope: String, mode: String, code: String, text: String, pinned: Boolean) =
        Json.objectOf(mapOf(
            "action" to Json.string("manage_memory"),
            "operation" to Json.string(operation),
            "scope" to Json.string(scope),
            "mode" to Json.string(mode),
            "code" to Json.string(code),
            "text" to Json.string(text),
            "pinned" to pinned.toString(),
        ))

    fun setLearning(enabled: Boolean) =
        Json.objectOf(mapOf("action" to Json.string("set_learning"), "enabled" to enabled.toString()))

    fun setFuzzy(enabled: Boolean) =
        Json.objectOf(mapOf("action" to Json.string("set_fuzzy"), "enabled" to enabled.toString()))

    /**
     * Negative indexes are clamped, so select(-3) sends "index":0. The index is a bare number, not
     * a quoted string.
     */
    fun select(index: Int) =
        Json.objectOf(mapOf("action" to Json.string("select"), "index" to index.coerceAtLeast(0).toString()))

    fun setMode(mode: EngineMode) =
        Json.objectOf(mapOf("action" to Json.string("set_mode"), "mode" to Json.string(mode.wire)))

    /**
     * The JSON key is "private" while the parameter is privateMode, and parseResponse reads that
     * same key back into EngineResponse.privateMode.
     */
    fun context(scope: String, privateMode: Boolean, learning: Boolean) =
        Json.objectOf(mapOf(
            "action" to Json.string("context"),
            "scope" to Json.string(scope),
            "private" to privateMode.toString(),
            "learning" to learning.toString(),
        ))

    /**
     * snapshotObject is placed as-is without quoting, so it must already be valid JSON text, such
     * as the memory string produced by parseResponse.
     */
    fun loadMemory(snapshotObject: String) =
        Json.objectOf(mapOf("action" to Json.string("load_memory"), "memory" to snapshotObject))

    fun addPhrase(code: String, text: String) =
        Json.objectOf(mapOf("action" to Json.string("add_phrase"), "code" to Json.string(code), "text" to Json.string(text)))

    fun forget(code: String, text: String) =
        Json.objectOf(mapOf("action" to Json.string("forget"), "code" to Json.string(code), "text" to Json.string(text)))

    fun pin(code: String, text: String, pinned: Boolean) =
        Json.objectOf(mapOf("action" to Json.string("pin"), "code" to Json.string(code), "text" to Json.string(text), "pinned" to pinned.toString()))

    /**
     * Text that cannot be parsed, or a root that is not an object, yields ok=false with error
     * "bad_response". Otherwise each absent or mistyped field falls back to the same default
     * EngineResponse declares, and ok stays false unless the reply says true.
     */
    fun parseResponse(raw: String): EngineResponse {
        val root = Json.parse(raw) ?: return EngineResponse(ok = false, error = "bad_response")
        val obj = root.asObj()
        // A root that is not a JSON object is treated as malformed.
        if (obj.isEmpty() && root !is JsonValue.Obj) return EngineResponse(ok = false, error = "bad_response")
        // Candidates without a string text are dropped, so an array of three where one lacks text
        // gives two. A missing comment becomes an empty string.
        val candidates = obj["candidates"].asArr().mapNotNull { element ->
            val candidate = element.asObj()
            val text = candidate["text"].asString() ?: return@mapNotNull null
            Candidate(text, candidate["comment"].asString().orEmpty())
        }
        // An entry is kept only if it has a string text. scope defaults to "default", count to 1,
        // pinned to false and updatedAt to 0.
        val entries = obj["entries"].asArr().mapNotNull { element ->
            val entry = element.asObj()
            MemoryEntry(
                scope = entry["scope"].asString() ?: "default",
                code = entry["code"].asString().orEmpty(),
                text = entry["text"].asString() ?: return@mapNotNull null,
                count = entry["count"].asInt() ?: 1,
                pinned = entry["pinned"].asBool() ?: false,
                updatedAt = entry["updatedAt"].asInt()?.toLong() ?: 0,
            )
        }
        // A string memory is passed through unchanged and an object is rebuilt into JSON text via
        // render. An absent value, null or any other type gives an empty string.
        val memory = when (val value = obj["memory"]) {
            null, JsonValue.Null -> ""
            is JsonValue.Str -> value.value
            is JsonValue.Obj -> Json.objectOf(value.fields.mapValues { render(it.value) })
            else -> ""
        }
        return EngineResponse(
            ok = obj["ok"].asBool() ?: false,
            preedit = obj["preedit"].asString().orEmpty(),
            raw = obj["raw"].asString().orEmpty(),
            candidates = candidates,
            commit = obj["commit"].asString().orEmpty(),
            hasMore = obj["hasMore"].asBool() ?: false,
            mode = obj["mode"].asString() ?: "full",
            privateMode = obj["private"].asBool() ?: false,
            learning = obj["learning"].asBool() ?: false,
            memoryChanged = obj["memoryChanged"].asBool() ?: false,
            memory = memory,
            entries = entries,
            error = obj["error"].asString().orEmpty(),
        )
    }

    /**
     * Re-serializes a parsed value recursively, so nested objects and arrays come back as JSON
     * text. Whole numbers print without a fraction: 3.0 becomes "3" because toLong gives 3, which
     * matches 3.0. For 2.5, toLong gives 2, which fails the check, so it prints "2.5".
     */
    private fun render(value: JsonValue): String = when (value) {
        is JsonValue.Str -> Json.string(value.value)
        is JsonValue.Num -> value.value.toLong().let { if (it.toDouble() == value.value) it.toString() else value.value.toString() }
        is JsonValue.Bool -> value.value.toString()
        JsonValue.Null -> "null"
        is JsonValue.Obj -> Json.objectOf(value.fields.mapValues { render(it.value) })
        is JsonValue.Arr -> value.items.joinToString(",", "[", "]") { render(it) }
    }
}
