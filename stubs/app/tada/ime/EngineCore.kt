/*
 * Stand-in for the native input engine library, which can't be had in this build. It answers
 * EngineProtocol's JSON requests with the reply fields that parseResponse reads, computed from
 * the keys typed over the plain dictionary that AssetInstaller installs in dataDir
 * (pinyin.dict.txt: text, space-separated pinyin, weight). It composes full pinyin (fuzzy
 * z/zh, c/ch, s/sh on request), Xiaohe and Microsoft double pinyin through their key tables, T9
 * through the phone keypad, and English as typed, and keeps per-app learned memory in the
 * snapshot shape MemoryRepository stores. It writes no scratch files, so workDir goes unused.
 */
package app.tada.ime

import java.io.File

class EngineCore(private val dataDir: String, @Suppress("UNUSED_PARAMETER") workDir: String) {
    private class Word(val text: String, val syllables: List<String>, val weight: Int)
    private class Match(val text: String, val consumed: Int)
    private class Entry(
        val scope: String, val mode: String, val code: String, val text: String,
        var count: Int, var pinned: Boolean, val order: Int, var updatedAt: Long,
    )

    private var words: List<Word> = emptyList()
    private var syllables: Set<String> = emptySet()

    private var mode = "full"
    private var fuzzy = false
    private var learning = false
    private var privateMode = false
    private var scope = "default"

    /** Keys typed and not yet consumed by a chosen candidate. */
    private var raw = ""
    /** Candidates chosen so far in this composition, with the keys each consumed. */
    private val chosen = ArrayList<Pair<String, String>>()
    private var matches: List<Match> = emptyList()
    private var page = 0
    /** Set when the request being handled changed the memory. */
    private var memoryChanged = false

    private val entries = ArrayList<Entry>()
    private var order = 0
    private var transitions: Map<String, Map<String, Int>> = emptyMap()

    fun start(): String {
        val file = File(dataDir, DICTIONARY)
        if (!file.isFile) return error("public_data_missing")
        words = file.readLines().mapNotNull { line ->
            val parts = line.split('\t')
            if (line.startsWith("#") || parts.size != 3) null
            else Word(parts[0], parts[1].split(' '), parts[2].toIntOrNull() ?: 0)
        }
        if (words.isEmpty()) return error("public_data_bad")
        syllables = words.flatMap { it.syllables }.toSet()
        return reply()
    }

    fun handle(request: String): String {
        val req = Json.parse(request).asObj()
        var commit = ""
        memoryChanged = false
        val extra = LinkedHashMap<String, String>()
        when (req["action"].asString()) {
            "key" -> {
                val key = req["key"].asString()?.takeIf { it.length == 1 } ?: return error("bad_request")
                when {
                    mode == "english" -> commit = key
                    key[0] in alphabet() -> { raw += key; refresh() }
                    else -> commit = finish() + key
                }
            }
            "backspace" -> {
                if (raw.isEmpty() && chosen.isNotEmpty()) raw = chosen.removeAt(chosen.size - 1).second
                else raw = raw.dropLast(1)
                refresh()
            }
            "space" -> commit = when {
                !composing() -> " "
                matches.isEmpty() -> finish()
                else -> choose(matches[0])
            }
            "enter" -> if (composing()) { commit = chosenText() + spelling(); reset() }
            "clear" -> reset()
            "literal" -> {
                val text = req["text"].asString() ?: return error("bad_request")
                val prefix = when {
                    !composing() -> ""
                    req["preserveSpelling"].asBool() == true -> chosenText() + spelling()
                    else -> finish()
                }
                commit = prefix + text
                reset()
            }
            "select" -> {
                val index = req["index"].asInt() ?: return error("bad_request")
                val match = matches.getOrNull(page * PAGE_SIZE + index) ?: return error("bad_index")
                commit = choose(match)
            }
            "next_page" -> if ((page + 1) * PAGE_SIZE < matches.size) page++
            "previous_page" -> if (page > 0) page--
            "set_mode" -> {
                mode = req["mode"].asString()?.takeIf { it in MODES } ?: return error("bad_mode")
                reset()
            }
            "set_fuzzy" -> { fuzzy = req["enabled"].asBool() ?: return error("bad_request"); refresh() }
            "set_learning" -> learning = req["enabled"].asBool() ?: return error("bad_request")
            "context" -> {
                scope = req["scope"].asString()?.ifEmpty { null } ?: "default"
                privateMode = req["private"].asBool() ?: false
                learning = req["learning"].asBool() ?: false
            }
            "memory_snapshot" -> extra["memory"] = snapshot()
            "load_memory" -> if (!load(req["memory"])) return error("bad_memory")
            "list_memory" -> extra["entries"] = entries.joinToString(",", "[", "]") { entryJson(it) }
            "manage_memory" -> {
                manage(
                    req["operation"].asString().orEmpty(), req["scope"].asString().orEmpty(),
                    req["mode"].asString().orEmpty(), req["code"].asString().orEmpty(),
                    req["text"].asString().orEmpty(), req["pinned"].asBool() ?: false,
                )?.let { return error(it) }
            }
            "add_phrase", "forget", "pin" -> {
                manage(
                    req["action"].asString()!!, scope, mode, req["code"].asString().orEmpty(),
                    req["text"].asString().orEmpty(), req["pinned"].asBool() ?: false,
                )?.let { return error(it) }
            }
            null -> return error("bad_request")
            else -> return error("unknown_action")
        }
        return reply(commit, extra)
    }

