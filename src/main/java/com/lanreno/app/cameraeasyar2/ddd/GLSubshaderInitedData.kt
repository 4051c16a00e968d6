/*
 * Holds a stage type string and mutable maps from names to ints.
 */
package com.lanreno.app.cameraeasyar2.ddd

data class GLSubshaderInitedData (
    var type: String,
    var attributeNames: MutableMap<String, Int>,
    var uniformNames:MutableMap<GLShaderUniformName, Int>
)
