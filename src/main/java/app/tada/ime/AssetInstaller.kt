/*
 * Installs the rime data packed under APK assets into filesDir/rime-data and reports the result as
 * an Outcome. ensure parses the manifest, then returns UpToDate only when the marker matches
 * bundleId and every listed file passes isUpToDate. Otherwise it copies and hashes each asset into
 * a staging directory and swaps it in by rename, keeping the old directory as a backup. The marker
 * is written only after the swap succeeds. failStaging is the shared exit that deletes staging and
 * logs the code.
 */
package app.tada.ime

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * App 内签信的公开 bundle 安装器：从 APK assets/rime/ 读取、逐文件 SHA-256
 * 校验、原子切换到 filesDir/rime-data。
 *
 * 安全契约：
 *  - 写入白名单：只写 filesDir/rime-data（及其 staging 同级目录）。
 *  - 路径校验：拒绝绝对路径、开头反斜杠、`..`、盘符。
 *  - 仅 SHA-256。不碰网络。
 *  - 日志只写 code。
 */
object AssetInstaller {

    /**
     * Installed.files counts files copied and verified. Failed codes from failStaging are also
     * emitted through LogCodes, but earlier manifest and marker failures are not logged.
     */
    sealed class Outcome {
        data class Installed(val bundleId: String, val files: Int) : Outcome()
        object UpToDate : Outcome()
        data class Failed(val code: String) : Outcome()
    }

    private const val ASSET_ROOT = "rime"
    private const val MANIFEST = "bundle-manifest.json"
    private const val DATA_DIR = "rime-data"
    /**
     * Holds the bundleId of the last completed install and is the first thing the up-to-date check
     * compares.
     */
    private const val MARKER = "rime-data.bundle"

