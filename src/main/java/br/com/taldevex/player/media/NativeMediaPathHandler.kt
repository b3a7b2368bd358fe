/*
 * Serves active media files to a WebView through WebViewAssetLoader, using the decoded request
 * path, stripped of any query, as the storage key. Blank keys, or keys that
 * MediaCachePolicy.safeKey would change, are refused with null. Storage is resolved again on each
 * request.
 */
package br.com.taldevex.player.media

import android.net.Uri
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.net.URLConnection

/** Serves committed media files to the WebView by key, without exposing paths to JavaScript. */
class NativeMediaPathHandler(
    private val coordinator: MediaStorageCoordinator,
) : WebViewAssetLoader.PathHandler {
    override fun handle(path: String): WebResourceResponse? {
        val key = Uri.decode(path).substringBefore('?')
        if (key.isBlank() || key != MediaCachePolicy.safeKey(key)) return null
        val input = coordinator.resolve().openActive(key) ?: return null
        val mimeType = URLConnection.guessContentTypeFromName(key) ?: "application/octet-stream"
        return WebResourceResponse(mimeType, null, input).apply {
            // no-store stops the WebView caching media bytes.
            setResponseHeaders(mapOf("Cache-Control" to "no-store", "Accept-Ranges" to "bytes"))
        }
    }
}
