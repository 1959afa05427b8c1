package app.tada.ime

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The engine's memory at rest: SnapshotCodec's frame, sealed with AES-GCM in filesDir (left out
 * of backups by res/xml). The random key lives in noBackupFilesDir, so a restored backup never
 * carries it. A save goes through a temporary file and a rename, so no half file is left behind.
 */
class EncryptedMemoryStore(context: Context) {
    private val file = File(context.filesDir, FILE_NAME)
    private val keyFile = File(context.noBackupFilesDir, "tada-memory.key")

    data class Load(val ok: Boolean, val code: String = "", val snapshot: MemorySnapshot = MemorySnapshot(), val hash: String = "")

    sealed class Save {
        object Saved : Save()
        data class Failed(val code: String) : Save()
    }

    /** No file yet is ok with an empty snapshot and an empty hash. */
    fun loadOpaque(): Load {
        if (!file.isFile) return Load(ok = true)
        val bytes = try { file.readBytes() } catch (_: Exception) { return Load(ok = false, code = "read_failed") }
        val text = try { decrypt(bytes).toString(Charsets.UTF_8) } catch (_: Exception) {
            return Load(ok = false, code = "decrypt_failed")
        }
        return when (val decoded = SnapshotCodec.decode(text)) {
            is SnapshotCodec.DecodeResult.Failure -> Load(ok = false, code = decoded.code)
            is SnapshotCodec.DecodeResult.Success -> Load(ok = true, snapshot = decoded.snapshot, hash = hash(bytes))
        }
    }

    /** Refuses with conflict_reload_required when the file changed since expectedHash was read. */
    fun saveOpaque(opaqueJson: String, projection: List<MemoryEntry>, expectedHash: String): Save {
        if (fileHash() != expectedHash) return Save.Failed("conflict_reload_required")
        val framed = SnapshotCodec.encode(MemorySnapshot(projection, opaqueJson))
        val temp = File(file.path + ".tmp")
        return try {
            temp.writeBytes(encrypt(framed.toByteArray(Charsets.UTF_8)))
            if (!temp.renameTo(file)) { temp.delete(); return Save.Failed("write_failed") }
            Save.Saved
        } catch (_: Exception) {
            temp.delete()
            Save.Failed("write_failed")
        }
    }

    fun fileHash(): String = if (file.isFile) hash(file.readBytes()) else ""

    fun clearConfirmed(): Boolean = !file.exists() || file.delete()

    private fun hash(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun key(): SecretKeySpec {
        if (!keyFile.isFile) {
            keyFile.parentFile?.mkdirs()
            keyFile.writeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
        }
        return SecretKeySpec(keyFile.readBytes(), "AES")
    }

    /** The 12-byte nonce comes first, then the sealed bytes with their tag. */
    private fun encrypt(plain: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, nonce))
        return nonce + cipher.doFinal(plain)
    }

    private fun decrypt(sealed: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, sealed, 0, NONCE_BYTES))
        return cipher.doFinal(sealed, NONCE_BYTES, sealed.size - NONCE_BYTES)
    }

    private companion object {
        const val FILE_NAME = "tada-memory.enc"
        const val TRANSFORM = "AES/GCM/NoPadding"
        const val NONCE_BYTES = 12
        const val TAG_BITS = 128
    }
}
