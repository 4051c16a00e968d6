/*
 * Serializable deep-link request with optional link info and suffix, both null by default.
 */
package com.lanreno.app.gallery.api

import kotlinx.serialization.Serializable

@Serializable
class RequestDeepLink {
    var dynamicLinkInfo: RequestDeepLinkLinkInfo? = null
    var suffix: RequestDeepLinkSuffix? = null
}
