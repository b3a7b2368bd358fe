package br.com.taldevex.player

/**
 * A connectivity flag paired with its display label.
 */
private data class InternetStatus(val connected: Boolean, val label: String)
