package br.com.taldevex.player

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock

/**
 * The host's part of a run under Robolectric, shared by the tests and PlayerLaunch: what Android,
 * the launcher, the folder picker and the WebView engine do around the app's own code.
 */
object AndroidHost {
    const val START_URL = "https://appassets.androidplatform.net/assets/www/index.html"
    const val BRIDGE_NAME = "FourTvNative"

    val app get() = RuntimeEnvironment.getApplication()

    /** Opens the app as the TV launcher does. */
    fun launch(forceDiagnostic: Boolean = false): MainActivity {
        val intent = checkNotNull(app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName))
        if (forceDiagnostic) intent.putExtra("br.com.taldevex.player.FORCE_DIAGNOSTIC", true)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Delivers BOOT_COMPLETED and returns the alarm it leaves, with its delay in milliseconds. */
    fun boot(): Long? {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle(0)
        val alarm = shadowOf(alarmManager()).peekNextScheduledAlarm() ?: return null
        return alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime()
    }

    /** Lets the boot alarm come due and fire, creates the service it starts and follows its activity start. */
    fun fireBootAlarm(): MainActivity? {
        val alarm = shadowOf(alarmManager()).peekNextScheduledAlarm() ?: return null
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime()))
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(alarmManager()).fireAlarm(alarm)
        idle(0)
        val service = shadowOf(app).nextStartedService ?: return null
        Robolectric.buildService(StartupKioskService::class.java, service).create()
        val activity = shadowOf(app).nextStartedActivity ?: return null
        return Robolectric.buildActivity(MainActivity::class.java, activity).setup().get()
    }

    fun webView(activity: Activity): WebView = activity.findViewById(R.id.player_web_view)

    fun bridge(activity: Activity) = shadowOf(webView(activity)).getJavascriptInterface(BRIDGE_NAME) as NativeSettingsBridge

    /** The engine asks the app's WebViewClient for a URL, as for any main-frame or page request. */
    fun serve(activity: Activity, url: String): WebResourceResponse? =
        webView(activity).let { shadowOf(it).webViewClient.shouldInterceptRequest(it, request(url)) }

    /** The engine navigates the main frame, then reports the page finished. */
    fun finishPage(activity: Activity, url: String = shadowOf(webView(activity)).lastLoadedUrl) {
        val view = webView(activity)
        shadowOf(view).webViewClient.onPageStarted(view, url, null)
        shadowOf(view).webViewClient.onPageFinished(view, url)
    }

    /** The engine reports that the main frame could not load. */
    fun failPage(activity: Activity) {
        val view = webView(activity)
        shadowOf(view).webViewClient.onReceivedError(view, request(START_URL), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
    }

    /** A remote key pressed for holdMillis, with the looper run through the hold. */
    fun press(activity: Activity, keyCode: Int, holdMillis: Long) {
        val down = android.os.SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0))
        idle(holdMillis)
        activity.dispatchKeyEvent(KeyEvent(down, down + holdMillis, KeyEvent.ACTION_UP, keyCode, 0))
    }

    /** Answers a pending folder picker with a tree, as the user's choice in the system picker. */
    fun answerFolderPicker(activity: Activity, treeUri: () -> Uri): Boolean {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return false
        if (request.intent.action != Intent.ACTION_OPEN_DOCUMENT_TREE) return false
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(treeUri()).addFlags(flags))
        return true
    }

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun alarmManager() = app.getSystemService(AlarmManager::class.java)

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = url == START_URL
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
