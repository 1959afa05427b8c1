/*
 * Unit tests, without Robolectric, of the pure rules. They cover the Json parser and writer, the
 * framed file format of SnapshotCodec, reply parsing in EngineProtocol and the delete and
 * space-drag decisions of TextEditPolicy. Each test feeds literal inputs and compares exact
 * outputs, so a change in escaping, error codes or defaults fails here.
 */
package app.tada.ime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: JSON, the snapshot frame, replies and text editing. */
class RulesTest {
    @Test
    fun jsonEscapesRoundTripAndNestedValuesParse() {
        val tricky = "a\"b\\c\nd\te\u0001中😀"
        assertEquals("\"a\\\"b\\\\c\\nd\\te\\u0001中😀\"", Json.string(tricky))
        assertEquals(tricky, Json.parse(Json.string(tricky)).asString())
        val value = Json.parse(" {\"a\":[1,2.5,{\"b\":null}],\"c\":true,\"d\":\"\\u4e2d\"} ").asObj()
        assertEquals(1, value["a"].asArr()[0].asInt())
        // asInt yields null for 2.5, so only whole numbers count as ints.
        assertNull(value["a"].asArr()[1].asInt())
        assertEquals(JsonValue.Null, value["a"].asArr()[2].asObj()["b"])
        assertEquals(true, value["c"].asBool())
        assertEquals("中", value["d"].asString())
        // objectOf takes values already in JSON form, so the string is pre-quoted while 1 is
        // passed as raw text.
        assertEquals("{\"k\":\"v\",\"n\":1}", Json.objectOf(mapOf("k" to Json.string("v"), "n" to "1")))
    }

    @Test
    fun badJsonIsNullAndAccessorsOnMissingValuesAreEmpty() {
        // Each of these parses to null: empty input, an unclosed value, a trailing comma, a
        // missing separator, a partial literal, a leading zero, trailing text and an unknown
        // escape.
        for (bad in listOf("", "{", "{\"a\":1,}", "[1 2]", "\"open", "tru", "01", "{} x", "{\"a\":\"\\q\"}")) {
            assertNull(bad, Json.parse(bad))
        }
        // Accessors on null, or on the wrong kind of value, return empty collections or null
        // instead of throwing. A string of digits is not an int.
        val missing: JsonValue? = null
        assertTrue(missing.asObj().isEmpty() && missing.asArr().isEmpty())
        assertNull(missing.asString() ?: missing.asInt() ?: missing.asBool())
        assertNull(JsonValue.Str("1").asInt())
        assertTrue(JsonValue.Num(1.0).asObj().isEmpty())
    }

    @Test
    fun snapshotFramesDecodeOrFailWithTheirCode() {
        // The header line carries the frame version, and only version 2 is decoded. The JSON
        // inside must then have version 1 and an entries field.
        val cases = mapOf(
            "" to "empty_file", "{}" to "missing_header", "TADA-IME-MEMORY x\n{}" to "bad_version",
            "TADA-IME-MEMORY 1\n{}" to "unsupported_version_v1", "TADA-IME-MEMORY 3\n{}" to "unsupported_version_future",
            "TADA-IME-MEMORY 2\n" to "empty_payload", "TADA-IME-MEMORY 2\n{" to "bad_memory_json",
            "TADA-IME-MEMORY 2\n{\"version\":2,\"entries\":[]}" to "bad_native_version",
            "TADA-IME-MEMORY 2\n{\"version\":1}" to "missing_entries",
        )
        for ((raw, code) in cases) assertEquals(SnapshotCodec.DecodeResult.Failure(code), SnapshotCodec.decode(raw))
        // Missing fields take defaults, such as scope default and an empty code. order follows
        // each entry's position in the array, and the opaque JSON is kept exactly as given.
        val json = "{\"version\":1,\"entries\":[{\"text\":\"x\"},{\"scope\":\"s\",\"code\":\"c\",\"text\":\"好\",\"uses\":3,\"pinned\":true,\"mode\":\"t9\"}]}"
        val decoded = SnapshotCodec.decode(SnapshotCodec.encode(MemorySnapshot(opaqueJson = json)))
        assertEquals(
            SnapshotCodec.DecodeResult.Success(MemorySnapshot(listOf(
                MemoryEntry("default", "", "x", order = 0),
                MemoryEntry("s", "c", "好", count = 3, pinned = true, mode = "t9", order = 1),
            ), json)),
            decoded,
        )
    }

    @Test
    fun repliesParseWithFallbacks() {
        // Replies that are not objects, or cannot be parsed, report bad_response. Candidates
        // without text are dropped, and memory is written again with 3.0 as 3. An empty object is
        // not ok.
        assertEquals("bad_response", EngineProtocol.parseResponse("[1]").error)
        assertEquals("bad_response", EngineProtocol.parseResponse("nope").error)
        val reply = EngineProtocol.parseResponse(
            "{\"ok\":true,\"candidates\":[{\"text\":\"你\"},{\"comment\":\"x\"}],\"memory\":{\"version\":1,\"w\":2.5,\"e\":[3.0]}," +
                "\"entries\":[{\"text\":\"好\",\"updatedAt\":7}]}",
        )
        assertEquals(listOf(Candidate("你")), reply.candidates)
        assertEquals("{\"version\":1,\"w\":2.5,\"e\":[3]}", reply.memory)
        assertEquals(MemoryEntry("default", "", "好", updatedAt = 7), reply.entries.single())
        assertFalse(EngineProtocol.parseResponse("{}").ok)
    }

    @Test
    fun deleteTakesWholeGraphemesAndSpaceMovesOnlyACollapsedCursor() {
        // The family string, three surrogate pairs joined by U+200D, goes in one delete. flags
        // holds four surrogate pairs, and only the last two, 4 units, go. A character followed by
        // U+FE0F goes as 2 units. A cursor at 3 in a two-letter string deletes 0.
        val family = "\ud83d\udc68\u200d\ud83d\udc69\u200d\ud83d\udc67"
        val flags = "\ud83c\udde8\ud83c\uddf3\ud83c\uddef\ud83c\uddf5"
        assertEquals(family.length, TextEditPolicy.deleteUnits("a$family", family.length + 1))
        assertEquals(4, TextEditPolicy.deleteUnits(flags, flags.length))
        assertEquals(2, TextEditPolicy.deleteUnits("\u2764\ufe0f", 2))
        assertEquals(1, TextEditPolicy.deleteUnits("ab", 2))
        assertEquals(0, TextEditPolicy.deleteUnits("ab", 3))
        // Space moves the cursor only when not composing and the selection is collapsed; a
        // collapsed selection at 0 is refused as well.
        assertTrue(TextEditPolicy.spaceMovesCursor(false, 2, 2))
        assertFalse(TextEditPolicy.spaceMovesCursor(true, 2, 2) || TextEditPolicy.spaceMovesCursor(false, 1, 2) || TextEditPolicy.spaceMovesCursor(false, 0, 0))
    }
}