    private fun composing() = raw.isNotEmpty() || chosen.isNotEmpty()

    private fun chosenText() = chosen.joinToString("") { it.first }

    private fun alphabet() = when (mode) {
        "t9" -> "23456789"
        "double_microsoft" -> "abcdefghijklmnopqrstuvwxyz;"
        else -> "abcdefghijklmnopqrstuvwxyz"
    }

    private fun reset() {
        raw = ""
        chosen.clear()
        refresh()
    }

    /**
     * Takes a candidate: its keys leave raw; when none are left the whole composition is
     * committed, and learned for this scope and mode when learning is on and not private.
     * Returns the committed text, empty while keys are left.
     */
    private fun choose(match: Match): String {
        chosen += match.text to raw.take(match.consumed)
        raw = raw.drop(match.consumed)
        if (raw.isNotEmpty()) { refresh(); return "" }
        val text = chosenText()
        if (learning && !privateMode) add(scope, mode, chosen.joinToString("") { it.second }, text)
        reset()
        return text
    }

    /** Commits the whole composition: the first candidate each time, else the spelling. */
    private fun finish(): String {
        while (composing()) {
            if (matches.isEmpty()) return (chosenText() + spelling()).also { reset() }
            val text = choose(matches[0])
            if (text.isNotEmpty()) return text
        }
        return ""
    }

    private fun refresh() {
        page = 0
        matches = computeMatches()
    }

    private fun computeMatches(): List<Match> {
        if (raw.isEmpty()) return emptyList()
        val result = LinkedHashMap<String, Match>()
        entries.filter { it.scope == scope && it.mode == mode && it.code == raw }
            .sortedWith(compareByDescending<Entry> { it.pinned }.thenByDescending { it.count }.thenByDescending { it.order })
            .forEach { result.putIfAbsent(it.text, Match(it.text, raw.length)) }
        val (input, rawAt) = inputForm()
        val exact = ArrayList<Pair<Word, Int>>()
        val partial = ArrayList<Pair<Word, Int>>()
        val completions = ArrayList<Pair<Word, Int>>()
        for (word in words) {
            val (consumed, whole) = matchWord(input, word.syllables) ?: continue
            val keys = rawAt[consumed] ?: continue
            when {
                !whole -> completions += word to keys
                consumed == input.length -> exact += word to keys
                else -> partial += word to keys
            }
        }
        exact.sortByDescending { it.first.weight }
        partial.sortWith(compareByDescending<Pair<Word, Int>> { it.second }.thenByDescending { it.first.weight })
        completions.sortByDescending { it.first.weight }
        for ((word, keys) in exact + partial + completions) result.putIfAbsent(word.text, Match(word.text, keys))
        return result.values.toList()
    }

    /**
     * Walks the word's syllables over the input. Returns the input chars consumed and whether
     * every syllable was matched whole; a word that runs past the end of the input is a
     * completion. Null when the word does not fit.
     */
    private fun matchWord(input: String, wordSyllables: List<String>): Pair<Int, Boolean>? {
        var pos = 0
        for (syllable in wordSyllables) {
            if (pos == input.length) return input.length to false
            val forms = forms(syllable)
            val whole = forms.firstOrNull { input.startsWith(it, pos) }
            if (whole != null) { pos += whole.length; continue }
            val rest = input.substring(pos)
            return if (forms.any { it.startsWith(rest) }) input.length to false else null
        }
        return pos to true
    }

