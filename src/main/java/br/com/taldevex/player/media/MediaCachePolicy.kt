/*
 * Pure helpers for choosing storage, checking free space, turning keys into file names and
 * hex-encoding SHA-256.
 */
package br.com.taldevex.player.media

import java.security.MessageDigest

object MediaCachePolicy {
    const val DEFAULT_SAFETY_RESERVE_BYTES = 512L * 1024L * 1024L

    /**
     * With no usable internal candidate the result is INTERNAL regardless. A non-automatic
     * external request wins only when it is usable.
     */
    fun selectStorage(requested: MediaStorageMode, candidates: List<StorageCandidate>): MediaStorageMode {
        val internal = candidates.firstOrNull { it.mode == MediaStorageMode.INTERNAL && it.available && it.writable }
            ?: return MediaStorageMode.INTERNAL
        if (requested == MediaStorageMode.AUTOMATIC || requested == MediaStorageMode.INTERNAL) return internal.mode
        return candidates.firstOrNull { it.mode == requested && it.available && it.writable }?.mode
            ?: internal.mode
    }

    /**
     * With the 512 MiB reserve, an expected 100 MiB needs 612 MiB available. Null space or
     * negative inputs give false.
     */
    fun hasSpace(availableBytes: Long?, expectedBytes: Long, reserveBytes: Long = DEFAULT_SAFETY_RESERVE_BYTES) =
        expectedBytes >= 0L && reserveBytes >= 0L && availableBytes != null &&
            availableBytes >= expectedBytes + reserveBytes

    /**
     * For example, "a b/c.mp4" becomes "a_b_c.mp4", and the result is cut to 120 characters.
     */
    fun safeKey(value: String): String =
        value.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
