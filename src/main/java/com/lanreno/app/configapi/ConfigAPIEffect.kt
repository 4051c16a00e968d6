/*
 * Serializable effect entry whose three fields are all nullable and mutable.
 */
package com.lanreno.app.configapi

import kotlinx.serialization.Serializable

@Serializable
data class ConfigAPIEffect(
    var file: String?,
    var size: Int?,
    var bg: String?
)
