/*
 * Serializable locale entry: every field is nullable and defaults to null, and only key is
 * reassignable.
 */
package com.lanreno.app.api.locale

import kotlinx.serialization.Serializable

@Serializable
data class LocaleItem(
    val value: String? = null,
    var key: String? = null,
    val lang: String? = null,
    val os: String? = null
)
