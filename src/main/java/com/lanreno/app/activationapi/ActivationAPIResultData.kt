/*
 * Serializable container holding a mutable list of activation result items.
 */
package com.lanreno.app.activationapi

import kotlinx.serialization.Serializable

@Serializable
data class ActivationAPIResultData(
    val items: MutableList<ActivationAPIResultDataItem>
)
