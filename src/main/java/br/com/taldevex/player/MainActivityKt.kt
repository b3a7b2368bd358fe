package br.com.taldevex.player

private const val TAG = "FourTvPlayer"

/**
 * Local assets load through this https host, which matches ASSET_DOMAIN.
 */
private const val START_URL = "https://appassets.androidplatform.net/assets/www/index.html"

private const val ASSET_DOMAIN = "appassets.androidplatform.net"

private const val LOAD_TIMEOUT_MILLIS = 15_000L

private const val ADMIN_HOLD_MILLIS = 5_000L

private const val ADMIN_RAPID_PRESS_COUNT = 5

private const val ADMIN_RAPID_PRESS_WINDOW_MILLIS = 3_000L

private const val ADMIN_RAPID_PRESS_MAX_HOLD_MILLIS = 800L

private const val SERVER_TIMEOUT_MILLIS = 5_000

private const val TRANSIENT_CACHE_CLEAR_DELAY_MILLIS = 750L

private const val STORAGE_TREE_REQUEST = 4107

private const val DEBUG_FORCE_DIAGNOSTIC_EXTRA = "br.com.taldevex.player.FORCE_DIAGNOSTIC"

/**
 * The match is case-insensitive. Group 2 is the value after '=', up to an ampersand, whitespace or
 * a quote.
 */
private val SENSITIVE_CONSOLE_PARAMETER =
    Regex("(?i)(access_token|pairingToken|completionToken|refreshCredential)=([^&\\s'\"]+)")
