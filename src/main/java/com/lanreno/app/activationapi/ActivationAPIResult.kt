/*
 * Holds an activation API reply; every field has a default, so missing fields still decode.
 */
package com.lanreno.app.activationapi

import kotlinx.serialization.Serializable

@Serializable
data class ActivationAPIResult(
    var success: Boolean = false,
    var message: String = "",
    var mess_id: Int = 0
)
{
    var data: ActivationAPIResultData? = null
        private set
}