    /** The spellings a syllable may be typed as in this mode. */
    private fun forms(syllable: String): List<String> = when {
        mode == "t9" -> listOf(syllable.map { T9[it] ?: it }.joinToString(""))
        mode != "full" || !fuzzy || syllable[0] !in "zcs" -> listOf(syllable)
        syllable.getOrNull(1) == 'h' -> listOf(syllable, syllable[0] + syllable.substring(2))
        else -> listOf(syllable, syllable[0] + "h" + syllable.substring(1))
    }

    /**
     * The input as the matcher reads it, with the raw key count at each position where a match
     * may end. Double pinyin turns each key pair into its full-pinyin syllable.
     */
    private fun inputForm(): Pair<String, Map<Int, Int>> {
        val table = DOUBLE[mode] ?: return raw to (0..raw.length).associateWith { it }
        val text = StringBuilder()
        val rawAt = HashMap<Int, Int>()
        var i = 0
        while (i + 1 < raw.length) {
            text.append(table.syllable(raw[i], raw[i + 1], syllables) ?: raw.substring(i, i + 2))
            i += 2
            rawAt[text.length] = i
        }
        if (i < raw.length) {
            text.append(table.initial(raw[i]))
            rawAt[text.length] = raw.length
        }
        return text.toString() to rawAt
    }

    private fun spelling() = if (mode in DOUBLE) inputForm().first else raw

    private fun limitError(entryScope: String, code: String, text: String): String? = when {
        text.isEmpty() -> "empty_text"
        text.length > MemoryLimits.MAX_TEXT_CHARS -> "text_too_long"
        code.length > MemoryLimits.MAX_CODE_CHARS -> "code_too_long"
        entries.count { it.scope == entryScope } >= MemoryLimits.MAX_ENTRIES_PER_SCOPE -> "scope_full"
        entries.none { it.scope == entryScope } &&
            entries.map { it.scope }.toSet().size >= MemoryLimits.MAX_SCOPES -> "too_many_scopes"
        else -> null
    }

    /** Adds the phrase, or counts one more use of it; null on success, else the refusal code. */
    private fun add(entryScope: String, entryMode: String, code: String, text: String): String? {
        val now = System.currentTimeMillis() / 1000
        find(entryScope, entryMode, code, text)?.let { it.count++; it.updatedAt = now; memoryChanged = true; return null }
        limitError(entryScope, code, text)?.let { return it }
        entries += Entry(entryScope, entryMode, code, text, 1, false, ++order, now)
        memoryChanged = true
        return null
    }

    private fun find(entryScope: String, entryMode: String, code: String, text: String) =
        entries.firstOrNull { it.scope == entryScope && it.mode == entryMode && it.code == code && it.text == text }

    private fun manage(operation: String, entryScope: String, entryMode: String, code: String, text: String, pinned: Boolean): String? {
        val found = find(entryScope, entryMode, code, text)
        return when (operation) {
            "add_phrase" -> add(entryScope, entryMode, code, text)
            "pin" -> if (found == null) "not_found" else { found.pinned = pinned; null }
            "forget" -> if (found == null) "not_found" else { entries.remove(found); null }
            else -> "unknown_operation"
        }.also { if (it == null) { memoryChanged = true; refresh() } }
    }

    private fun snapshot(): String = Json.objectOf(mapOf(
        "version" to "1",
        "order" to order.toString(),
        "entries" to entries.joinToString(",", "[", "]") { entryJson(it) },
        "transitions" to Json.objectOf(transitions.mapValues { (_, next) -> Json.objectOf(next.mapValues { it.value.toString() }) }),
    ))

    private fun entryJson(entry: Entry) = Json.objectOf(mapOf(
        "scope" to Json.string(entry.scope),
        "mode" to Json.string(entry.mode),
        "code" to Json.string(entry.code),
        "text" to Json.string(entry.text),
        "count" to entry.count.toString(),
        "pinned" to entry.pinned.toString(),
        "order" to entry.order.toString(),
        "updatedAt" to entry.updatedAt.toString(),
    ))

