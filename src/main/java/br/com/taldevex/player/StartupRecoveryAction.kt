/*
 * Steps StartupRecoveryPolicy picks after a startup failure, escalating in this order.
 */
package br.com.taldevex.player

enum class StartupRecoveryAction {
    RELOAD,
    RELOAD_WITHOUT_HTTP_CACHE,
    RECREATE_WEBVIEW,
    SHOW_DIAGNOSTIC,
}
