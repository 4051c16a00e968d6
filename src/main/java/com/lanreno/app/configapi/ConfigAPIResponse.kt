/*
 * Serializable config payload wrapping an optional list of effect entries.
 */
package com.lanreno.app.configapi

import kotlinx.serialization.Serializable

@Serializable
data class ConfigAPIResponse(
    var effects: List<ConfigAPIEffect>?
)
