/*
 * Serializable warning body with a string code, a message and a status, all nullable.
 */
package com.lanreno.app.gallery.api

import kotlinx.serialization.Serializable

@Serializable
class ResponseDeepLinkWarning{
    var warningCode: String? = ""
    var warningMessage: String? = ""
    var status: String? = ""
}
