/*
 * Describes one shader stage: name, source, attribute int arrays and uniform types.
 */
package com.lanreno.app.cameraeasyar2.ddd

data class GLSubshaderData (
    val name: String,
    val source: String,
    val attributeNames: Map<String, IntArray>,
    val uniformNames: Map<GLShaderUniformName, GLShaderUniformType>
)
