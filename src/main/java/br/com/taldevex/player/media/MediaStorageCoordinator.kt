/*
 * Keeps the media storage mode and, for USB or SD, a document-tree URI in private shared
 * preferences, and turns them into a LocalMediaStorage. The intent from selectionIntent is
 * launched and its result passed to persistExternalSelection, which takes the persistable
 * permission before saving anything. resolve falls back to internal storage when the mode is
 * AUTOMATIC or INTERNAL, no URI is saved, read and write permission on that exact URI is no longer
 * held, or building SafMediaStorage throws.
 */
package br.com.taldevex.player.media

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

/** Centralizes the USB/SD → internal cache fallback chain. */
class MediaStorageCoordinator(context: Context) {
    private val applicationContext = context.applicationContext
    private val preferences: SharedPreferences =
        applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun configuredMode(): MediaStorageMode =
        runCatching {
            // A stored name that matches no constant makes valueOf throw, which yields AUTOMATIC.
            MediaStorageMode.valueOf(preferences.getString(KEY_MODE, MediaStorageMode.AUTOMATIC.name).orEmpty())
        }.getOrDefault(MediaStorageMode.AUTOMATIC)

    fun selectionIntent(): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
        )

    fun persistExternalSelection(mode: MediaStorageMode, uri: Uri, resultFlags: Int): Boolean {
        // Any other mode throws IllegalArgumentException.
        require(mode == MediaStorageMode.USB || mode == MediaStorageMode.SD)
        return try {
            applicationContext.contentResolver.takePersistableUriPermission(
                uri,
                resultFlags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
            )
            preferences.edit().putString(KEY_MODE, mode.name).putString(KEY_TREE_URI, uri.toString()).apply()
            true
        } catch (e: SecurityException) {
            // On failure neither mode nor URI is saved.
            false
        }
    }

    fun useInternal() = preferences.edit().putString(KEY_MODE, MediaStorageMode.INTERNAL.name).remove(KEY_TREE_URI).apply()

    /**
     * Unlike useInternal, this keeps the saved tree URI.
     */
    fun useAutomatic() = preferences.edit().putString(KEY_MODE, MediaStorageMode.AUTOMATIC.name).apply()

    fun resolve(): LocalMediaStorage {
        val internal = InternalMediaStorage(applicationContext)
        val mode = configuredMode()
        if (mode == MediaStorageMode.AUTOMATIC || mode == MediaStorageMode.INTERNAL) return internal
        val treeUri = preferences.getString(KEY_TREE_URI, null)?.let(Uri::parse) ?: return internal
        val permitted = applicationContext.contentResolver.persistedUriPermissions.any {
            it.uri == treeUri && it.isReadPermission && it.isWritePermission
        }
        if (!permitted) return internal
        return runCatching { SafMediaStorage(applicationContext, treeUri, mode) }
            .getOrDefault(internal)
    }

    companion object {
        private const val PREFERENCES = "fourtv-media-storage"
        private const val KEY_MODE = "mode"
        private const val KEY_TREE_URI = "tree-uri"
    }
}
