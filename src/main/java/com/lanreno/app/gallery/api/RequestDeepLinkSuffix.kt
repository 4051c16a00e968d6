/*
 * Carries the URL creation type option as a serializable deep link suffix.
 */
package com.lanreno.app.gallery.api

import kotlinx.serialization.Serializable

/**
 * A missing option decodes to its empty-string default.
 */
@Serializable
class RequestDeepLinkSuffix {
    /* URL 생성 타입 */
    var option: String? = ""
}
