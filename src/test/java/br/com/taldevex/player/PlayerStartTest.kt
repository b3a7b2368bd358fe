package br.com.taldevex.player

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerStartTest {
    @Test
    fun launcherOpensThePlayerPageAndHidesTheLoadingPanelWhenItFinishes() {
        val activity = AndroidHost.launch()
        val loadingPanel = activity.findViewById<View>(R.id.player_loading_panel)
        assertEquals(AndroidHost.START_URL, shadowOf(AndroidHost.webView(activity)).lastLoadedUrl)
        assertEquals(View.VISIBLE, loadingPanel.visibility)

        val page = AndroidHost.serve(activity, AndroidHost.START_URL)!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("<title>Four TV</title>"))

        AndroidHost.finishPage(activity)
        assertEquals(View.GONE, loadingPanel.visibility)
    }
}
