/*
 * Maps the number of completed automatic recoveries to the next step, escalating until the limit.
 */
package br.com.taldevex.player

class StartupRecoveryPolicy(private val maximumAutomaticRecoveries: Int = 3) {
    init {
        require(maximumAutomaticRecoveries >= 0)
    }

    fun actionAfterFailure(completedAutomaticRecoveries: Int): StartupRecoveryAction =
        when {
            // The limit is checked first. With the default of 3, counts 0, 1 and 2 give the three
            // recovery steps, and 3 or more gives SHOW_DIAGNOSTIC.
            completedAutomaticRecoveries >= maximumAutomaticRecoveries ->
                StartupRecoveryAction.SHOW_DIAGNOSTIC
            completedAutomaticRecoveries == 0 -> StartupRecoveryAction.RELOAD
            completedAutomaticRecoveries == 1 -> StartupRecoveryAction.RELOAD_WITHOUT_HTTP_CACHE
            else -> StartupRecoveryAction.RECREATE_WEBVIEW
        }
}