    /**
     * 返回前保证：要么 filesDir/rime-data 是与 bundleId 一致的完整已校验 bundle；要么明确 Failed。
     * 不把"部分成功"当成功。
     */
    fun ensure(context: Context): Outcome {
        val manifestText = try {
            context.assets.open("$ASSET_ROOT/$MANIFEST").use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (_: Exception) {
            return Outcome.Failed("manifest_missing")
        }
        val parsed = Json.parse(manifestText) ?: return Outcome.Failed("manifest_bad")
        val root = parsed.asObj()
        val bundleId = root["bundleId"].asString() ?: return Outcome.Failed("manifest_bad")
        // A missing or non-integer version yields null, which also fails the != 1 test.
        val version = root["version"].asInt()
        if (version != 1) return Outcome.Failed("manifest_version_unsupported")
        val files = root["files"].asArr()
        if (files.isEmpty()) return Outcome.Failed("manifest_bad")

        val marker = File(context.filesDir, MARKER)
        val dataDir = File(context.filesDir, DATA_DIR)
        // Files present in rime-data but absent from the manifest are not checked, so they survive
        // an UpToDate result.
        if (marker.isFile && marker.readText().trim() == bundleId && dataDir.isDirectory && files.all { isUpToDate(dataDir, it) }) {
            return Outcome.UpToDate
        }

        // 先装进 staging，全部校验通过后再原子切换（rename）
        val staging = File(context.filesDir, "$DATA_DIR.staging-${bundleId.take(12)}")
        // Clears leftovers from an earlier interrupted run so stale files cannot be swapped in.
        staging.deleteRecursively()
        // mkdirs returns false when the directory already exists, so isDirectory is what tells
        // real failure apart.
        if (!staging.mkdirs() && !staging.isDirectory) return Outcome.Failed("staging_failed")

        var installed = 0
        for (item in files) {
            val spec = item.asObj()
            val relPath = spec["path"].asString() ?: return failStaging(staging, "manifest_bad")
            val bytes = spec["bytes"].asInt() ?: return failStaging(staging, "manifest_bad")
            val sha = spec["sha256"].asString() ?: return failStaging(staging, "manifest_bad")
            // The path is validated before File(staging, relPath) is built, so a manifest entry
            // such as "../x" cannot write outside staging.
            if (!isSafeRelativePath(relPath)) return failStaging(staging, "path_unsafe")

            val dest = File(staging, relPath)
            dest.parentFile?.mkdirs()
            val digest = MessageDigest.getInstance("SHA-256")
            var written = 0L
            try {
                context.assets.open("$ASSET_ROOT/$relPath").use { input ->
                    FileOutputStream(dest).use { output ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            // read returns -1 at end of stream, and any n <= 0 ends the copy.
                            if (n <= 0) break
                            digest.update(buf, 0, n)
                            output.write(buf, 0, n)
                            written += n
                        }
                        output.flush()
                    }
                }
            } catch (_: Exception) {
                return failStaging(staging, "copy_failed")
            }
            // For example, a manifest entry of 1024 bytes against a 1000-byte asset fails here
            // before the hash is compared.
            if (written != bytes.toLong()) return failStaging(staging, "size_mismatch")
            // Each byte becomes two lowercase hex digits, so the manifest hash is lowercased
            // before comparison.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (actual != sha.lowercase()) return failStaging(staging, "hash_mismatch")
            installed++
        }

        // 全部校验通过 → 原子切换：把旧 rime-data 移走，新的 staging 改名为 rime-data
        val backup = File(context.filesDir, "$DATA_DIR.previous")
        backup.deleteRecursively()
        // If this rename fails, nothing has moved yet and only staging is discarded.
        if (dataDir.isDirectory && !dataDir.renameTo(backup)) return failStaging(staging, "switch_failed")
        // Rollback is attempted only when the old directory was actually moved to backup.
        if (!staging.renameTo(dataDir)) {
            // 回滚：把旧目录挪回
            if (backup.isDirectory) backup.renameTo(dataDir)
            return failStaging(staging, "switch_failed")
        }
        // The backup is deleted only once the new directory is in place.
        backup.deleteRecursively()
        // If this write fails, rime-data is already new but the marker is stale, so the next
        // ensure reinstalls.
        try { marker.writeText(bundleId) } catch (_: Exception) {
            return Outcome.Failed("marker_write_failed")
        }
        LogCodes.emit("public_data_installed")
        return Outcome.Installed(bundleId, installed)
    }

    /**
     * Returns false on any missing field, unsafe path, absent file, size difference or I/O error.
     * The cheap length check runs before the full file is hashed.
     */
    private fun isUpToDate(dataDir: File, item: JsonValue): Boolean {
        val spec = item.asObj()
        val path = spec["path"].asString() ?: return false
        if (!isSafeRelativePath(path)) return false
        val sha = spec["sha256"].asString() ?: return false
        val file = File(dataDir, path)
        return try {
            if (!file.isFile) return false
            val bytes = spec["bytes"].asInt() ?: return false
            if (file.length() != bytes.toLong()) return false
            // 大小一致后再重算 SHA-256 与清单比对
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    if (n > 0) digest.update(buf, 0, n)
                }
            }
            digest.digest().joinToString("") { "%02x".format(it) } == sha.lowercase()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Every failure after staging exists goes through here, so no partial staging directory is
     * left behind.
     */
    private fun failStaging(staging: File, code: String): Outcome {
        staging.deleteRecursively()
        LogCodes.emit(code)
        return Outcome.Failed(code)
    }

    /** 拒绝绝对路径、开头反斜杠、空段、`.` 与 `..` 段、盘符、NUL。 */
    private fun isSafeRelativePath(path: String): Boolean {
        // ':' covers drive letters. Splitting on '/' turns "a//b" into an empty segment, which the
        // segment check at the end rejects along with "." and "..".
        if (path.isEmpty() || path.length > 512) return false
        if (path.startsWith("/") || path.startsWith("\\")) return false
        if (path.contains(':') || path.contains('\u0000')) return false
        val segments = path.split('/')
        return segments.all { it.isNotEmpty() && it != "." && it != ".." }
    }
}
