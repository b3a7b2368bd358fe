/*
 * Tracks whether the current main-frame page is the bundled player. Each navigation overwrites an
 * atomic flag with the URL check, clear() resets the flag, and isTrusted() reads it from any
 * thread.
 */
package br.com.taldevex.player

import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

internal class TrustedPlayerOriginState(private val assetHost: String) {
    private val trusted = AtomicBoolean(false)

    fun onMainFrameNavigation(url: String?) = trusted.set(isBundledPlayerUrl(url))
    fun clear() = trusted.set(false)
    fun isTrusted(): Boolean = trusted.get()

    private fun isBundledPlayerUrl(value: String?): Boolean {
        // A null or unparseable URL gives false.
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        val portOk = uri.port == -1 || uri.port == 443
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals(assetHost, ignoreCase = true) &&
            portOk &&
            uri.path?.startsWith("/assets/www/") == true
    }
}
