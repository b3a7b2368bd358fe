package br.com.taldevex.player

import br.com.taldevex.player.media.MediaStorageCoordinator
import br.com.taldevex.player.media.MediaStorageMode
import br.com.taldevex.player.stubs.FolderDocumentsProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsBridgeTest {
    @get:Rule
    val temporary = TemporaryFolder()
    private lateinit var activity: MainActivity
    private lateinit var bridge: NativeSettingsBridge

    @Before
    fun openThePlayer() {
        activity = AndroidHost.launch()
        AndroidHost.finishPage(activity)
        bridge = AndroidHost.bridge(activity)
    }

    private fun status() = JSONObject(bridge.getMediaStorageStatus()!!)

    @Test
    fun startOnBootSetThroughTheBridgeDecidesWhetherABootStartsTheApp() {
        assertTrue(bridge.setStartOnBootEnabled(false))
        assertFalse(bridge.isStartOnBootEnabled())
        assertNull(AndroidHost.boot())
        assertTrue(bridge.setStartOnBootEnabled(true))
        assertEquals(7_000L, AndroidHost.boot())
    }

    @Test
    fun choosingSdKeepsThePickedFolderAndInternalComesBack() {
        assertEquals("AUTOMATIC", status().getString("configuredMode"))
        assertTrue(bridge.setMediaStorageMode("SD"))
        val card = temporary.newFolder("card")
        assertTrue(AndroidHost.answerFolderPicker(activity) { FolderDocumentsProvider.install(card) })
        assertEquals("SD", status().getString("configuredMode"))
        assertEquals("SD", status().getString("mode"))
        assertEquals("Cartão SD", status().getString("description"))
        assertTrue(File(card, "FourTV/media").isDirectory)

        assertTrue(bridge.setMediaStorageMode("INTERNAL"))
        assertEquals("INTERNAL", status().getString("mode"))
        assertEquals("Memória interna", status().getString("description"))
        assertFalse(bridge.setMediaStorageMode("CLOUD"))
    }

    @Test
    fun aPageFromAnotherOriginIsRefusedAndChangesNothing() {
        AndroidHost.finishPage(activity, "https://ads.example/assets/www/index.html")
        assertFalse(bridge.setStartOnBootEnabled(false))
        assertFalse(bridge.setMediaStorageMode("INTERNAL"))
        assertTrue(StartupPreferences(activity).isStartOnBootEnabled())
        assertEquals(MediaStorageMode.AUTOMATIC, MediaStorageCoordinator(activity).configuredMode())
        assertNull(bridge.getMediaStorageStatus())
        assertNull(bridge.describeDevice())
        assertNull(bridge.downloadMedia("a.mp4", "https://127.0.0.1:1/a.mp4", 1, "00"))
        assertFalse(bridge.pruneMedia("[]"))
    }

    @Test
    fun onlyBundledHttpsPagesOnTheAssetHostAreTrusted() {
        val state = TrustedPlayerOriginState("appassets.androidplatform.net")
        mapOf(
            "https://appassets.androidplatform.net/assets/www/index.html" to true,
            "HTTPS://APPASSETS.androidplatform.net:443/assets/www/x/page.html" to true,
            "http://appassets.androidplatform.net/assets/www/index.html" to false,
            "https://appassets.androidplatform.net:8443/assets/www/index.html" to false,
            "https://appassets.androidplatform.net/media/index.html" to false,
            "https://appassets.androidplatform.net.evil.example/assets/www/index.html" to false,
            "not a url" to false,
            null to false,
        ).forEach { (url, trusted) ->
            state.onMainFrameNavigation(url)
            assertEquals(url, trusted, state.isTrusted())
        }
        state.onMainFrameNavigation("https://appassets.androidplatform.net/assets/www/index.html")
        state.clear()
        assertFalse(state.isTrusted())
    }
}
