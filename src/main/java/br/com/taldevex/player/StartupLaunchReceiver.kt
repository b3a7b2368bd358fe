/*
 * Second stage of the boot path. It rechecks the start-on-boot preference when the alarm fires, so
 * turning it off between boot and the alarm cancels the launch, and otherwise requests
 * StartupKioskService as a foreground service. The companion constants are shared with
 * BootReceiver and StartupKioskService.
 */
package br.com.taldevex.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

private const val TAG = "FourTvStartupLauncher"

/**
 * Receives the delayed post-boot alarm and starts the kiosk foreground service.
 */
class StartupLaunchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action != ACTION_LAUNCH_AFTER_BOOT) return

        val startOnBootEnabled = StartupPreferences(context).isStartOnBootEnabled()
        Log.i(TAG, "Delayed startup alarm received; enabled=$startOnBootEnabled.")
        if (!startOnBootEnabled) return

        // Newer Android versions can refuse background foreground-service starts. The exception is
        // caught and logged so the receiver does not crash.
        try {
            Log.i(TAG, "Starting sideload kiosk foreground service after boot delay.")
            ContextCompat.startForegroundService(
                context,
                Intent(context, StartupKioskService::class.java),
            )
            Log.i(TAG, "Sideload kiosk foreground service request submitted successfully.")
        } catch (exception: Exception) {
            Log.e(TAG, "Player launch failed after boot delay.", exception)
        }
    }

    companion object {
        const val ACTION_LAUNCH_AFTER_BOOT =
            "br.com.taldevex.player.action.LAUNCH_AFTER_BOOT"
        /**
         * Used for the alarm broadcast and for the service's activity pending intent.
         */
        const val REQUEST_CODE = 4107
        const val EXTRA_STARTED_AFTER_BOOT =
            "br.com.taldevex.player.extra.STARTED_AFTER_BOOT"
    }
}
