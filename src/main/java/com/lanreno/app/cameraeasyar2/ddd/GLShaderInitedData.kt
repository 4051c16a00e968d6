/*
 * Pairs an integer program value with per-stage initialised vertex and fragment data.
 */
package com.lanreno.app.cameraeasyar2.ddd

data class GLShaderInitedData (
    var programm: Int,
    var vertex: GLSubshaderInitedData,
    var fragment: GLSubshaderInitedData
)
