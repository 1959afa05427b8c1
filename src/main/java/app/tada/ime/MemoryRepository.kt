/*
 * Keeps one native engine and one encrypted memory store per process, and runs engine follow-up
 * work and store I/O on a single worker thread, handing results back to the main thread. prepare
 * installs assets, starts the engine and loads saved memory into it, then marks the repository
 * ready. mutate and refreshAndSave read the engine's memory export and save it through a revision
 * check against lastHash. clearAllConfirmed bumps memoryGeneration and sets clearing, so exports
 * already in flight are dropped instead of overwriting the wiped store. Once persistenceFailure is
 * set, saves and mutations are refused, and only a successful clear resets it to null.
 */
package app.tada.ime

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the single NativeEngine in the keyboard process. Every engine
 * operation and all store/file disk I/O runs on a dedicated worker, and
 * results are posted back to main.
 */
class MemoryRepository private constructor(context: Context) {
    /**
     * A single thread runs queued tasks one at a time in order, so disk reads and writes and
     * updates to lastHash never overlap with each other.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "tada-ime-memory") }
    private val main = Handler(Looper.getMainLooper())
    private val store = EncryptedMemoryStore(context)
    private val appContext = context
    @Volatile private var snapshot = MemorySnapshot()
    fun snapshot(): MemorySnapshot = snapshot
    @Volatile var ready = false
        private set
    /**
     * Assigned on the worker during prepare, before the engine has started; callers also check
     * ready before using it.
     */
    private var engine: NativeEngine? = null
    fun engineInstance(): NativeEngine? = engine
    fun entriesForDisplay(scope: String? = null): List<MemoryEntry> =
        if (scope == null) snapshot.entries else snapshot.entries.filter { it.scope == scope }

    /**
     * Guarded by synchronized(this) together with prepareStarted; it collects every prepare
     * callback that arrives while startup is running.
     */
    private val pendingReady = ArrayList<(Boolean, String) -> Unit>()
    private var prepareStarted = false
    /**
     * Hash of the stored file as last loaded or written; saveOpaque gets it as the expected
     * revision.
     */
    private var lastHash = ""
    @Volatile private var clearing = false
    /**
     * Only clearAllConfirmed increments this. refreshAndSave captures it before exporting and
     * drops the result if it has changed, so an export from before a clear cannot overwrite the
     * cleared store.
     */
    @Volatile var memoryGeneration = 0L
        private set
    /**
     * Once non-null, refreshAndSave and mutate fail with this code; only a successful clear sets
     * it back to null.
     */
    @Volatile var persistenceFailure: String? = null
        private set
    /** Safe, non-sensitive reason for the latest public-data coverage failure. */
    @Volatile var publicDataCode: String = ""
        private set

    /**
     * The first call starts the startup chain and later calls only queue their callback; once
     * ready, calls answer at once. On failure prepareStarted is reset, so the next call retries
     * from the start.
     */
    fun prepare(onReady: (Boolean, String) -> Unit) {
        synchronized(this) {
            if (ready) { onReady(true, ""); return }
            pendingReady += onReady
            if (prepareStarted) return
            prepareStarted = true
        }
        worker.execute {
            // Any exception from the installer is turned into a Failed outcome, so startup always
            // ends in a delivered result.
            val installed = try { AssetInstaller.ensure(appContext) } catch (e: Exception) { AssetInstaller.Outcome.Failed("public_data_io_failed") }
            if (installed is AssetInstaller.Outcome.Failed) {
                publicDataCode = installed.code
                main.post { synchronized(this) { prepareStarted = false }; deliver(false, installed.code) }; return@execute
            }
            publicDataCode = ""
            // Engine data goes under filesDir and its working state under noBackupFilesDir; mkdirs
            // is harmless if the folders already exist.
            val data = File(appContext.filesDir, "rime-data").apply { mkdirs() }
            val work = File(appContext.noBackupFilesDir, "rime-work").apply { mkdirs() }
            val created = NativeEngine(data.absolutePath, work.absolutePath)
            engine = created
            created.start { startOutcome ->
                if (startOutcome is NativeEngine.Outcome.Failure) {
                    created.close()
                    main.post { synchronized(this) { prepareStarted = false }; deliver(false, startOutcome.code) }
                    return@start
                }
                // Moves back onto the worker so the store read does not run on the engine's
                // callback thread.
                worker.execute {
                    val loaded = store.loadOpaque()
                    var failure = if (loaded.ok) "" else loaded.code
                    if (loaded.ok) {
                        snapshot = loaded.snapshot; lastHash = loaded.hash
                        if (loaded.snapshot.opaqueJson.isNotEmpty()) {
                            // Blocks the worker until the engine answers the load. If 5 seconds
                            // pass with no answer, ok stays false and the load counts as rejected.
                            val latch = CountDownLatch(1)
                            val ok = AtomicBoolean(false)
                            created.request(EngineProtocol.loadMemory(loaded.snapshot.opaqueJson), true) { outcome ->
                                ok.set(outcome is NativeEngine.Outcome.Ok && outcome.response.ok); latch.countDown()
                            }
                            latch.await(5, TimeUnit.SECONDS)
                            if (!ok.get()) failure = "memory_load_rejected"
                        }
                    }
                    // ready becomes true even when loading failed, so typing still works, but the
                    // failure code is kept in persistenceFailure and saving stays blocked.
                    main.post { ready = true; if (failure.isNotEmpty()) persistenceFailure = failure; deliver(ready, failure) }
                }
            }
        }
    }

