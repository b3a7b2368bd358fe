/*
 * Downloads a media file into the storage's partial slot, checks its byte count and lowercase
 * SHA-256 hex against the descriptor, and only then commits it to the active slot. An existing
 * partial is resumed by passing its size as the start offset, and it is appended to only when the
 * remote source reports the range was accepted. An active file is reused when its key is already
 * in validatedKeys or re-hashing it matches; otherwise it is deleted and fetched again.
 * validatedKeys is in-memory state shared by download and prune, so each key is hashed at most
 * once per instance until pruned.
 */
package br.com.taldevex.player.media

import java.security.MessageDigest

/** Verifies checksum/size and activates downloads atomically. Already-active verified files are never re-downloaded. */
class MediaDownloadManager(
    private val storage: LocalMediaStorage,
    private val remoteSource: RemoteMediaSource = HttpsRemoteMediaSource(),
) {
    /**
     * Keys whose active file passed the size and hash checks in this instance; lost when the
     * instance is discarded.
     */
    private val validatedKeys = mutableSetOf<String>()

    fun download(descriptor: MediaDownloadDescriptor): MediaDownloadResult {
        if (storage.activeExists(descriptor.key)) {
            if (descriptor.key in validatedKeys || validateActive(descriptor)) {
                validatedKeys += descriptor.key
                return MediaDownloadResult.AlreadyAvailable
            }
            // The active copy failed validation, so it is removed and the download starts over.
            storage.deleteActive(descriptor.key)
        }
        // The check asks for the full expected size, even when part of the file is already stored.
        if (!MediaCachePolicy.hasSpace(storage.capacity().availableBytes, descriptor.expectedSizeBytes)) {
            return MediaDownloadResult.InsufficientSpace
        }
        return try {
            val partialBytes = storage.partialSize(descriptor.key)
            val response = remoteSource.open(descriptor.sourceUrl, partialBytes)
            // A refused range overwrites the partial from byte zero: 400 bytes stored but range
            // refused means append is false and the whole body is rewritten.
            val append = partialBytes > 0L && response.rangeAccepted
            response.input.use { input ->
                storage.openPartialOutput(descriptor.key, append).use { output -> input.copyTo(output) }
            }
            // Expected 1000 passes with 400 existing bytes plus 600 appended.
            if (storage.partialSize(descriptor.key) != descriptor.expectedSizeBytes) {
                return failAndDelete(descriptor.key, "Size mismatch")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            storage.openPartialInput(descriptor.key)?.use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var read = input.read(buffer)
                while (read >= 0) {
                    if (read > 0) digest.update(buffer, 0, read)
                    read = input.read(buffer)
                }
            } ?: return failAndDelete(descriptor.key, "Partial file disappeared")
            // Two hex digits per byte, so 64 characters, compared ignoring case.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(descriptor.expectedSha256, ignoreCase = true)) {
                return failAndDelete(descriptor.key, "Hash mismatch")
            }
            if (!storage.commit(descriptor.key)) {
                return failAndDelete(descriptor.key, "Atomic activation failed")
            }
            validatedKeys += descriptor.key
            MediaDownloadResult.Downloaded
        } catch (error: Exception) {
            MediaDownloadResult.Failed("${error.javaClass.simpleName}: ${error.message ?: "download failed"}")
        }
    }

    /**
     * Only active files are removed; partial files are left in place.
     */
    fun prune(keepKeys: Set<String>) {
        storage.activeKeys().filterNot(keepKeys::contains).forEach(storage::deleteActive)
        validatedKeys.retainAll(keepKeys)
    }

    private fun validateActive(descriptor: MediaDownloadDescriptor): Boolean {
        // The size check runs first so a wrong-sized file is never hashed.
        if (storage.activeSize(descriptor.key) != descriptor.expectedSizeBytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        storage.openActive(descriptor.key)?.use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var read = input.read(buffer)
            while (read >= 0) {
                if (read > 0) digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        } ?: return false
        return digest.digest().joinToString("") { "%02x".format(it) }
            .equals(descriptor.expectedSha256, ignoreCase = true)
    }

    /**
     * Failed checks drop the partial so the next attempt restarts from zero.
     */
    private fun failAndDelete(key: String, reason: String) = run {
        storage.deletePartial(key)
        MediaDownloadResult.Failed(reason)
    }
}
