/*
 * Serializable reply whose fields all have defaults, so keys absent on decoding come out as false,
 * empty text or zero.
 */
package com.lanreno.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ResponseMessage(var success: Boolean = false,
                           var message: String = "",
                           var mess_id: Int = 0)
