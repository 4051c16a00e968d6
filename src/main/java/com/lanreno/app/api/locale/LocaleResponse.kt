/*
 * Serializable named list of LocaleItem entries; unlike name, items has no default and can be
 * reassigned.
 */
package com.lanreno.app.api.locale

import kotlinx.serialization.Serializable

@Serializable
data class LocaleResponse(
    val name: String? = null,
    var items: List<LocaleItem>?
)
