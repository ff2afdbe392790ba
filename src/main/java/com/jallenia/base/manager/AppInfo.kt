/*
 * Process-wide holder read by the configuration loader and others; version is queried from the
 * package manager on every access, falling back to empty.
 */
package com.jallenia.base.manager

import android.content.Context
import com.jallenia.ad.util.ProjectJsonConfig

/** The application context, set once by the Application, with the app's version and channel. */
object AppInfo {
    lateinit var context: Context

    val version: String
        get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    val channel: String
        get() = ProjectJsonConfig.config.channel
}
