package br.com.taldevex.player

import android.util.Log
import android.webkit.JavascriptInterface
import br.com.taldevex.player.media.MediaDownloadDescriptor
import br.com.taldevex.player.media.MediaDownloadManager
import br.com.taldevex.player.media.MediaStorageCoordinator
import br.com.taldevex.player.media.MediaStorageMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Log tag for the native settings bridge.
 */
private const val TAG = "FourTvNativeSettings"

/**
 * The page's calls into native settings, media and identity. Each method answers only while the
 * main frame shows the bundled player; otherwise it refuses with no effect and no data.
 */
class NativeSettingsBridge internal constructor(
    private val activity: MainActivity,
    private val originState: TrustedPlayerOriginState,
    private val coordinator: MediaStorageCoordinator,
) {
    private val startupPreferences = StartupPreferences(activity)
    private val identity = DeviceIdentityManager(activity)
    private var downloads: MediaDownloadManager? = null
    private var downloadsMode: MediaStorageMode? = null

    @JavascriptInterface
    fun isStartOnBootEnabled(): Boolean = trusted(false) { startupPreferences.isStartOnBootEnabled() }

    @JavascriptInterface
    fun setStartOnBootEnabled(enabled: Boolean): Boolean = trusted(false) {
        startupPreferences.setStartOnBootEnabled(enabled)
        true
    }

    @JavascriptInterface
    fun getMediaStorageStatus(): String? = trusted(null) {
        val storage = coordinator.resolve()
        val capacity = storage.capacity()
        JSONObject()
            .put("configuredMode", coordinator.configuredMode().name)
            .put("mode", storage.mode.name)
            .put("description", storage.description)
            .put("totalBytes", capacity.totalBytes ?: JSONObject.NULL)
            .put("usedByFourTvBytes", capacity.usedByFourTvBytes)
            .put("availableBytes", capacity.availableBytes ?: JSONObject.NULL)
            .toString()
    }

    /** AUTOMATIC and INTERNAL apply at once; USB and SD open the folder picker. */
    @JavascriptInterface
    fun setMediaStorageMode(mode: String): Boolean = trusted(false) {
        when (val selected = MediaStorageMode.entries.firstOrNull { it.name == mode }) {
            null -> false
            MediaStorageMode.AUTOMATIC -> true.also { coordinator.useAutomatic() }
            MediaStorageMode.INTERNAL -> true.also { coordinator.useInternal() }
            else -> true.also { activity.selectStorageFolder(selected) }
        }
    }

    @JavascriptInterface
    fun describeDevice(): String? = trusted(null) { identity.describe().toString() }

    /** Returns {"signature": …}, or {"error": …} when the challenge is refused. */
    @JavascriptInterface
    fun createSessionProof(
        challengeId: String, nonce: String, tenantId: String, screenId: String,
        credentialId: String, keyId: String, purpose: String, expiresAtUnixSeconds: Long,
    ): String? = trusted(null) {
        try {
            JSONObject().put(
                "signature",
                identity.createSessionProof(
                    challengeId, nonce, tenantId, screenId, credentialId, keyId, purpose, expiresAtUnixSeconds,
                ),
            )
        } catch (refusal: IllegalArgumentException) {
            JSONObject().put("error", refusal.message)
        }.toString()
    }

    /** Runs on the bridge's thread; returns the MediaDownloadResult as text. */
    @JavascriptInterface
    fun downloadMedia(key: String, sourceUrl: String, expectedSizeBytes: Long, expectedSha256: String): String? =
        trusted(null) {
            downloadManager().download(MediaDownloadDescriptor(key, sourceUrl, expectedSizeBytes, expectedSha256))
                .toString()
        }

    /** keepKeysJson is a JSON array of the keys to keep. */
    @JavascriptInterface
    fun pruneMedia(keepKeysJson: String): Boolean = trusted(false) {
        val keep = JSONArray(keepKeysJson)
        downloadManager().prune((0 until keep.length()).map(keep::getString).toSet())
        true
    }

    /** One manager is kept while the resolved storage stays the same. */
    @Synchronized
    private fun downloadManager(): MediaDownloadManager {
        val storage = coordinator.resolve()
        downloads?.takeIf { downloadsMode == storage.mode }?.let { return it }
        downloadsMode = storage.mode
        return MediaDownloadManager(storage).also { downloads = it }
    }

    private inline fun <T> trusted(refused: T, action: () -> T): T {
        if (originState.isTrusted()) return action()
        Log.w(TAG, "Refused a call from a page outside the bundled player.")
        return refused
    }
}
