/*
 * Foreground service started by StartupLaunchReceiver. Its work happens in onCreate: it ensures
 * the channel exists, builds a MainActivity intent marked as started after boot, and posts that
 * intent as an ongoing full-screen notification through startForeground. It then launches the
 * activity directly when overlay drawing is allowed. onStartCommand returns START_NOT_STICKY, so
 * the system does not recreate the service after killing it.
 */
package br.com.taldevex.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat

private const val TAG = "FourTvStartupService"

private const val CHANNEL_ID = "fourtv_kiosk_startup"

private const val NOTIFICATION_ID = 4108

/**
 * Startup service that posts a full-screen notification as a fallback and,
 * when the overlay permission is granted, also opens MainActivity directly.
 */
class StartupKioskService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // On Android 8.0 and later, the channel must exist before startForeground posts to it.
        createNotificationChannel()

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service context. CLEAR_TOP reuses
            // an existing MainActivity by removing the activities above it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(StartupLaunchReceiver.EXTRA_STARTED_AFTER_BOOT, true)
        }
        // Reuses request code 4107 from the alarm's broadcast. Activity and broadcast pending
        // intents do not collide, and FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
        val launchPendingIntent = PendingIntent.getActivity(
            this,
            StartupLaunchReceiver.REQUEST_CODE,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Iniciando o player da TV")
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(launchPendingIntent)
            .setFullScreenIntent(launchPendingIntent, true)
            .build()

        // After startForegroundService, the service must call this promptly; calling it in
        // onCreate, before the activity launch, meets that.
        startForeground(NOTIFICATION_ID, notification)
        Log.i(TAG, "Kiosk foreground notification posted with full-screen intent.")

        // Below Android 6.0, overlay drawing needs no runtime grant, so it is treated as allowed.
        val canDrawOverlays = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            Settings.canDrawOverlays(this)
        if (canDrawOverlays) {
            try {
                startActivity(launchIntent)
                Log.i(TAG, "Managed player Activity launch requested with overlay app-op.")
            } catch (exception: Exception) {
                Log.e(TAG, "Managed player Activity launch failed.", exception)
            }
        } else {
            Log.w(
                TAG,
                "Managed overlay app-op is not granted; full-screen notification fallback remains active.",
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        START_NOT_STICKY

    private fun createNotificationChannel() {
        // Channels exist only on Android 8.0 and later; older versions rely on the builder's
        // priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Inicialização do player",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Abre o Four TV após ligar um aparelho configurado em modo quiosque."
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // The channel is silent, but IMPORTANCE_HIGH still permits heads-up and full-screen
            // display.
            setSound(null, null)
            enableVibration(false)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }
}
