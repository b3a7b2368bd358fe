package br.com.taldevex.player.media

internal data class MediaDownloadDescriptor(
    val key: String,
    val sourceUrl: String,
    val expectedSizeBytes: Long,
    val expectedSha256: String
)
