/*
 * Start on boot defaults to on only outside Play distribution.
 */
package br.com.taldevex.player

object StartupDistributionPolicy {
    fun defaultStartOnBootEnabled(playDistribution: Boolean): Boolean =
        !playDistribution
}
