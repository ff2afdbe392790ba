/*
 * Exposes the business id from the project configuration file.
 */
package com.jallenia.ad.startover

import com.jallenia.ad.util.ProjectJsonConfig

object AdInit {
    val businessId: String
        get() = ProjectJsonConfig.config.businessId
}
