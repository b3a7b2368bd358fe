/*
 * Opened download stream plus whether the requested start offset was honoured.
 */
package br.com.taldevex.player.media

import java.io.InputStream

data class RemoteMediaResponse(val input: InputStream, val rangeAccepted: Boolean)
