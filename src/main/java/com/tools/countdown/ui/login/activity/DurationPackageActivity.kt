/*
 * Reuses VipActivity's screen, fetching type 2 under its own title.
 */
package com.tools.countdown.ui.login.activity

/** The monitoring-time packages, bought like the VIP combos. */
class DurationPackageActivity : VipActivity() {
    override val comboType = 2
    override val screenTitle = "购买时长"
}
