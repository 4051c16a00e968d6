/*
 * A mutable collider that can also report whether point x, y hits it.
 */
package com.lanreno.app.cameraeasyar2.ddd

interface GLRaycastable: GLMutableCollider {

    /**
     * 射线检测
     */
    fun raycast(x: Float, y: Float): Boolean

}
