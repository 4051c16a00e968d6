/*
 * Serializable marker item holding media and mask file ids (each defaulting to -1), a rotation
 * angle and an optional NRect.
 */
package com.lanreno.app.api

import kotlinx.serialization.Serializable

@Serializable
data class AlbumMarkerSubItem (
    var mediaFileId : Int = -1,
    var maskFileId  : Int = -1,
    var angle       : Float = 0F,
    ){

    var normolizedRect: NRect? = null
}
