package br.com.taldevex.player

import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.widget.TextView
import br.com.taldevex.player.stubs.AndroidKeyStoreStandIn
import br.com.taldevex.player.stubs.FolderDocumentsProvider
import br.com.taldevex.player.stubs.MediaServerStandIn
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs

/**
 * The app's start under Robolectric (README.md); the test suite does not run it.
 *
 * -Dstart: "launcher" or "boot", in order, with "diagnostic" (the forced-diagnostic extra) or
 * "fail" (the engine fails every load). -Dpage: the page's calls, ";"-separated, made once the
 * first screen shows: bridge methods, the engine's navigate(url), fetch(url) and console(text),
 * and the user's press(KEYCODE_NAME, holdMillis) and click(viewId). -Dmedia: the stand-in media
 * server's folder, {server} in calls; -Dcard: the stand-in SD card's folder. {field} stands for a
 * field of an earlier JSON answer.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerLaunch {
    private val steps = System.getProperty("start", "launcher").split(' ')
    private var pageCalls = System.getProperty("page", "").split(';').filter(String::isNotBlank)
    private val variables = mutableMapOf<String, String>()
    private var printedLogs = 0

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val files = AndroidHost.app.filesDir
        ShadowStatFs.registerStats(files, (files.totalSpace / 4096).toInt(), (files.freeSpace / 4096).toInt(), (files.usableSpace / 4096).toInt())
        val media = File(System.getProperty("media") ?: Files.createTempDirectory("media").toString())
        MediaServerStandIn(media).use { server ->
            server.trustThisServer()
            variables["server"] = server.baseUrl
            host("media server ${server.baseUrl} serves $media")
            for (step in steps) when (step) {
                "launcher" -> host("the launcher opens the app").also { show(AndroidHost.launch("diagnostic" in steps)) }
                "boot" -> boot()
            }
        }
    }

    private fun boot() {
        host("BOOT_COMPLETED is delivered")
        val delay = AndroidHost.boot()
        host(if (delay == null) "no alarm is set; nothing starts" else "an alarm is due in $delay ms; it fires, and the overlay permission is granted")
        if (delay != null) AndroidHost.fireBootAlarm()?.let(::show)
    }

    private fun show(activity: MainActivity) {
        while ("fail" in steps && !visible(activity, R.id.player_diagnostic_panel)) {
            host("the engine reports a main-frame load error")
            AndroidHost.failPage(activity)
            AndroidHost.idle(1_000)
        }
        if ("fail" !in steps && "diagnostic" !in steps) AndroidHost.finishPage(activity)
        printScreen(activity)
        if (pageCalls.isEmpty()) return
        pageCalls.forEach { call(activity, it.trim()) }
        pageCalls = emptyList()
        printScreen(activity)
    }

    private fun call(activity: MainActivity, text: String) {
        val call = variables.entries.fold(text) { acc, (name, value) -> acc.replace("{$name}", value) }
        val name = call.substringBefore('(').trim()
        val arguments = JSONArray("[" + call.substringAfter('(').substringBeforeLast(')') + "]")
        val view = AndroidHost.webView(activity)
        val result: Any? = when (name) {
            "navigate" -> AndroidHost.finishPage(activity, arguments.getString(0))
            "fetch" -> AndroidHost.serve(activity, arguments.getString(0))?.let { "${it.mimeType}, ${it.data.readBytes().size} bytes" }
            "console" -> shadowOf(view).webChromeClient.onConsoleMessage(
                ConsoleMessage(arguments.getString(0), AndroidHost.START_URL, 1, ConsoleMessage.MessageLevel.LOG),
            )
            "click" -> activity.findViewById<View>(activity.resources.getIdentifier(arguments.getString(0), "id", activity.packageName)).performClick()
            "press" -> AndroidHost.press(activity, KeyEvent.keyCodeFromString(arguments.getString(0)), arguments.getLong(1))
            else -> {
                val method = NativeSettingsBridge::class.java.methods.first { it.name == name && it.parameterCount == arguments.length() }
                val values = method.parameterTypes.mapIndexed { index, type ->
                    when (type) {
                        java.lang.Long.TYPE -> arguments.getLong(index)
                        java.lang.Boolean.TYPE -> arguments.getBoolean(index)
                        else -> arguments.get(index).toString()
                    }
                }
                method.invoke(AndroidHost.bridge(activity), *values.toTypedArray())
            }
        }
        printAppLog()
        println("page: $call" + if (result == Unit) "" else " -> $result")
        if (result is String && result.startsWith("{")) JSONObject(result).let { json ->
            json.keys().forEach { variables[it] = json.get(it).toString() }
        }
        val card = lazy { File(System.getProperty("card") ?: Files.createTempDirectory("card").toString()) }
        if (AndroidHost.answerFolderPicker(activity) { FolderDocumentsProvider.install(card.value) }) {
            host("the folder picker answers with the stand-in card at ${card.value}")
        }
    }

    private fun printScreen(activity: MainActivity) {
        printAppLog()
        val url = shadowOf(AndroidHost.webView(activity)).lastLoadedUrl
        val title = url?.let { AndroidHost.serve(activity, it) }?.data?.reader()?.readText()
            ?.let { Regex("<title>(.*)</title>").find(it)?.groupValues?.get(1) }
        val panel = when {
            visible(activity, R.id.player_diagnostic_panel) -> "diagnostic"
            visible(activity, R.id.player_loading_panel) -> "loading"
            else -> "player page"
        }
        println("screen: $panel panel; url $url; page title $title")
        if (panel != "diagnostic") return
        repeat(50) { if (text(activity, R.id.diagnostic_server).endsWith("…")) Thread.sleep(200).also { AndroidHost.idle(0) } }
        listOf(
            R.id.diagnostic_version, R.id.diagnostic_code, R.id.diagnostic_device, R.id.diagnostic_server,
            R.id.diagnostic_internet, R.id.diagnostic_webview, R.id.diagnostic_last_attempt,
        ).forEach { println("screen:   " + text(activity, it)) }
    }

    private fun visible(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun host(message: String) {
        printAppLog()
        println("host: $message")
    }

    /** The app's own log lines since the last print. */
    private fun printAppLog() {
        ShadowLog.getLogs().drop(printedLogs).filter { it.tag.startsWith("FourTv") }.forEach { println("log: ${it.tag}: ${it.msg}") }
        printedLogs = ShadowLog.getLogs().size
    }
}
