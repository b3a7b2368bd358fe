/*
 * Describes one download: its cache key, source URL, expected size and SHA-256 digest.
 */
package br.com.taldevex.player.media

data class MediaDownloadDescriptor(
    val key: String,
    val sourceUrl: String,
    val expectedSizeBytes: Long,
    val expectedSha256: String
)
