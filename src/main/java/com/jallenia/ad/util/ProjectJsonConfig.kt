/*
 * Parses the bundled JSON once into ProjectConfig on first access. It then resolves each page
 * address against the base URL, so callers get absolute links; the other settings pass through
 * unchanged.
 */
package com.jallenia.ad.util

import com.google.gson.Gson
import com.jallenia.ad.R
import com.jallenia.base.manager.AppInfo
import java.net.URI

/**
 * The app's configuration, read once from res/raw/project_config.json; page addresses there are
 * relative to the server's base URL (the api_base_url setting).
 */
object ProjectJsonConfig {
    /**
     * AppInfo.context must be set before the first read, because the lazy block uses it.
     */
    val config: ProjectConfig by lazy {
        val read = AppInfo.context.resources.openRawResource(R.raw.project_config).reader().use {
            Gson().fromJson(it, ProjectConfig::class.java)
        }
        val base = URI(AppInfo.context.getString(R.string.api_base_url))
        // With a base ending in /app/, help.html resolves under /app/ and ../help.html one level
        // up; absolute addresses come back unchanged.
        fun page(url: String) = base.resolve(url).toString()
        read.copy(
            helpUrl = page(read.helpUrl), serviceUrl = page(read.serviceUrl), privacyUrl = page(read.privacyUrl),
            agreementUrl = page(read.agreementUrl), icpUrl = page(read.icpUrl),
        )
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
