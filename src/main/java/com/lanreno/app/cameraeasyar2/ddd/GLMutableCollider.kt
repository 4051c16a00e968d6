/*
 * Contract for a layoutable marker that holds a mutable 2D collider array, set through
 * updateCollider from projection, camera view and size.
 */
package com.lanreno.app.cameraeasyar2.ddd

import cn.garretix.Matrix44F
import cn.garretix.Vec2F

interface GLMutableCollider : GLARMarkerLayoutable {
    var collider2D: FloatArray

    fun updateCollider(projectionMatrix: Matrix44F, cameraview: Matrix44F, size: Vec2F)
}
