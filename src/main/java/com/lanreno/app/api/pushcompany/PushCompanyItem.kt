/*
 * Serializable entry holding a nullable notification text, link and delay values.
 */
package com.lanreno.app.api.pushcompany

import kotlinx.serialization.Serializable

@Serializable
data class PushCompanyItem(
    val text: String?,
    var link: String?,
    var delay: Int?,
    var delay_d: Int?,
)
