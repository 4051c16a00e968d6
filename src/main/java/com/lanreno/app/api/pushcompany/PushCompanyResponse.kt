/*
 * Serializable payload holding a nullable name, version and PushCompanyItem list.
 */
package com.lanreno.app.api.pushcompany

import kotlinx.serialization.Serializable

@Serializable
data class PushCompanyResponse(
    val name: String?,
    val version: String?,
    var items: List<PushCompanyItem>?,
)
