/*
 * Serializable Android section of a deep link request, holding one package name.
 */
package com.lanreno.app.gallery.api

import kotlinx.serialization.Serializable

@Serializable
class RequestDeepLinkLinkInfoAndroidInfo {
    var androidPackageName: String? = ""
}
