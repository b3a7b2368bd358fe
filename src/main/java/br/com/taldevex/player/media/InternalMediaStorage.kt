/*
 * Stores media in app-private storage under FourTV/media, writing each download to a .part file
 * per key that commit() promotes to the active file. Keys pass through safeKey, so activeKeys
 * returns sanitized names, and keys that differ only in replaced characters share a file. Deletes
 * report success when the file is already absent.
 */
package br.com.taldevex.player.media

import android.content.Context
import android.os.StatFs
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

internal class InternalMediaStorage(context: Context) : LocalMediaStorage {
    override val mode = MediaStorageMode.INTERNAL
    override val description = "Memória interna"

    private val root = File(context.filesDir, "FourTV")
    private val media = File(root, "media")
    private val cache = File(root, "cache")
    private val temp = File(root, "temp")
    private val logs = File(root, "logs")

    init {
        listOf(media, cache, temp, logs).forEach {
            // Throws IllegalArgumentException if any directory cannot be created, so construction
            // stops early.
            require(it.exists() || it.mkdirs()) { "Cannot create ${it.path}" }
        }
    }

    override fun capacity(): StorageCapacity {
        val stats = StatFs(root.absolutePath)
        // Used bytes count only files under media, while the total and available figures come from
        // the whole filesystem.
        val used = media.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        return StorageCapacity(stats.totalBytes, used, stats.availableBytes)
    }

    override fun partialSize(key: String): Long = partial(key).takeIf { it.isFile }?.length() ?: 0L

    override fun openPartialOutput(key: String, append: Boolean): OutputStream =
        FileOutputStream(partial(key), append)

    override fun openPartialInput(key: String): InputStream? =
        partial(key).takeIf { it.isFile }?.inputStream()

    override fun openActive(key: String): InputStream? =
        active(key).takeIf { it.isFile }?.inputStream()

    override fun activeSize(key: String): Long? = active(key).takeIf { it.isFile }?.length()

    override fun activeExists(key: String): Boolean = active(key).isFile

    override fun deletePartial(key: String): Boolean = !partial(key).exists() || partial(key).delete()

    override fun deleteActive(key: String): Boolean = !active(key).exists() || active(key).delete()

    /**
     * Partial files are left out by their suffix.
     */
    override fun activeKeys(): Set<String> =
        media.listFiles()?.filter { it.isFile && !it.name.endsWith(PARTIAL_SUFFIX) }
            ?.map { it.name }?.toSet() ?: emptySet()

    /**
     * Returns false when no partial file exists for the key.
     */
    override fun commit(key: String): Boolean {
        val partial = partial(key)
        val active = active(key)
        if (!partial.isFile) return false
        // The existing active file is removed first. If that fails, the partial file is left
        // untouched.
        if (active.exists() && !active.delete()) return false
        if (partial.renameTo(active)) return true
        // Rename failed: fall back to copying the partial file, then removing it
        partial.inputStream().use { input -> active.outputStream().use { output -> input.copyTo(output) } }
        // After the copy, the result depends on whether the partial file can be deleted.
        return partial.delete()
    }

    private fun active(key: String) = File(media, MediaCachePolicy.safeKey(key))
    private fun partial(key: String) = File(media, "${MediaCachePolicy.safeKey(key)}$PARTIAL_SUFFIX")

    companion object {
        private const val PARTIAL_SUFFIX = ".part"
    }
}
