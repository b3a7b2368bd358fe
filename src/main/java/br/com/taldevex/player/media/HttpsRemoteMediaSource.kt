/*
 * Opens an HTTPS media stream and can resume at a byte offset through a Range header. A non-2xx
 * response disconnects and throws. Otherwise the connection is disconnected when the returned
 * stream is closed, so callers must close it.
 */
package br.com.taldevex.player.media

import java.io.FilterInputStream
import java.net.HttpURLConnection
import java.net.URL

internal class HttpsRemoteMediaSource : RemoteMediaSource {
    override fun open(sourceUrl: String, offsetBytes: Long): RemoteMediaResponse {
        val url = URL(sourceUrl)
        require(url.protocol == "https") { "Only HTTPS media is accepted" }
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        connection.instanceFollowRedirects = true
        if (offsetBytes > 0L) connection.setRequestProperty("Range", "bytes=$offsetBytes-")
        val code = connection.responseCode
        if (code !in 200..299) {
            connection.disconnect()
            error("Media server returned HTTP $code")
        }
        val stream = object : FilterInputStream(connection.inputStream) {
            override fun close() {
                try {
                    super.close()
                } finally {
                    connection.disconnect()
                }
            }
        }
        // Resume is reported only for a 206 reply. A 200 reply to a Range request means the body
        // starts at byte zero.
        return RemoteMediaResponse(stream, offsetBytes > 0L && code == HttpURLConnection.HTTP_PARTIAL)
    }
}
