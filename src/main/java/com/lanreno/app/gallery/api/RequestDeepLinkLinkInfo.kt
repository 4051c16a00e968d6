/*
 * Serializable, mutable deep link request model: strings default to empty, and the nested Android,
 * iOS and social sections default to null.
 */
package com.lanreno.app.gallery.api

import kotlinx.serialization.Serializable

@Serializable
class RequestDeepLinkLinkInfo {
    var domainUriPrefix: String? = ""
    var link: String? = ""
    var androidInfo: RequestDeepLinkLinkInfoAndroidInfo? = null
    var iosInfo: RequestDeepLinkLinkInfoIOSInfo? = null
    var socialMetaTagInfo: RequestDeepLinkSocialMetaTagInfo? = null
}
