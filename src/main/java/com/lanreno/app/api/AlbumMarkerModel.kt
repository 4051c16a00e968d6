/*
 * Serializable marker model; data-class equality and copy cover only markerId, which defaults to
 * -1.
 */
package com.lanreno.app.api

import kotlinx.serialization.Serializable

@Serializable
data class AlbumMarkerModel (var markerId: Int = -1){
    var name: String? = ""
    var items: Array<AlbumMarkerSubItem>? = null
}
