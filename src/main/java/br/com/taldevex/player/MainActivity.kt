/*
 * Hosts the player page in a WebView that the asset loader serves from bundled assets and the
 * local media cache on one https host, and exposes NativeSettingsBridge to that page. Each load
 * arms a timeout. A main-frame error, an HTTP error or the timeout goes to onLoadFailure, which
 * asks StartupRecoveryPolicy for the next step based on how many recoveries have run: reload,
 * clear the cache and load again after a delay, rebuild the WebView, or show the diagnostic panel.
 * A finished page resets that count. Admin keys, held long or pressed quickly several times, also
 * open the panel. USB and SD storage choices go through the system folder picker, and the
 * coordinator persists the result.
 */
package br.com.taldevex.player

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import br.com.taldevex.player.media.MediaStorageCoordinator
import br.com.taldevex.player.media.MediaStorageMode
import br.com.taldevex.player.media.NativeMediaPathHandler
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.util.Date
import kotlin.concurrent.thread

/**
 * Page console lines are logged under this tag too, after SENSITIVE_CONSOLE_PARAMETER masks them.
 */
private const val TAG = "FourTvPlayer"

/**
 * Local assets load through this https host, which matches ASSET_DOMAIN.
 */
private const val START_URL = "https://appassets.androidplatform.net/assets/www/index.html"

/**
 * The asset loader intercepts only this host, and TrustedPlayerOriginState is built with it, so
 * both agree on which origin counts as the bundled player.
 */
private const val ASSET_DOMAIN = "appassets.androidplatform.net"

/**
 * If neither onPageFinished nor a failure report arrives within this time of armTimeout, the
 * attempt fails with reason "timeout".
 */
private const val LOAD_TIMEOUT_MILLIS = 15_000L

/**
 * Holding an admin key this long without releasing it opens the diagnostic panel.
 */
private const val ADMIN_HOLD_MILLIS = 5_000L

/**
 * The panel also opens after this many short presses whose key-down times all fall within
 * ADMIN_RAPID_PRESS_WINDOW_MILLIS of the latest press.
 */
private const val ADMIN_RAPID_PRESS_COUNT = 5

private const val ADMIN_RAPID_PRESS_WINDOW_MILLIS = 3_000L

/**
 * A press held longer than this is not a short press, and it clears the presses counted so far.
 */
private const val ADMIN_RAPID_PRESS_MAX_HOLD_MILLIS = 800L

/**
 * Used as both the connect and the read timeout of the diagnostic server check, in milliseconds as
 * HttpURLConnection expects.
 */
private const val SERVER_TIMEOUT_MILLIS = 5_000

/**
 * This is the gap between clearCache and the fresh startLoad in the cache-clearing recovery step.
 */
private const val TRANSIENT_CACHE_CLEAR_DELAY_MILLIS = 750L

/**
 * Request code that ties the folder-picker result back to selectStorageFolder in onActivityResult.
 */
private const val STORAGE_TREE_REQUEST = 4107

private const val DEBUG_FORCE_DIAGNOSTIC_EXTRA = "br.com.taldevex.player.FORCE_DIAGNOSTIC"

/**
 * The match is case-insensitive. Group 2 is the value after '=', up to an ampersand, whitespace or
 * a quote.
 */
private val SENSITIVE_CONSOLE_PARAMETER =
    Regex("(?i)(access_token|pairingToken|completionToken|refreshCredential)=([^&\\s'\"]+)")

/**
 * The page reaches NativeSettingsBridge under this JavaScript name.
 */
private const val NATIVE_BRIDGE_NAME = "FourTvNative"

/**
 * A connectivity flag paired with its display label.
 */
private data class InternetStatus(val connected: Boolean, val label: String)

