/*
 * Serializable button description whose fields are all nullable but start as empty strings or
 * zero.
 */
package com.lanreno.app.api

import kotlinx.serialization.Serializable

@Serializable
class ButtonModelBase {
    var name        : String?   = ""
    var image       : String?   = ""
    var link        : String?   = ""
    var location    : String?   = ""
    var size        : Int?      = 0
}
