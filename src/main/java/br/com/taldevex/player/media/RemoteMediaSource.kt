/*
 * Contract for opening a source URL from a byte offset.
 */
package br.com.taldevex.player.media

import java.io.IOException

fun interface RemoteMediaSource {
    @Throws(IOException::class)
    fun open(sourceUrl: String, offsetBytes: Long): RemoteMediaResponse
}