    private fun deliver(ok: Boolean, code: String) {
        // Copies and clears the queue under the lock, then runs the callbacks outside it, so a
        // callback can call prepare again without deadlock.
        val callbacks = synchronized(this) { ArrayList(pendingReady).also { pendingReady.clear() } }
        callbacks.forEach { it(ok, code) }
    }

    /** Export the Engine opaque response and redacted display projection. */
    fun refreshAndSave(scope: String, callback: (SaveOutcome) -> Unit) {
        if (clearing) { callback(SaveOutcome.Failed("memory_replaced")); return }
        persistenceFailure?.let { callback(SaveOutcome.Failed(it)); return }
        val generation = memoryGeneration
        // The engine is checked before ready because it is assigned earlier in startup.
        val currentEngine = engine ?: run { callback(SaveOutcome.Failed("engine_not_ready")); return }
        if (!ready) { callback(SaveOutcome.Failed("engine_not_ready")); return }
        currentEngine.request(EngineProtocol.memorySnapshot()) { outcome ->
            // An export already running on the engine may complete while a
            // clear is wiping disk state.
            if (clearing || generation != memoryGeneration) { callback(SaveOutcome.Failed("memory_replaced")); return@request }
            if (outcome is NativeEngine.Outcome.Failure) { callback(SaveOutcome.Failed(outcome.code)); return@request }
            val okOutcome = outcome as NativeEngine.Outcome.Ok
            if (!okOutcome.response.ok) {
                callback(SaveOutcome.Failed(okOutcome.response.error.ifEmpty { "snapshot_failed" }))
                return@request
            }
            val opaque = okOutcome.response.memory
            if (opaque.isEmpty()) { callback(SaveOutcome.Failed("empty_memory_object")); return@request }
            // The redacted entries are derived from the exported JSON before the disk write, and
            // the same list becomes the new in-memory snapshot.
            val projection = SnapshotCodec.projectEntries(opaque)
            worker.execute {
                // Checked again on the worker because a clear may have started while this task was
                // waiting in the queue.
                if (clearing || generation != memoryGeneration) { main.post { callback(SaveOutcome.Failed("memory_replaced")) }; return@execute }
                val saved = store.saveOpaque(opaque, projection, lastHash)
                when (saved) {
                    is EncryptedMemoryStore.Save.Saved -> {
                        // Reread after each save so the next save compares against the file just
                        // written.
                        lastHash = store.fileHash()
                        snapshot = MemorySnapshot(entries = projection, opaqueJson = opaque)
                        main.post { callback(SaveOutcome.Saved) }
                    }
                    is EncryptedMemoryStore.Save.Failed -> {
                        if (saved.code == "conflict_reload_required") {
                            // The disk copy wins: it is loaded into the snapshot, then learning is
                            // switched off and persistenceFailure is set, so the engine's
                            // diverging state is never saved.
                            val reloaded = store.loadOpaque()
                            if (reloaded.ok) { lastHash = reloaded.hash; snapshot = reloaded.snapshot }
                            persistenceFailure = "revision_conflict"
                            disableNativeLearning()
                            main.post { callback(SaveOutcome.ConflictReloaded) }
                        } else {
                            persistenceFailure = saved.code
                            disableNativeLearning()
                            main.post { callback(SaveOutcome.Failed(saved.code)) }
                        }
                    }
                }
            }
        }
    }

