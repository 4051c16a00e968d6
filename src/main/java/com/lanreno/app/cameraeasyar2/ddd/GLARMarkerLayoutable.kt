/*
 * Requires a Vec2F size, a layout as FloatArray and as Matrix44F, and updateLayout.
 */
package com.lanreno.app.cameraeasyar2.ddd

import cn.garretix.Matrix44F
import cn.garretix.Vec2F

interface GLARMarkerLayoutable {
    var size:Vec2F
    var layout:FloatArray
    var layoutM44:Matrix44F
    fun updateLayout(size:Vec2F):Unit
}
