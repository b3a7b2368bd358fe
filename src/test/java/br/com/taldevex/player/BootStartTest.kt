/*
 * Runs the boot path under Robolectric and checks that boot leads, through an alarm, to a
 * notification and a player launch, unless start-on-boot is turned off.
 */
package br.com.taldevex.player

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootStartTest {
    @Test
    fun bootSetsTheAlarmWhoseServicePostsItsNotificationAndOpensThePlayer() {
        // The test expects a 7,000 ms alarm. The fired alarm should post exactly one full-screen
        // notification and open the activity marked as started after boot, and that activity
        // should load the start URL.
        assertEquals(7_000L, AndroidHost.boot())
        val activity = AndroidHost.fireBootAlarm()!!
        val notification = shadowOf(AndroidHost.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertTrue(notification.fullScreenIntent != null)
        assertTrue(activity.intent.getBooleanExtra(StartupLaunchReceiver.EXTRA_STARTED_AFTER_BOOT, false))
        assertEquals(AndroidHost.START_URL, shadowOf(AndroidHost.webView(activity)).lastLoadedUrl)
    }

    @Test
    fun bootWithStartOnBootOffSetsNoAlarm() {
        // With start-on-boot off, boot is expected to give null, meaning no alarm is set.
        StartupPreferences(AndroidHost.app).setStartOnBootEnabled(false)
        assertNull(AndroidHost.boot())
    }
}
