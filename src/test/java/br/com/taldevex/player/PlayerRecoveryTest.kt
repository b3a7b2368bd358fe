/*
 * Checks the activity's startup recovery, diagnostic panel, admin-key gestures and console masking
 * under Robolectric through AndroidHost helpers.
 */
package br.com.taldevex.player

import android.content.pm.PackageInfo
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class PlayerRecoveryTest {
    private fun panel(activity: MainActivity) = activity.findViewById<View>(R.id.player_diagnostic_panel).visibility

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun failuresInARowReloadThenClearTheCacheThenRecreateTheWebViewThenShowThePanel() {
        val activity = AndroidHost.launch()
        val first = AndroidHost.webView(activity)
        AndroidHost.failPage(activity)
        assertEquals(1, shadowOf(first).reloadInvocations)

        AndroidHost.failPage(activity)
        assertTrue(shadowOf(first).wasClearCacheCalled())
        // Loading a marker URL here means START_URL can reappear only when the delayed load runs,
        // at 750 ms and not at 749 ms.
        first.loadUrl("about:blank") // marks the engine's last load
        AndroidHost.idle(749)
        assertEquals("about:blank", shadowOf(first).lastLoadedUrl)
        AndroidHost.idle(1)
        assertEquals(AndroidHost.START_URL, shadowOf(first).lastLoadedUrl)

        AndroidHost.failPage(activity)
        // The third failure replaces the WebView and destroys the old one, and the new view loads
        // the start URL with the panel still hidden.
        val second = AndroidHost.webView(activity)
        assertNotSame(first, second)
        assertTrue(shadowOf(first).wasDestroyCalled())
        assertEquals(AndroidHost.START_URL, shadowOf(second).lastLoadedUrl)
        assertEquals(View.GONE, panel(activity))

        AndroidHost.failPage(activity)
        assertEquals(View.VISIBLE, panel(activity))
    }

    @Test
    fun aTimeoutCountsAsAFailureAndAFinishedPageResetsTheCount() {
        val activity = AndroidHost.launch()
        val webView = AndroidHost.webView(activity)
        // The 15 s timeout counts as a first failure and causes a reload.
        AndroidHost.idle(15_000)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        AndroidHost.finishPage(activity)
        // The finished page has already cancelled the timeout, so this wait fails nothing. The
        // next failure starts again at a reload, with no cache clear.
        AndroidHost.idle(15_000)
        AndroidHost.failPage(activity)
        assertEquals(2, shadowOf(webView).reloadInvocations)
        assertFalse(shadowOf(webView).wasClearCacheCalled())
    }

    @Test
    fun forcedDiagnosticShowsTheFilledPanelAndRetryLoadsAgain() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "126.0.6478.0" })
        val activity = AndroidHost.launch(forceDiagnostic = true)
        assertEquals(View.VISIBLE, panel(activity))
        // A forced diagnostic skips the initial load, so no URL has been loaded and the last
        // attempt reads "nenhuma".
        assertNull(shadowOf(AndroidHost.webView(activity)).lastLoadedUrl)
        assertEquals("Versão: 1.1.0-device-pop.5", text(activity, R.id.diagnostic_version))
        assertEquals("Código da versão: 14", text(activity, R.id.diagnostic_code))
        assertEquals("Aparelho: robolectric robolectric (Android 15)", text(activity, R.id.diagnostic_device))
        assertEquals("Internet: conectada", text(activity, R.id.diagnostic_internet))
        assertEquals("WebView: 126.0.6478.0", text(activity, R.id.diagnostic_webview))
        assertEquals("Última tentativa: nenhuma", text(activity, R.id.diagnostic_last_attempt))
        // Polls up to 100 times, 50 ms apart, while the server line still ends with the
        // placeholder ellipsis, and runs the main looper so the background result is delivered.
        repeat(100) { if (text(activity, R.id.diagnostic_server).endsWith("…")) Thread.sleep(50).also { AndroidHost.idle(0) } }
        assertEquals("Servidor: inacessível", text(activity, R.id.diagnostic_server))

        activity.findViewById<View>(R.id.diagnostic_retry).performClick()
        assertEquals(View.GONE, panel(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.player_loading_panel).visibility)
        assertEquals(AndroidHost.START_URL, shadowOf(AndroidHost.webView(activity)).lastLoadedUrl)
    }

    @Test
    fun holdingOkOrFiveQuickPressesOpenThePanel() {
        val held = AndroidHost.launch()
        // Holding OK for 5 s fires the hold timer.
        AndroidHost.press(held, KeyEvent.KEYCODE_DPAD_CENTER, 5_000)
        assertEquals(View.VISIBLE, panel(held))

        val tapped = AndroidHost.launch()
        // Five 100 ms presses, 400 ms apart, all fall within the 3 s window.
        repeat(5) {
            AndroidHost.press(tapped, KeyEvent.KEYCODE_ENTER, 100)
            AndroidHost.idle(400)
        }
        assertEquals(View.VISIBLE, panel(tapped))
    }

    @Test
    fun slowPressesLongPressesAndOtherKeysDoNotOpenThePanel() {
        val activity = AndroidHost.launch()
        AndroidHost.finishPage(activity)
        // These presses are spaced so that the fifth falls more than 3 s after the first, which
        // keeps the count below five.
        repeat(5) {
            AndroidHost.press(activity, KeyEvent.KEYCODE_DPAD_CENTER, 100)
            AndroidHost.idle(700)
        }
        AndroidHost.idle(3_100)
        repeat(4) { AndroidHost.press(activity, KeyEvent.KEYCODE_DPAD_CENTER, 100) }
        // A 900 ms hold exceeds the 800 ms limit and clears the four quick presses, so the press
        // after it starts a new count.
        AndroidHost.press(activity, KeyEvent.KEYCODE_DPAD_CENTER, 900)
        AndroidHost.press(activity, KeyEvent.KEYCODE_DPAD_CENTER, 100)
        // BACK and DPAD_UP are expected not to be admin keys, even when held for 6 s or pressed
        // five times.
        AndroidHost.press(activity, KeyEvent.KEYCODE_BACK, 6_000)
        repeat(5) { AndroidHost.press(activity, KeyEvent.KEYCODE_DPAD_UP, 100) }
        assertEquals(View.GONE, panel(activity))
    }

    @Test
    fun consoleLinesAreLoggedWithSensitiveValuesMasked() {
        val activity = AndroidHost.launch()
        // Both names are masked whatever their case, and each value ends at the ampersand or the
        // quote.
        val message = "paired: pairingToken=SECRET&screen=1 fetch('/x?ACCESS_TOKEN=SECRET2')"
        shadowOf(AndroidHost.webView(activity)).webChromeClient
            .onConsoleMessage(ConsoleMessage(message, AndroidHost.START_URL, 12, ConsoleMessage.MessageLevel.LOG))
        val line = ShadowLog.getLogsForTag("FourTvPlayer").last().msg
        assertTrue(line, line.contains("paired: pairingToken=***&screen=1 fetch('/x?ACCESS_TOKEN=***')"))
        assertFalse(line.contains("SECRET"))
    }
}
