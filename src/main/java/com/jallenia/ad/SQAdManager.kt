/*
 * Holds the one-time back-from-background flag that the Application sets and ad code reads, plus
 * the splash-only switch from the project configuration.
 */
package com.jallenia.ad

import com.jallenia.ad.util.ProjectJsonConfig

object SQAdManager {
    private var fromBack = false

    /** Called by the Application when the app comes back from the background. */
    fun onBackToFront() {
        fromBack = true
    }

    /** True once after each return from the background. */
    fun isFromBack(): Boolean = fromBack.also { fromBack = false }

    fun isOnlySplashAd(): Boolean = ProjectJsonConfig.config.onlySplashAd
}
