package app.tada.ime

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Owns one engine core over the installed dictionary data (dataDir) and its scratch space
 * (workDir). Requests run one at a time on the engine's own thread; replies are parsed with
 * EngineProtocol.parseResponse and handed back on the main thread, unless the caller asks for
 * the reply on the engine thread because it is itself waiting for it off the main thread.
 */
class NativeEngine(private val dataDir: String, private val workDir: String) {
    sealed class Outcome {
        data class Ok(val response: EngineResponse) : Outcome()
        data class Failure(val code: String) : Outcome()
    }

    private val thread: ExecutorService = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "tada-ime-engine") }
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var core: EngineCore? = null

    /** Opens the core; fails with the core's code when the installed data is missing or bad. */
    fun start(callback: (Outcome) -> Unit) = run(false, callback) {
        val opened = EngineCore(dataDir, workDir)
        val response = EngineProtocol.parseResponse(opened.start())
        if (response.ok) { core = opened; Outcome.Ok(response) } else Outcome.Failure(response.error.ifEmpty { "engine_start_failed" })
    }

    fun request(json: String, replyOnEngineThread: Boolean = false, callback: (Outcome) -> Unit) =
        run(replyOnEngineThread, callback) {
            core?.let { Outcome.Ok(EngineProtocol.parseResponse(it.handle(json))) } ?: Outcome.Failure("engine_not_started")
        }

    fun close() {
        core = null
        thread.shutdown()
    }

    private fun run(replyOnEngineThread: Boolean, callback: (Outcome) -> Unit, call: () -> Outcome) {
        fun deliver(outcome: Outcome) = if (replyOnEngineThread) callback(outcome) else { main.post { callback(outcome) }; Unit }
        try {
            thread.execute { deliver(try { call() } catch (_: Exception) { Outcome.Failure("engine_failed") }) }
        } catch (_: RejectedExecutionException) {
            deliver(Outcome.Failure("engine_closed"))
        }
    }
}
