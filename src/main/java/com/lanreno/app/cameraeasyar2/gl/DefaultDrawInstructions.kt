/*
 * Renders one GLH object with OpenGL ES 2.0, driven entirely by entries in its property map p. It
 * uses the program, binds the vertex buffer (reloading it when flagged), then enables and
 * describes each vertex attribute. Next it uploads uniforms, binds a texture and switches blend,
 * cull and depth state. It can also clear and set the viewport, then draws arrays and unbinds.
 * Missing or mistyped program, buffer or attribute entries end the draw silently, while optional
 * entries fall back to GLH defaults. glPrintError runs after most GL calls, labelled with glh.tag
 * and glh.id.
 */
package com.lanreno.app.cameraeasyar2.gl

import android.opengl.GLES20

/**
 * Implementing the function type lets this singleton be passed anywhere a (GLH?) -> Unit draw
 * callback is expected.
 */
object DefaultDrawInstructions : ((GLH?) -> Unit){

    override fun invoke(glh: GLH?) {
        if (glh == null) return

        glPrintError(glh.tag, "${glh.id} befor draw")
        // A missing or non-Int program returns before any GL state is touched.
        val program = glh.p[GLH.KEY_PROGRAM] as? Int ?: return

        GLES20.glUseProgram(program)

        glPrintError(glh.tag, "${glh.id} draw after glUseProgram($program)")

        val vertextBuffer = glh.p[GLH.KEY_BUFFER_VERTEX] as? Int ?: return

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertextBuffer)

        // Called after the bind, so this object's vertex buffer is the current GL_ARRAY_BUFFER
        // while reloadBuffer runs.
        if(glh.needReloadBuffer) glh.reloadBuffer()

        glPrintError(glh.tag, "${glh.id} draw after glBindBuffer($vertextBuffer)")

        // A return from here on leaves the program and vertex buffer bound, because the unbinding
        // at the end is skipped.
        val attrPositions = glh.p[GLH.KEY_ATTRIBUTES] as? IntArray ?: return

        val sizes = glh.p[GLH.KEY_ATTRIBUTE_SIZES] as? IntArray ?: return

        val offsets = glh.p[GLH.KEY_ATTRIBUTE_OFFSETS] as? IntArray ?: return

        // The stride comes from GLH's shared companion values, not from this object's map, so
        // every object drawn here uses the same stride.
        val attrStride = GLH.calculatedAttributesStrideSize?: GLH.defaultAttributesStrideSize

        var enabledCount = 0
        // enabledCount only numbers the log messages.
        attrPositions.forEach {
            GLES20.glEnableVertexAttribArray(it)
            glPrintError(glh.tag, "${glh.id} ${++enabledCount} draw after glEnableVertexAttribArray(${it})")
        }

        var oId = 0
        // sizes and offsets are read in step with attrPositions, so each must be at least as long,
        // or indexing throws. For example, attributes [0,1], sizes [3,2], offsets [0,12] and
        // stride 20 read 3 floats at byte 0 and 2 floats at byte 12 of each 20-byte vertex.
        attrPositions.forEachIndexed { i, attr ->

            val size = sizes[oId]
            val off = offsets[oId]

            GLES20.glVertexAttribPointer( attr, size, GLES20.GL_FLOAT, false, attrStride, off)
            oId++
            glPrintError(glh.tag, "${glh.id} $oId draw after glVertexAttribPointer($attr, $size, GL_FLOAT, false, $attrStride, $off)")
        }

        // KEY_SHADER_VARS maps a uniform location to a name, and the two value maps are looked up
        // by that name.
        val varNames = glh.p[GLH.KEY_SHADER_VARS] as? MutableMap<*,*>
        val varFloatMap = glh.p[GLH.KEY_SHADER_VARS_MAP_FLOAT] as? MutableMap<*,*>
        val varFloatArrMap = glh.p[GLH.KEY_SHADER_VARS_MAP_FLOAT_ARR] as? MutableMap<*,*>