    /** Replaces the memory with a snapshot object; false when it is not version 1 with entries. */
    private fun load(memory: JsonValue?): Boolean {
        val obj = memory.asObj()
        if (obj["version"].asInt() != 1 || obj["entries"] !is JsonValue.Arr) return false
        entries.clear()
        for (item in obj["entries"].asArr()) {
            val e = item.asObj()
            entries += Entry(
                e["scope"].asString() ?: "default", e["mode"].asString().orEmpty(), e["code"].asString().orEmpty(),
                e["text"].asString() ?: continue, e["count"].asInt() ?: 1, e["pinned"].asBool() ?: false,
                e["order"].asInt() ?: 0, e["updatedAt"].asInt()?.toLong() ?: 0,
            )
        }
        order = obj["order"].asInt() ?: (entries.maxOfOrNull { it.order } ?: 0)
        transitions = obj["transitions"].asObj().mapValues { (_, next) -> next.asObj().mapValues { it.value.asInt() ?: 0 } }
        refresh()
        return true
    }

    private fun reply(commit: String = "", extra: Map<String, String> = emptyMap()): String {
        val shown = matches.drop(page * PAGE_SIZE).take(PAGE_SIZE)
        return Json.objectOf(mapOf(
            "ok" to "true",
            "preedit" to Json.string(chosenText() + spelling()),
            "raw" to Json.string(raw),
            "candidates" to shown.joinToString(",", "[", "]") { Json.objectOf(mapOf("text" to Json.string(it.text))) },
            "commit" to Json.string(commit),
            "hasMore" to ((page + 1) * PAGE_SIZE < matches.size).toString(),
            "mode" to Json.string(mode),
            "private" to privateMode.toString(),
            "learning" to learning.toString(),
            "memoryChanged" to memoryChanged.toString(),
        ) + extra)
    }

    private fun error(code: String) =
        Json.objectOf(mapOf("ok" to "false", "error" to Json.string(code)))

    /**
     * A double pinyin key table: the first key gives the initial (v, i, u stand for zh, ch, sh),
     * the second the final; zeroInitial turns a pair without an initial into its syllables.
     */
    private class DoubleTable(val finals: Map<Char, List<String>>, val zeroInitial: (Char, Char, List<String>) -> List<String>?) {
        fun initial(key: Char) = when (key) {
            'v' -> "zh"
            'i' -> "ch"
            'u' -> "sh"
            else -> key.toString()
        }

        fun syllable(first: Char, second: Char, valid: Set<String>): String? {
            val finalsOf = finals[second].orEmpty()
            val options = zeroInitial(first, second, finalsOf) ?: finalsOf.map { initial(first) + it }
            return options.firstOrNull { it in valid }
        }
    }

    private companion object {
        const val DICTIONARY = "pinyin.dict.txt"
        const val PAGE_SIZE = 6
        val MODES = EngineMode.entries.map { it.wire }.toSet()
        val T9 = "abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9".let { keys ->
            val map = HashMap<Char, Char>()
            var start = 0
            keys.forEachIndexed { i, c -> if (c.isDigit()) { keys.substring(start, i).forEach { map[it] = c }; start = i + 1 } }
            map
        }

        fun table(spec: String) = spec.split(' ').associate { item ->
            item[0] to item.substring(2).split(',')
        }

        /** Xiaohe: a, o, e start a syllable without initial; aa, oo, ee stand for a, o, e. */
        val XIAOHE = DoubleTable(table(
            "q:iu w:ei e:e r:uan t:ue,ve y:un u:u i:i o:uo,o p:ie a:a s:iong,ong d:ai f:en g:eng " +
                "h:ang j:an k:uai,ing l:uang,iang z:ou x:ia,ua c:ao v:ui,v b:in n:iao m:ian",
        )) { first, second, finals ->
            if (first !in "aoe") null
            else listOfNotNull(if (first == second) first.toString() else null, "$first$second") +
                finals.filter { it[0] == first }
        }

        /** Microsoft: o starts every syllable without initial, followed by the final's key. */
        val MICROSOFT = DoubleTable(table(
            "q:iu w:ia,ua e:e r:uan,er t:ue y:uai,v u:u i:i o:uo,o p:un a:a s:iong,ong d:uang,iang " +
                "f:en g:eng h:ang j:an k:ao l:ai ;:ing z:ei x:ie c:iao v:ui,ve b:ou n:in m:ian",
        )) { first, _, finals -> if (first == 'o') finals else null }

        val DOUBLE = mapOf("double_xiaohe" to XIAOHE, "double_microsoft" to MICROSOFT)
    }
}
