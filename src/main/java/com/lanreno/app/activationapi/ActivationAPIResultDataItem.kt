/*
 * Serializable entry with an integer id, a hash that defaults to null, and a reassignable
 * ResponseMessage answer.
 */
package com.lanreno.app.activationapi

import com.lanreno.app.api.ResponseMessage
import kotlinx.serialization.Serializable

@Serializable
class ActivationAPIResultDataItem(
        val id: Int,
        val hash: String? = null,
        var answer: ResponseMessage
)