        varNames?.let{map ->
            map.forEach { (num, key) ->
                num as Int
                key as String
                val vfval = varFloatMap?.get(key) as Float?
                val vfarr = varFloatArrMap?.get(key) as FloatArray?

                vfval?.let {
                    // A scalar value takes precedence, and the array map is consulted only when no
                    // Float is stored for the name.
                    GLES20.glUniform1f(num, vfval)
                    glPrintError(glh.tag, "${glh.id} $key draw after glUniform1f($vfval)")
                } ?: vfarr?.let {arr ->
                    when(arr.size){
                        // The array length picks the upload call: 1 to 4 give vectors, 9 gives a
                        // 3x3 matrix and 16 a 4x4 matrix. Any other length uploads nothing and
                        // logs nothing.
                        1 -> {
                            GLES20.glUniform1fv(num, 1 ,arr, 0)
                            glPrintError(glh.tag, "${glh.id} $key draw after glUniform1fv(${arr.contentToString()})")
                        }
                        2 -> {
                            GLES20.glUniform2fv(num, 1, arr, 0)
                            glPrintError(glh.tag, "${glh.id} $key draw after glUniform2fv(${arr.contentToString()})")
                        }
                        3 -> {
                            GLES20.glUniform3fv(num, 1, arr, 0)
                            glPrintError(glh.tag, "${glh.id} $key draw after glUniform3fv(${arr.contentToString()})")
                        }
                        4 -> {
                            GLES20.glUniform4fv(num, 1, arr, 0)
                            glPrintError(glh.tag, "${glh.id} $key draw after glUniform4fv(${arr.contentToString()})")
                        }
                        9 -> {
                            GLES20.glUniformMatrix3fv(num, 1, false, arr, 0)
                            glPrintError(glh.tag, "${glh.id} $key draw after glUniformMatrix3fv(${arr.contentToString()})")
                        }
                        16 -> {
                            GLES20.glUniformMatrix4fv(num, 1, false, arr, 0)
                            glPrintError(glh.tag, "${glh.id} $key draw after glUniformMatrix4fv(${arr.contentToString()})")
                        }
                    }
                }
            }
        }

        // -1 stands in for an absent entry, so a missing or negative id skips texture binding. A
        // bound texture always goes to unit 0.
        val textureId = glh.p[GLH.KEY_TEXTURE_ID] as? Int?: -1
        if(textureId>=0){
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            val needUseExternalTexture = glh.p[GLH.KEY_NEED_USE_EXTERNAL_TEXTURE] as? Boolean ?: GLH.defaultNeedUseExternalTexture

            GLES20.glBindTexture(if(needUseExternalTexture) GLH.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D, textureId)
            glPrintError(glh.tag, "${glh.id} draw after glBindTexture")
        }

