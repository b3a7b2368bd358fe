package br.com.taldevex.player

/**
 * Log tag for the native settings bridge.
 */
private const val TAG = "FourTvNativeSettings"
