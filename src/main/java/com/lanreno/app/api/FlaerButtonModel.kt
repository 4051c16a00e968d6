/*
 * Serializable button record whose nullable fields default to empty strings and zero.
 */
package com.lanreno.app.api

import kotlinx.serialization.Serializable

@Serializable
class FlaerButtonModel {
    var name: String? = ""
    var image: String? = ""
    var link: String? = ""
    var size: Int? = 0
}
