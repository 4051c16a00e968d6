/*
 * Serializable, mutable data holder pairing two string fields, metaId and deviceId.
 */
package com.lanreno.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ModelRequestMessageActivation(
    var metaId: String = "",
    var deviceId: String = ""
)
