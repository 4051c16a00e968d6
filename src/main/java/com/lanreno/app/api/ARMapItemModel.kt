/*
 * Serializable model pairing marker_i with mediaContent, an integer array that can be replaced
 * after construction.
 */
package com.lanreno.app.api

import kotlinx.serialization.Serializable

@Serializable
class ARMapItemModel(
    val marker_i:Int,
    var mediaContent: Array<Int>
)
