/*
 * Robolectric tests of AssetInstaller and NativeEngine. The bundle helper zips files under
 * assets/rime and exposes the zip as a context's assets, so each bad bundle can be tried on its
 * own. engine installs the app's bundle, starts a NativeEngine on it and waits for start, while
 * call sends one request with the reply on the engine thread and blocks on a latch until it
 * arrives. The protocol test then reads replies by their position in the request list.
 */
package app.tada.ime

import android.content.ContextWrapper
import android.content.res.AssetManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The public data install and the engine protocol, over the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /**
     * The directory where installed data lives and the engine is started from.
     */
    private val dataDir get() = File(app.filesDir, "rime-data")

    /** A context whose assets/rime holds the given files. */
    private fun bundle(files: Map<String, ByteArray>): ContextWrapper {
        val zip = File.createTempFile("bundle", ".zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            files.forEach { (path, bytes) -> out.putNextEntry(ZipEntry("assets/rime/$path")); out.write(bytes); out.closeEntry() }
        }
        // AssetManager has no public constructor or method for adding a path, so reflection
        // creates one over the zip.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, zip.path)
        return object : ContextWrapper(app) {
            override fun getAssets() = assets
        }
    }

    /**
     * A one-file manifest; each failure case changes one of its fields.
     */
    private fun manifest(path: String, bytes: Int, sha: String, version: Int = 1) =
        "{\"bundleId\":\"b\",\"version\":$version,\"files\":[{\"path\":\"$path\",\"bytes\":$bytes,\"sha256\":\"$sha\"}]}".toByteArray()

    private fun engine(): NativeEngine {
        AssetInstaller.ensure(app)
        val engine = NativeEngine(dataDir.path, app.noBackupFilesDir.path)
        val latch = CountDownLatch(1)
        engine.start { latch.countDown() }
        // Start posts its reply to the main looper, so the latch reaches zero only after the main
        // looper runs that callback.
        idleUntil { latch.count == 0L }
        return engine
    }

    private fun NativeEngine.call(request: String): EngineResponse {
        var response: EngineResponse? = null
        val latch = CountDownLatch(1)
        // Replying on the engine thread lets the test block in await while the main looper is not
        // running; a Failure outcome fails the cast.
        request(request, true) { response = (it as NativeEngine.Outcome.Ok).response; latch.countDown() }
        latch.await()
        return response!!
    }

    @Test
    fun installsTheBundleThenIsUpToDateAndReinstallsAChangedFile() {
        assertEquals(AssetInstaller.Outcome.Installed("tada-pinyin-1", 1), AssetInstaller.ensure(app))
        assertEquals(AssetInstaller.Outcome.UpToDate, AssetInstaller.ensure(app))
        // Appending a byte changes the installed file, so the next ensure installs again instead
        // of reporting UpToDate.
        File(dataDir, "pinyin.dict.txt").appendText("x")
        assertEquals(AssetInstaller.Outcome.Installed("tada-pinyin-1", 1), AssetInstaller.ensure(app))
        restartRepository()
        assertTrue(prepared().ready)
    }

    @Test
    fun badBundlesFailWithTheirCodeAndLeaveNoStaging() {
        val data = "你\tni\t1\n".toByteArray()
        // The data's SHA-256 as lowercase hex, the form the manifest's sha256 field carries here.
        val sha = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
        // Each case breaks one thing and is keyed by the code ensure must return: no manifest,
        // truncated JSON, version 2, a path leaving the directory, a wrong size, and a hash with
        // its first byte replaced.
        val cases = mapOf(
            "manifest_missing" to mapOf("d.txt" to data),
            "manifest_bad" to mapOf("bundle-manifest.json" to "{\"bundleId\":".toByteArray()),
            "manifest_version_unsupported" to mapOf("bundle-manifest.json" to manifest("d.txt", data.size, sha, 2)),
            "path_unsafe" to mapOf("bundle-manifest.json" to manifest("../d.txt", data.size, sha)),
            "size_mismatch" to mapOf("bundle-manifest.json" to manifest("d.txt", 3, sha), "d.txt" to data),
            "hash_mismatch" to mapOf("bundle-manifest.json" to manifest("d.txt", data.size, "00" + sha.drop(2)), "d.txt" to data),
        )
        for ((code, files) in cases) {
            assertEquals(AssetInstaller.Outcome.Failed(code), AssetInstaller.ensure(bundle(files)))
            // After every failure no staging entry may remain in filesDir.
            assertTrue(app.filesDir.list()!!.none { it.contains("staging") })
        }
        // The same data with a correct manifest installs under the manifest's bundleId and
        // version.
        assertEquals(AssetInstaller.Outcome.Installed("b", 1), AssetInstaller.ensure(bundle(mapOf("bundle-manifest.json" to manifest("d.txt", data.size, sha), "d.txt" to data))))
    }

    @Test
    fun everyProtocolRequestIsUnderstood() {
        val engine = engine()
        val requests = listOf(
            EngineProtocol.context("app", false, true), EngineProtocol.setMode(EngineMode.FULL),
            EngineProtocol.setFuzzy(false), EngineProtocol.setLearning(true), EngineProtocol.key("n"),
            EngineProtocol.nextPage(), EngineProtocol.previousPage(), EngineProtocol.backspace(),
            EngineProtocol.clear(), EngineProtocol.key("n"), EngineProtocol.select(0), EngineProtocol.key("a"),
            EngineProtocol.space(), EngineProtocol.key("a"), EngineProtocol.enter(), EngineProtocol.key("a"),
            EngineProtocol.literal("!"), EngineProtocol.key("a"), EngineProtocol.literal("?", preserveSpelling = true),
            EngineProtocol.addPhrase("wa", "哇"), EngineProtocol.pin("wa", "哇", true), EngineProtocol.forget("wa", "哇"),
            EngineProtocol.manageMemory("add_phrase", "app", "full", "wa", "哇", false),
            EngineProtocol.manageMemory("pin", "app", "full", "wa", "哇", true),
            EngineProtocol.listMemory(), EngineProtocol.memorySnapshot(),
            EngineProtocol.loadMemory("{\"version\":1,\"order\":0,\"entries\":[],\"transitions\":{}}"),
        )
        // Requests run in order on one engine, so indices pick replies: 15 is key a, 16 the
        // literal !, 18 the literal ? with preserveSpelling, 24 listMemory and 25 memorySnapshot.
        val replies = requests.map { engine.call(it) }
        assertTrue(replies.all { it.ok })
        // A literal ends the composition with the first candidate followed by !, while
        // preserveSpelling keeps the raw spelling a.
        assertEquals(replies[15].candidates[0].text + "!", replies[16].commit)
        assertEquals("a?", replies[18].commit)
        // forget at 21 removed the phrase, but manageMemory at 22 and 23 added and pinned it
        // again, so the list shows it pinned.
        assertTrue(replies[24].entries.single { it.text == "哇" }.pinned)
        assertTrue(SnapshotCodec.projectEntries(replies[25].memory).any { it.text == "哇" && it.scope == "app" })
    }

    @Test
    fun unknownOrBadRequestsAndPagingEnds() {
        val engine = engine()
        assertEquals("unknown_action", engine.call("{\"action\":\"launch\"}").error)
        assertEquals("bad_request", engine.call("not json").error)
        // Changing only the mode name inside a valid request isolates the bad_mode check.
        assertEquals("bad_mode", engine.call(EngineProtocol.setMode(EngineMode.FULL).replace("full", "wubi")).error)
        assertEquals("not_found", engine.call(EngineProtocol.forget("zz", "无")).error)
        assertEquals("bad_memory", engine.call(EngineProtocol.loadMemory("{\"version\":2}")).error)
        // One character over MemoryLimits.MAX_TEXT_CHARS is enough to be refused.
        assertEquals("text_too_long", engine.call(EngineProtocol.addPhrase("a", "长".repeat(MemoryLimits.MAX_TEXT_CHARS + 1))).error)

        val first = engine.call(EngineProtocol.key("s")).candidates
        // Paging back from the first page keeps the same candidates.
        assertEquals(first, engine.call(EngineProtocol.previousPage()).candidates)
        var page = engine.call(EngineProtocol.nextPage())
        // Paging forward until hasMore is false reaches the last page; one more nextPage leaves it
        // unchanged, and an index equal to its size is one past the end.
        while (page.hasMore) page = engine.call(EngineProtocol.nextPage())
        assertEquals(page.candidates, engine.call(EngineProtocol.nextPage()).candidates)
        assertEquals("bad_index", engine.call(EngineProtocol.select(page.candidates.size)).error)
    }

    @Test
    fun engineStartFailsWithoutInstalledData() {
        var outcome: NativeEngine.Outcome? = null
        // A data directory that was never installed makes start fail with public_data_missing.
        NativeEngine(File(app.filesDir, "none").path, app.noBackupFilesDir.path).start { outcome = it }
        idleUntil { outcome != null }
        assertEquals(NativeEngine.Outcome.Failure("public_data_missing"), outcome)
    }
}