        // The enable and disable flags are read independently. If both are true, blending ends up
        // disabled. If both are false, the blend state left by an earlier draw stays in effect.
        val blendingEnabled  = glh.p[GLH.KEY_BLENDING_ENABLED] as? Boolean ?: GLH.defaultBlendingEnabled
        if(blendingEnabled) {
            val blendSrc = glh.p[GLH.KEY_BLENDING_SRC] as? Int ?: GLH.deffaultBlendSrc
            val blendDst = glh.p[GLH.KEY_BLENDING_DST] as? Int ?: GLH.deffaultBlendDst
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(blendSrc, blendDst)
            glPrintError(glh.tag, "${glh.id} draw after glBlendFunc")
        }
        val blendingDisabled     = glh.p[GLH.KEY_BLENDING_DISABLED] as? Boolean    ?: GLH.defaultBlendingDisabled
        if(blendingDisabled) {
            GLES20.glDisable(GLES20.GL_BLEND)
            glPrintError(glh.tag, "${glh.id} draw after glDisable(GL_BLEND)")
        }
        // Cull state follows the same enable-then-disable rule as blending.
        val cullEnabled = glh.p[GLH.KEY_CULL_ENABLED] as? Boolean ?: GLH.defaultCullEnabled
        if(cullEnabled) {
            val cullMode = glh.p[GLH.KEY_CULL_MODE] as? Int ?: GLH.defaultCullMode
            GLES20.glEnable(GLES20.GL_CULL_FACE)
            glPrintError(glh.tag, "${glh.id} draw after glEnable(GL_CULL_FACE:$cullMode)")
            GLES20.glCullFace(cullMode)
            glPrintError(glh.tag, "${glh.id} draw after glCullFace(GL_CULL_MODE:$cullMode)")
        }
        val cullDisabled = glh.p[GLH.KEY_CULL_DISABLED] as? Boolean ?: GLH.defaultCullDisabled
        if(cullDisabled) {
            GLES20.glDisable(GLES20.GL_CULL_FACE)
            glPrintError(glh.tag, "${glh.id} draw after glDisable(GL_CULL_FACE)")
        }
        val depthEnabled  = glh.p[GLH.KEY_DEPTH_ENABLED] as? Boolean    ?: GLH.defaultDepthTestEnabled
        if(depthEnabled) {
            // The depth function is set only when its key is present. Otherwise the previously set
            // function applies.
            GLES20.glEnable(GLES20.GL_DEPTH_TEST)
            glPrintError(glh.tag, "${glh.id} draw after glEnable(GL_DEPTH_TEST)")

            (glh.p[GLH.KEY_DEPTH_FUNC] as? Int)?.let {dfunc ->
                GLES20.glDepthFunc(dfunc)
                glPrintError(glh.tag, "${glh.id} draw after glDepthFunc")
            }
        }
        val depthDisabled = glh.p[GLH.KEY_DEPTH_DISABLED] as? Boolean ?: GLH.defaultDepthTestDisabled
        if(depthDisabled) {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)
            glPrintError(glh.tag, "${glh.id} draw after glDisable(GL_DEPTH_TEST)")
        }
        val clearEnabled     = glh.p[GLH.KEY_CLEAR_ENABLED] as? Boolean   ?: GLH.defaultClearEnabled
        if(clearEnabled) {
            // The colour array must hold at least four floats, or indexing throws.
            val clearRGBA  = glh.p[GLH.KEY_CLEAR_RGBA] as? FloatArray?: GLH.defaultClearRGBA
            GLES20.glClearColor(clearRGBA[0],clearRGBA[1],clearRGBA[2],clearRGBA[3])
            glPrintError(glh.tag, "${glh.id} draw after glClearColor(${clearRGBA.contentToString()})")
            val clearFlags = glh.p[GLH.KEY_CLEAR_FLAGS] as? Int     ?: GLH.defaultClearFlags
            GLES20.glClear(clearFlags)
            glPrintError(glh.tag, "${glh.id} draw after glClear($clearFlags)")
        }

        // The viewport is set after the clear, and glClear is not limited by the viewport anyway.
        val viewportUse = glh.p[GLH.KEY_VIEWPORT_USE] as? Boolean    ?: GLH.defaultViewportUse
        if(viewportUse){
            val vx = glh.p[GLH.KEY_VIEWPORT_X] as? Int?: GLH.defaultViewportX
            val vy = glh.p[GLH.KEY_VIEWPORT_Y] as? Int?: GLH.defaultViewportY
            val vw = glh.p[GLH.KEY_VIEWPORT_WIDTH] as? Int?: GLH.defaultViewportWidth
            val vh = glh.p[GLH.KEY_VIEWPORT_HEIGHT] as? Int?: GLH.defaultViewportHeight
            GLES20.glViewport(vx, vy, vw, vh)
            glPrintError(glh.tag, "${glh.id} draw after glViewport($vx, $vy, $vw, $vh)")
        }



        val drawMethod = glh.p[GLH.KEY_DRAW_METHOD] as? Int ?: GLH.defaultDrawMethod
        // The vertex count is taken from the explicit key first, then from
        // glh.calculatedVertexCount, then from the GLH default.
        val vertexCount = glh.p[GLH.KEY_VERTEX_COUNT] as? Int ?: (glh.calculatedVertexCount ?: GLH.defaultVertexCount)
        val vertexStart = glh.p[GLH.KEY_VERTEX_START] as? Int ?: GLH.defaultVertexStart
        // result is not used
        glh.id.contains("shadow")
        // For example, start 0 and count 6 with GL_TRIANGLES draw two triangles from the first six
        // vertices.
        GLES20.glDrawArrays(drawMethod, vertexStart, vertexCount)

        glPrintError(glh.tag, "${glh.id} draw after glDrawArrays()")

        // Unbinding the buffer and disabling the attributes leaves a clean state for the next
        // object. The program, texture and render flags stay as set.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        glPrintError(glh.tag, "${glh.id} draw after glBindBuffer(0)")

        attrPositions.forEach{
            GLES20.glDisableVertexAttribArray(it)
        }
        glPrintError(glh.tag, "${glh.id} draw after glDisableVertexAttribArray")
    }
}
