/*
 * Byte counts for a volume; total and available are null when unknown.
 */
package br.com.taldevex.player.media

data class StorageCapacity(
    val totalBytes: Long?,
    val usedByFourTvBytes: Long,
    val availableBytes: Long?,
)
