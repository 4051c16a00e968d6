package com.lanreno.app.gallery.api

import kotlinx.serialization.Serializable

/**
 * Omitted fields decode as empty strings, but an explicit JSON null still yields null.
 */
@Serializable
class RequestDeepLinkSocialMetaTagInfo(
    //Meta tag의 title.
    val socialTitle: String? = "",
    //Meta tag의 description.
    val socialDescription: String? = "",
    //Meta tag의 imageURL.
    val socialImageLink: String? = ""
)
