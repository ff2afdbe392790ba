/*
 * Tracks foreground and background by counting started activities. A stop that brings the count to
 * zero marks background; the next start from zero raises SQAdManager's flag and may open
 * FrontActivity.
 */
package com.tools.countdown

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.jallenia.ad.SQAdManager
import com.jallenia.base.manager.AppInfo
import com.tools.countdown.ui.main.activity.FrontActivity
import unnamed.SpUtils

/**
 * Sets up the context the helpers use and tracks foreground and background: when the app comes
 * back from the background after the agreement, the hot splash (FrontActivity) opens.
 */
class App : Application() {
    private var startedActivities = 0
    private var inBackground = false

    override fun onCreate() {
        super.onCreate()
        // ProjectJsonConfig reads this context, so it is set before anything else.
        AppInfo.context = this
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // The post-increment compares the old count, so only the first activity started
                // after a background stop acts. On first launch inBackground is false, so launch
                // is skipped.
                if (startedActivities++ == 0 && inBackground) {
                    inBackground = false
                    SQAdManager.onBackToFront()
                    // Skipped when FrontActivity itself is starting, so it never opens on top of
                    // itself.
                    if (SpUtils.get("is_accept_agreement", false) as Boolean && activity !is FrontActivity) {
                        activity.startActivity(Intent(activity, FrontActivity::class.java))
                    }
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // A rotation stops and restarts the activity; isChangingConfigurations keeps that
                // from counting as background.
                if (--startedActivities == 0 && !activity.isChangingConfigurations) inBackground = true
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
