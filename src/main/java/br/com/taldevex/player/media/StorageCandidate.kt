/*
 * One storage mode and whether it is available and writable.
 */
package br.com.taldevex.player.media

data class StorageCandidate(
    val mode: MediaStorageMode,
    val available: Boolean,
    val writable: Boolean,
)
