/*
 * Combines the account's VIP and login state from AccountState with the app configuration.
 * adRemoved lives only in memory, so it is false again after a process restart.
 */
package unnamed

import com.jallenia.ad.util.ProjectConfig
import com.jallenia.ad.util.ProjectJsonConfig

/** The user's VIP and ad flags, and the app's configuration. */
object UserState {
    val config: ProjectConfig get() = ProjectJsonConfig.config

    /** Set while the feed ads are taken off. */
    var adRemoved = false

    val userInfo = UserInfo

    object UserInfo {
        val isVip: Boolean get() = AccountState.isVip
        /**
         * Ads need the config flag switched on and adRemoved unset.
         */
        val isAdEnabled: Boolean get() = config.adEnabled && !adRemoved

        fun isLogin(): Boolean = AccountState.isLoggedIn

        /** Restricted users may pick only unlocked alarm sounds. */
        fun isRestricted(): Boolean = !isVip

        fun canAddCamera(): Boolean = isLogin()
    }
}
