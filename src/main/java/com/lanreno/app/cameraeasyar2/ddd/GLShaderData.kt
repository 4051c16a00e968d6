/*
 * Describes a named shader: a mutable byte stride plus vertex and fragment stage descriptions.
 */
package com.lanreno.app.cameraeasyar2.ddd

data class GLShaderData (
    val name: String,
    var strideInBytes: Int,
    val vertex: GLSubshaderData,
    val fragment: GLSubshaderData
)
