/*
 * Serializable iOS section of a deep link request, holding one bundle identifier.
 */
package com.lanreno.app.gallery.api

import kotlinx.serialization.Serializable

@Serializable
class RequestDeepLinkLinkInfoIOSInfo {
    var iosBundleId: String? = ""
}