class MainActivity : Activity() {
    /**
     * All timers post to the main looper, so their runnables run on the UI thread, and onDestroy
     * can drop them all in one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val recoveryPolicy = StartupRecoveryPolicy()
    /**
     * onPageStarted updates this on each main-frame navigation, and the bridge asks it before
     * every call.
     */
    private val originState = TrustedPlayerOriginState(ASSET_DOMAIN)
    private lateinit var coordinator: MediaStorageCoordinator
    private lateinit var assetLoader: WebViewAssetLoader
    private lateinit var bridge: NativeSettingsBridge
    private lateinit var playerRoot: ViewGroup
    private lateinit var webView: WebView
    private lateinit var loadingPanel: View
    private lateinit var diagnosticPanel: View
    /**
     * Counts the recovery steps taken since the last finished page or Retry click. Showing the
     * diagnostic does not increase it.
     */
    private var completedRecoveries = 0
    /**
     * True once the current attempt has reported a failure. Later reports and onPageFinished for
     * that attempt are then ignored.
     */
    private var attemptFailed = false
    /**
     * Stays null until the first load is armed, and the diagnostic then shows "nenhuma".
     */
    private var lastAttemptMillis: Long? = null
    /**
     * Set before the picker opens and cleared by the first result with the matching request code.
     */
    private var pendingStorageMode: MediaStorageMode? = null
    /**
     * Key-down times of recent short admin presses, oldest first.
     */
    private val adminPresses = ArrayDeque<Long>()
    /**
     * Each runnable is a field so that handler.removeCallbacks can cancel that exact instance.
     */
    private val loadTimeout = Runnable { onLoadFailure("timeout") }
    private val delayedLoad = Runnable { startLoad() }
    private val adminHold = Runnable { showDiagnostic() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The coordinator must exist before the asset loader's media handler and the bridge, which
        // both take it.
        coordinator = MediaStorageCoordinator(this)
        assetLoader = WebViewAssetLoader.Builder()
            .setDomain(ASSET_DOMAIN)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/media/", NativeMediaPathHandler(coordinator))
            .build()
        bridge = NativeSettingsBridge(this, originState, coordinator)
        playerRoot = findViewById(R.id.player_root)
        webView = findViewById(R.id.player_web_view)
        loadingPanel = findViewById(R.id.player_loading_panel)
        diagnosticPanel = findViewById(R.id.player_diagnostic_panel)
        // Retry resets the count, so the whole recovery sequence can run again.
        findViewById<View>(R.id.diagnostic_retry).setOnClickListener {
            completedRecoveries = 0
            startLoad()
        }
        findViewById<View>(R.id.diagnostic_reload).setOnClickListener { recreate() }
        // configure adds the bridge, so it runs after the bridge is built and before the first
        // load.
        configure(webView)
        if (intent.getBooleanExtra(DEBUG_FORCE_DIAGNOSTIC_EXTRA, false)) showDiagnostic() else startLoad()
    }

    override fun onDestroy() {
        // Cancels any pending timeout, delayed load or admin hold, so none of them touches the
        // destroyed WebView.
        handler.removeCallbacksAndMessages(null)
        originState.clear()
        webView.destroy()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (TvRemoteKeyPolicy.isAdminKey(event.keyCode)) trackAdminKey(event)
        // Admin keys are only observed here; every key is still dispatched normally.
        return super.dispatchKeyEvent(event)
    }

    /** Opens the system folder picker for a USB or SD choice made by the page. */
    internal fun selectStorageFolder(mode: MediaStorageMode) = runOnUiThread {
        // Bridge calls arrive off the UI thread, so the mode is stored and the picker is started
        // inside runOnUiThread.
        pendingStorageMode = mode
        startActivityForResult(coordinator.selectionIntent(), STORAGE_TREE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != STORAGE_TREE_REQUEST) return
        val mode = pendingStorageMode ?: return
        // The mode is cleared before the result is checked, so a cancelled pick leaves nothing
        // behind for a later result.
        pendingStorageMode = null
        val treeUri = data?.data
        // A cancelled pick or an empty result leaves the storage setting unchanged.
        if (resultCode != RESULT_OK || treeUri == null) return
        val persisted = coordinator.persistExternalSelection(mode, treeUri, data.flags)
        Log.i(TAG, "Storage folder for $mode persisted=$persisted.")
    }

