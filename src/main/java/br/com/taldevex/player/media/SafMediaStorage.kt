/*
 * Stores cached media on a user-picked USB or SD tree through the Storage Access Framework.
 * Construction resolves the tree and finds or creates FourTV/media, cache, temp and logs beneath
 * it. Downloads are written to a key's ".part" document in media. That document becomes the active
 * file only when commit renames it to the sanitized key name, after deleting any previous active
 * copy. Both names come from MediaCachePolicy.safeKey, so every lookup shares one key mapping.
 * Capacity combines StatFs figures for the mounted volume with the summed size of files in media.
 */
package br.com.taldevex.player.media

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

class SafMediaStorage(
    context: Context,
    treeUri: Uri,
    override val mode: MediaStorageMode,
) : LocalMediaStorage {
    override val description: String
    private val selectedTree: DocumentFile
    private val resolver: ContentResolver
    private val root: DocumentFile
    private val media: DocumentFile
    private val cache: DocumentFile
    private val temp: DocumentFile
    private val logs: DocumentFile
    override fun capacity(): StorageCapacity {
        val stats = volumeStats()
        // Counts only files directly in media, .part files included; subdirectories add zero.
        val cached = media.listFiles().sumOf { if (it.isFile) it.length() else 0L }
        return StorageCapacity(stats?.totalBytes, cached, stats?.availableBytes)
    }

    init {
        // Only removable modes are accepted; any other mode fails with IllegalArgumentException
        // before any directory is touched.
        require(mode == MediaStorageMode.USB || mode == MediaStorageMode.SD)
        resolver = context.contentResolver
        selectedTree = DocumentFile.fromTreeUri(context, treeUri)
            ?: throw IllegalArgumentException("Invalid Storage Access Framework tree URI")
        // The root must exist before its children, so this order matters; a failed create throws
        // from the constructor.
        root = directory(selectedTree, "FourTV")
        media = directory(root, "media")
        cache = directory(root, "cache")
        temp = directory(root, "temp")
        logs = directory(root, "logs")
        description = if (mode == MediaStorageMode.USB) "Pendrive USB" else "Cartão SD"
    }

    override fun partialSize(key: String): Long = partial(key)?.length() ?: 0L

    /**
     * Reuses an existing partial document; mode "wa" appends to resume a download, while "w"
     * truncates to restart it.
     */
    @Throws(FileNotFoundException::class)
    override fun openPartialOutput(key: String, append: Boolean): OutputStream =
        (partial(key) ?: media.createFile("application/octet-stream", partialName(key))
            ?: throw IllegalStateException("Cannot create SAF partial file"))
            .let { document ->
                resolver.openOutputStream(document.uri, if (append) "wa" else "w")
                    ?: throw IllegalStateException("Cannot open SAF partial file")
            }

    @Throws(FileNotFoundException::class)
    override fun openPartialInput(key: String): InputStream? =
        partial(key)?.let { resolver.openInputStream(it.uri) }

    override fun openActive(key: String): InputStream? =
        active(key)?.let { resolver.openInputStream(it.uri) }

    override fun activeSize(key: String): Long? = active(key)?.takeIf(DocumentFile::isFile)?.length()

    override fun activeExists(key: String): Boolean = active(key)?.isFile == true

    /**
     * An absent file counts as deleted, so callers see true.
     */
    override fun deletePartial(key: String): Boolean = partial(key)?.delete() ?: true

    override fun deleteActive(key: String): Boolean = active(key)?.delete() ?: true

    override fun activeKeys(): Set<String> = media.listFiles()
        .asSequence()
        .filter(DocumentFile::isFile)
        .mapNotNull(DocumentFile::getName)
        .filterNot { it.endsWith(PARTIAL_SUFFIX) }
        .toSet()

    /**
     * Returns false without touching the active file if no partial exists; if the rename then
     * fails, the old active copy is already gone.
     */
    override fun commit(key: String): Boolean {
        val partialDocument = partial(key) ?: return false
        active(key)?.delete()
        return partialDocument.renameTo(MediaCachePolicy.safeKey(key))
    }

    private fun active(key: String): DocumentFile? = media.findFile(MediaCachePolicy.safeKey(key))

    private fun partial(key: String): DocumentFile? = media.findFile(partialName(key))

    private fun partialName(key: String): String = MediaCachePolicy.safeKey(key) + PARTIAL_SUFFIX

    // Maps the tree's volume id ("primary" or a volume UUID) to its mount point to read capacity.
    private fun volumeStats(): StatFs? = runCatching {
        // A tree document id such as "primary:Movies" yields "primary"; any failure here makes
        // capacity report null totals.
        val volumeId = DocumentsContract.getTreeDocumentId(selectedTree.uri).substringBefore(':')
        val path = if (volumeId.equals("primary", ignoreCase = true)) Environment.getExternalStorageDirectory()
        else File("/storage", volumeId)
        require(path.exists()) { "Storage volume is not mounted" }
        StatFs(path.absolutePath)
    }.getOrNull()

    private fun directory(parent: DocumentFile, name: String): DocumentFile =
        (parent.findFile(name)?.takeIf(DocumentFile::isDirectory) ?: parent.createDirectory(name)
            ?: throw IllegalStateException("Cannot create FourTV/$name"))

    companion object {
        private const val PARTIAL_SUFFIX = ".part"
    }
}
