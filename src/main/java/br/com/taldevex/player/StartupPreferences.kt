package br.com.taldevex.player

import android.content.Context
import android.content.SharedPreferences

/** Small native-only state read by the boot receiver. */
class StartupPreferences(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * An unset key falls back to the distribution's default. This sideload build is not a store
     * build, so a fresh install starts on boot.
     */
    fun isStartOnBootEnabled(): Boolean =
        preferences.getBoolean(
            KEY_START_ON_BOOT,
            StartupDistributionPolicy.defaultStartOnBootEnabled(BuildConfig.PLAY_DISTRIBUTION),
        )

    fun setStartOnBootEnabled(enabled: Boolean) {
        // apply() writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        preferences.edit().putBoolean(KEY_START_ON_BOOT, enabled).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "fourtv_native_settings"
        const val KEY_START_ON_BOOT = "start_on_boot"
    }
}
