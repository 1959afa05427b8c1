/*
 * A small JSON reader and writer. Json.parse runs a recursive-descent Parser whose single cursor
 * pos moves forward as value looks at the first character and hands off to obj, arr, str, word or
 * num. Any malformed input throws IllegalArgumentException through fail, and parse turns that into
 * null. The JsonValue accessors then read the tree without casts, giving empty or null on a type
 * mismatch, while string and objectOf build JSON text in the other direction.
 */
package app.tada.ime

/**
 * A parsed JSON value. Numbers are kept as Double, and object fields keep their order.
 */
sealed class JsonValue {
    data class Obj(val fields: Map<String, JsonValue>) : JsonValue()
    data class Arr(val items: List<JsonValue>) : JsonValue()
    data class Str(val value: String) : JsonValue()
    data class Num(val value: Double) : JsonValue()
    data class Bool(val value: Boolean) : JsonValue()
    object Null : JsonValue()
}

/** An object's fields; empty for anything else, a missing value included. */
fun JsonValue?.asObj(): Map<String, JsonValue> = (this as? JsonValue.Obj)?.fields ?: emptyMap()

fun JsonValue?.asArr(): List<JsonValue> = (this as? JsonValue.Arr)?.items ?: emptyList()

fun JsonValue?.asString(): String? = (this as? JsonValue.Str)?.value

/** Whole numbers within Int range only; 2.5, strings and missing values give null. */
fun JsonValue?.asInt(): Int? = (this as? JsonValue.Num)?.value
    ?.takeIf { it == Math.floor(it) && it >= Int.MIN_VALUE && it <= Int.MAX_VALUE }?.toInt()

fun JsonValue?.asBool(): Boolean? = (this as? JsonValue.Bool)?.value

object Json {
    /** Parses a whole JSON text; null when it is not valid JSON or has trailing text. */
    fun parse(text: String): JsonValue? = try {
        // After the top value only whitespace may remain, so "1 2" leaves pos at 2 of 3 and gives
        // null.
        Parser(text).run {
            val value = value()
            skipSpace()
            if (pos == text.length) value else null
        }
    } catch (_: IllegalArgumentException) {
        null
    }

    /** The string as a quoted JSON literal. */
    fun string(value: String): String = buildString {
        append('"')
        for (c in value) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }

    /** Values are already-encoded JSON fragments and are inserted as they are. */
    fun objectOf(fields: Map<String, String>): String =
        fields.entries.joinToString(",", "{", "}") { string(it.key) + ":" + it.value }

    private class Parser(val text: String) {
        var pos = 0

        fun skipSpace() {
            while (pos < text.length && text[pos] in " \t\r\n") pos++
        }

        /**
         * The Nothing return type lets callers use fail() after ?: and as a branch of when.
         */
        fun fail(): Nothing = throw IllegalArgumentException("bad json at $pos")

        fun value(): JsonValue {
            skipSpace()
            if (pos >= text.length) fail()
            // Anything not recognised by its first character falls to num, which fails unless a
            // number starts exactly here.
            return when (text[pos]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> JsonValue.Str(str())
                't' -> word("true", JsonValue.Bool(true))
                'f' -> word("false", JsonValue.Bool(false))
                'n' -> word("null", JsonValue.Null)
                else -> num()
            }
        }

        fun word(word: String, value: JsonValue): JsonValue {
            // Only the literal's letters are checked, so "trueish" reads true and leaves pos on
            // the i, where the caller then fails.
            if (!text.startsWith(word, pos)) fail()
            pos += word.length
            return value
        }

        fun obj(): JsonValue {
            pos++
            val fields = LinkedHashMap<String, JsonValue>()
            skipSpace()
            // An empty object closes at once; otherwise each round needs a quoted key, a colon and
            // a value, then a comma or the closing brace, so a trailing comma as in {"a":1,} fails
            // on the missing key.
            if (text.getOrNull(pos) == '}') { pos++; return JsonValue.Obj(fields) }
            while (true) {
                skipSpace()
                if (text.getOrNull(pos) != '"') fail()
                // A repeated key keeps its first position in the LinkedHashMap but takes the later
                // value.
                val key = str()
                skipSpace()
                if (text.getOrNull(pos) != ':') fail()
                pos++
                fields[key] = value()
                skipSpace()
                when (text.getOrNull(pos)) {
                    ',' -> pos++
                    '}' -> { pos++; return JsonValue.Obj(fields) }
                    else -> fail()
                }
            }
        }

        fun arr(): JsonValue {
            pos++
            val items = ArrayList<JsonValue>()
            skipSpace()
            if (text.getOrNull(pos) == ']') { pos++; return JsonValue.Arr(items) }
            while (true) {
                // value skips leading space itself, so no skipSpace is needed before each item.
                items += value()
                skipSpace()
                when (text.getOrNull(pos)) {
                    ',' -> pos++
                    ']' -> { pos++; return JsonValue.Arr(items) }
                    else -> fail()
                }
            }
        }

        fun str(): String {
            pos++
            val out = StringBuilder()
            while (true) {
                // pos moves past the character before it is examined, and running off the end
                // fails, so an unterminated string is rejected.
                val c = text.getOrNull(pos++) ?: fail()
                when {
                    c == '"' -> return out.toString()
                    // Raw control characters are refused inside a string; they must arrive
                    // escaped.
                    c < ' ' -> fail()
                    c != '\\' -> out.append(c)
                    else -> when (text.getOrNull(pos++)) {
                        '"' -> out.append('"')
                        '\\' -> out.append('\\')
                        '/' -> out.append('/')
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000c')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            if (pos + 4 > text.length) fail()
                            out.append(text.substring(pos, pos + 4).toIntOrNull(16)?.toChar() ?: fail())
                            pos += 4
                        }
                        else -> fail()
                    }
                }
            }
        }

        fun num(): JsonValue {
            // matchAt anchors the pattern at pos, so 01 matches only the 0 and the 1 left behind
            // then fails in the caller.
            val match = NUMBER.matchAt(text, pos) ?: fail()
            pos += match.value.length
            return JsonValue.Num(match.value.toDouble())
        }
    }

    /**
     * Optional minus, no leading zeros, optional fraction and exponent; a leading plus or a bare
     * dot never matches.
     */
    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}
