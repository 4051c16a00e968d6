/*
 * Serializable, mutable holder of four Float fields, x, y, w and h, each defaulting to zero.
 */
package com.lanreno.app.api

import kotlinx.serialization.Serializable

@Serializable
data class NRect(
    var x: Float = 0f,
    var y: Float = 0f,
    var w: Float = 0f,
    var h: Float = 0f
)
