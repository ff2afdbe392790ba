package com.jallenia.ad.util

import com.google.gson.Gson
import com.jallenia.ad.R
import com.jallenia.base.manager.AppInfo

/** The app's configuration, read once from res/raw/project_config.json. */
object ProjectJsonConfig {
    val config: ProjectConfig by lazy {
        AppInfo.context.resources.openRawResource(R.raw.project_config).reader().use {
            Gson().fromJson(it, ProjectConfig::class.java)
        }
    }

    fun getAppIcpRecordNumber(): String = config.filingNumber
}

data class ProjectConfig(
    val filingNumber: String = "",
    val businessId: String = "",
    val channel: String = "",
    /** Shows the VIP entries. */
    val isVip: Boolean = false,
    val adEnabled: Boolean = false,
    val onlySplashAd: Boolean = false,
    val helpUrl: String = "",
    val serviceUrl: String = "",
    val privacyUrl: String = "",
    val agreementUrl: String = "",
    val icpUrl: String = "",
)
