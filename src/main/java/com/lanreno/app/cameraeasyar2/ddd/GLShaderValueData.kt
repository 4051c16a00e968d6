/*
 * Holds uniform values keyed by name; the map itself can be swapped.
 */
package com.lanreno.app.cameraeasyar2.ddd

data class GLShaderValueData (
    var values: Map<GLShaderUniformName, Any>
 )
