/*
 * Handles the boot-completed broadcast by reading the start-on-boot preference and, when it is on,
 * scheduling a wake-up alarm. When that alarm fires, it delivers a broadcast to
 * StartupLaunchReceiver, which checks the preference again before starting the kiosk service.
 */
package br.com.taldevex.player

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import androidx.core.app.AlarmManagerCompat

private const val TAG = "FourTvBootReceiver"

private const val DEBUG_BOOT_ACTION = "br.com.taldevex.player.action.DEBUG_TEST_BOOT"

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val bootAction = intent.action
        // Any action other than ACTION_BOOT_COMPLETED returns here, so nothing is scheduled.
        if (bootAction != Intent.ACTION_BOOT_COMPLETED) return

        Log.i(TAG, "Boot broadcast received action=$bootAction.")

        val startOnBootEnabled = StartupPreferences(context).isStartOnBootEnabled()
        Log.i(TAG, "Start on boot enabled=$startOnBootEnabled.")
        if (!startOnBootEnabled) return

        val relaunchIntent = Intent(context, StartupLaunchReceiver::class.java).apply {
            action = StartupLaunchReceiver.ACTION_LAUNCH_AFTER_BOOT
        }
        // FLAG_CANCEL_CURRENT replaces a matching pending intent left by an earlier boot
        // broadcast, so only the newest alarm target stays live.
        val relaunchPendingIntent = PendingIntent.getBroadcast(
            context,
            StartupLaunchReceiver.REQUEST_CODE,
            relaunchIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Launch the player a few seconds after boot completes.
        val triggerAtMillis = SystemClock.elapsedRealtime() + BuildConfig.STARTUP_DELAY_MILLIS
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The ELAPSED_REALTIME_WAKEUP clock counts from boot, matching the elapsedRealtime() base.
        // setAndAllowWhileIdle may fire in Doze, but not exactly at triggerAtMillis.
        AlarmManagerCompat.setAndAllowWhileIdle(
            alarmManager,
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            triggerAtMillis,
            relaunchPendingIntent,
        )
        Log.i(TAG, "Kiosk foreground launch scheduled in ${BuildConfig.STARTUP_DELAY_MILLIS} ms.")
    }
}