    /**
     * Applied both to the WebView from the layout and to each rebuilt one, so every instance gets
     * the same client, chrome client and bridge.
     */
    private fun configure(view: WebView) {
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.mediaPlaybackRequiresUserGesture = false
        view.webViewClient = PlayerWebViewClient()
        view.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                val line = "Console ${message.messageLevel()}: ${message.message()} " +
                    "(${message.sourceId()}:${message.lineNumber()})"
                // Keeps group 1 and drops the value. For example, "pairingToken=SECRET&screen=1"
                // is logged as "pairingToken=***&screen=1". Returning true marks the message as
                // handled.
                Log.i(TAG, SENSITIVE_CONSOLE_PARAMETER.replace(line) { "${it.groupValues[1]}=***" })
                return true
            }
        }
        view.addJavascriptInterface(bridge, NATIVE_BRIDGE_NAME)
    }

    private fun startLoad() {
        // Cancels a pending delayed load so that a direct start does not load a second time.
        handler.removeCallbacks(delayedLoad)
        diagnosticPanel.visibility = View.GONE
        loadingPanel.visibility = View.VISIBLE
        attemptFailed = false
        // The timeout is armed before loadUrl, so a load that never reports back still fails.
        armTimeout()
        webView.loadUrl(START_URL)
    }

    private fun armTimeout() {
        lastAttemptMillis = System.currentTimeMillis()
        // Removing before posting keeps at most one timeout pending.
        handler.removeCallbacks(loadTimeout)
        handler.postDelayed(loadTimeout, LOAD_TIMEOUT_MILLIS)
    }

    private fun onLoadFailure(reason: String) {
        // A failed attempt may report several errors, and the WebView still finishes its error
        // page; only the first report of an attempt counts.
        if (attemptFailed) return
        attemptFailed = true
        handler.removeCallbacks(loadTimeout)
        val action = recoveryPolicy.actionAfterFailure(completedRecoveries)
        Log.w(TAG, "Player load failed ($reason) after $completedRecoveries recoveries; next: $action.")
        // Only steps that retry the load count, so the policy sees 0, 1, 2 and so on for
        // consecutive failures.
        if (action != StartupRecoveryAction.SHOW_DIAGNOSTIC) completedRecoveries++
        when (action) {
            StartupRecoveryAction.RELOAD -> {
                // reload continues the same attempt without going through startLoad, so the
                // failure flag and the timeout are reset here.
                attemptFailed = false
                armTimeout()
                webView.reload()
            }
            StartupRecoveryAction.RELOAD_WITHOUT_HTTP_CACHE -> {
                // attemptFailed stays true until delayedLoad runs startLoad, so reports that
                // arrive during the delay are ignored, and no timeout is pending.
                webView.clearCache(true)
                handler.postDelayed(delayedLoad, TRANSIENT_CACHE_CLEAR_DELAY_MILLIS)
            }
            StartupRecoveryAction.RECREATE_WEBVIEW -> {
                recreateWebView()
                startLoad()
            }
            StartupRecoveryAction.SHOW_DIAGNOSTIC -> showDiagnostic()
        }
    }

    private fun recreateWebView() {
        // Keeps the WebView's child index, so the new view sits in the same stacking order as the
        // loading and diagnostic panels.
        val index = playerRoot.indexOfChild(webView)
        playerRoot.removeView(webView)
        webView.destroy()
        // The new view gets the same id, so findViewById(R.id.player_web_view) still finds it.
        webView = WebView(this).apply { id = R.id.player_web_view }
        playerRoot.addView(webView, index, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        configure(webView)
    }

    private fun showDiagnostic() {
        // Cancels the pending timeout and delayed load, so a queued recovery cannot hide the panel
        // again.
        handler.removeCallbacks(loadTimeout)
        handler.removeCallbacks(delayedLoad)
        loadingPanel.visibility = View.GONE
        diagnosticPanel.visibility = View.VISIBLE
        val internet = internetStatus()
        val webViewVersion = WebViewCompat.getCurrentWebViewPackage(this)?.versionName
        val lastAttempt = lastAttemptMillis?.let {
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(it))
        }
        showLine(R.id.diagnostic_version, R.string.diagnostic_version, BuildConfig.VERSION_NAME)
        showLine(R.id.diagnostic_code, R.string.diagnostic_code, BuildConfig.VERSION_CODE)
        showLine(R.id.diagnostic_device, R.string.diagnostic_device, "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})")
        // This placeholder stays until the background check below replaces it.
        showLine(R.id.diagnostic_server, R.string.diagnostic_server, "verificando…")
        showLine(R.id.diagnostic_internet, R.string.diagnostic_internet, internet.label)
        showLine(R.id.diagnostic_webview, R.string.diagnostic_webview, webViewVersion ?: "desconhecido")
        showLine(R.id.diagnostic_last_attempt, R.string.diagnostic_last_attempt, lastAttempt ?: "nenhuma")
        findViewById<View>(R.id.diagnostic_retry).requestFocus()
        thread(name = "FourTvServerCheck") {
            // Any exception, including a timeout, counts as unreachable. Any HTTP status counts as
            // reachable, because only responseCode is read.
            val reachable = runCatching {
                val connection = URL(BuildConfig.API_BASE_URL).openConnection() as HttpURLConnection
                connection.connectTimeout = SERVER_TIMEOUT_MILLIS
                connection.readTimeout = SERVER_TIMEOUT_MILLIS
                try { connection.responseCode } finally { connection.disconnect() }
            }.isSuccess
            // The result goes back to the UI thread before the TextView is updated.
            runOnUiThread {
                showLine(R.id.diagnostic_server, R.string.diagnostic_server, if (reachable) "acessível" else "inacessível")
            }
        }
    }

    private fun showLine(viewId: Int, stringId: Int, value: Any) {
        // The value fills the string resource's format argument.
        findViewById<TextView>(viewId).text = getString(stringId, value)
    }

    @Suppress("DEPRECATION")
    private fun internetStatus(): InternetStatus {
        val manager = getSystemService(ConnectivityManager::class.java)
        // A missing service or no active network both read as not connected.
        val connected = manager?.activeNetworkInfo?.isConnected == true
        return InternetStatus(connected, if (connected) "conectada" else "sem conexão")
    }

    private fun trackAdminKey(event: KeyEvent) {
        when (event.action) {
            // Only the first key-down posts the hold timer, so auto-repeat events do not post it
            // again.
            KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) handler.postDelayed(adminHold, ADMIN_HOLD_MILLIS)
            KeyEvent.ACTION_UP -> {
                // Any key-up cancels the hold, including a release after the hold already fired.
                handler.removeCallbacks(adminHold)
                if (event.eventTime - event.downTime > ADMIN_RAPID_PRESS_MAX_HOLD_MILLIS) {
                    adminPresses.clear()
                    return
                }
                adminPresses.addLast(event.downTime)
                // Drops presses whose key-down came more than 3 s before this one. With downs at
                // 0, 800, 1600, 2400 and 3200 ms, the press at 0 is dropped and only four remain.
                // The deque is never empty here because the current press was just added.
                while (event.downTime - adminPresses.first() > ADMIN_RAPID_PRESS_WINDOW_MILLIS) adminPresses.removeFirst()
                if (adminPresses.size >= ADMIN_RAPID_PRESS_COUNT) {
                    adminPresses.clear()
                    showDiagnostic()
                }
            }
        }
    }

    private inner class PlayerWebViewClient : WebViewClient() {
        /**
         * Every request goes to the asset loader, which returns null outside its host and paths,
         * so the WebView then loads the request itself.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            assetLoader.shouldInterceptRequest(request.url)

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            originState.onMainFrameNavigation(url)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // Skips callbacks from a destroyed older WebView and the error page that a failed
            // attempt still finishes.
            if (view != webView || attemptFailed) return
            handler.removeCallbacks(loadTimeout)
            completedRecoveries = 0
            loadingPanel.visibility = View.GONE
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Errors in subresources are ignored; only main-frame failures count against the
            // attempt.
            if (request.isForMainFrame) onLoadFailure("error ${error.errorCode}")
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            if (request.isForMainFrame) onLoadFailure("HTTP ${response.statusCode}")
        }
    }
}
