/*
 * Serializable error body carrying a numeric code, a message and a status, all nullable.
 */
package com.lanreno.app.gallery.api

import kotlinx.serialization.Serializable

@Serializable
class ResponseDeepLinkError{
    var code: Int? = 0
    var message: String? = ""
    var status: String? = ""
}