    /**
     * The engine applies the change first; only when it reports ok is the whole memory exported
     * and saved with refreshAndSave, so the store always holds a full export.
     */
    fun mutate(operation: String, scope: String, mode: String, code: String, text: String, pinned: Boolean, callback: (SaveOutcome) -> Unit) {
        if (clearing) { callback(SaveOutcome.Failed("memory_replaced")); return }
        persistenceFailure?.let { callback(SaveOutcome.Failed(it)); return }
        val currentEngine = engine ?: run { callback(SaveOutcome.Failed("engine_not_ready")); return }
        if (!ready) { callback(SaveOutcome.Failed("engine_not_ready")); return }
        currentEngine.request(EngineProtocol.manageMemory(operation, scope, mode, code, text, pinned)) { outcome ->
            if (outcome is NativeEngine.Outcome.Failure) callback(SaveOutcome.Failed(outcome.code))
            else if (!(outcome as NativeEngine.Outcome.Ok).response.ok) callback(SaveOutcome.Failed(outcome.response.error.ifEmpty { "mutation_failed" }))
            else refreshAndSave(scope, callback)
        }
    }

    /**
     * Returns without a reply, and does nothing when no engine exists yet.
     */
    fun disableNativeLearning() {
        engine?.request(EngineProtocol.setLearning(false)) {}
    }

    /**
     * Order: stop learning in the engine, persist the learning switch as off, clear the store,
     * load empty memory into the engine, then save the empty document so the store has a fresh
     * revision.
     */
    fun clearAllConfirmed(callback: (SaveOutcome) -> Unit) {
        if (clearing) { callback(SaveOutcome.Failed("clear_in_progress")); return }
        val currentEngine = engine ?: run { callback(SaveOutcome.Failed("engine_not_ready")); return }
        if (!ready) { callback(SaveOutcome.Failed("engine_not_ready")); return }
        clearing = true
        memoryGeneration += 1
        disableNativeLearning()
        // A memory document with no entries and no transitions; it is loaded into the engine and
        // then written as the new stored state.
        val empty = "{\"version\":1,\"order\":0,\"entries\":[],\"transitions\":{}}"
        worker.execute {
            // Turn the stored learning switch off before deleting the stored memory.
            if (!SettingsStore(appContext).setLearningEnabled(false) || !store.clearConfirmed()) {
                persistenceFailure = "clear_failed"; clearing = false
                main.post { callback(SaveOutcome.Failed("clear_failed")) }
                return@execute
            }
            lastHash = ""
            currentEngine.request(EngineProtocol.loadMemory(empty), true) { outcome ->
                if (outcome !is NativeEngine.Outcome.Ok || !outcome.response.ok) {
                    // clearing is reset on every exit path, so a later clear or save is not
                    // blocked for good.
                    persistenceFailure = "clear_engine_failed"; clearing = false; callback(SaveOutcome.Failed("clear_engine_failed")); return@request
                }
                worker.execute {
                    val saved = store.saveOpaque(empty, emptyList(), "")
                    if (saved is EncryptedMemoryStore.Save.Saved) {
                        // The only place that sets persistenceFailure back to null, which unblocks
                        // mutate and refreshAndSave.
                        lastHash = store.fileHash(); snapshot = MemorySnapshot(opaqueJson = empty); persistenceFailure = null; clearing = false
                        main.post { callback(SaveOutcome.Saved) }
                    } else { persistenceFailure = "clear_save_failed"; clearing = false; main.post { callback(SaveOutcome.Failed("clear_save_failed")) } }
                }
            }
        }
    }

    /**
     * ConflictReloaded means the save was refused because the stored file had changed, and the
     * snapshot now shows what is on disk.
     */
    sealed class SaveOutcome {
        object Saved : SaveOutcome(); object ConflictReloaded : SaveOutcome()
        data class Failed(val code: String) : SaveOutcome()
    }

    private fun parseEntriesForDisplay(opaqueJson: String): List<MemoryEntry> {
        // Returns an empty list when the text does not parse as JSON, before it is projected.
        Json.parse(opaqueJson) ?: return emptyList()
        return SnapshotCodec.projectEntries(opaqueJson)
    }

    companion object {
        @Volatile private var instance: MemoryRepository? = null
        /**
         * Double-checked locking on the companion. Keeping the application context means the
         * instance does not hold on to a short-lived Activity or Service.
         */
        fun get(context: Context): MemoryRepository = instance ?: synchronized(this) {
            instance ?: MemoryRepository(context.applicationContext).also { instance = it }
        }
    }
}
