/*
 * Outcomes of one download call: reuse, fresh commit, no space, or failure with reason.
 */
package br.com.taldevex.player.media

sealed class MediaDownloadResult {
    data object AlreadyAvailable : MediaDownloadResult()
    data object Downloaded : MediaDownloadResult()
    data object InsufficientSpace : MediaDownloadResult()
    data class Failed(val reason: String) : MediaDownloadResult()
}
