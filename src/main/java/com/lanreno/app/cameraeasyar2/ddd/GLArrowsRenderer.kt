/*
 * Draws a unit XYZ axis gizmo with OpenGL ES 2.0 as three coloured lines from the origin: red
 * along X, green along Y and blue along Z. Instances are cached per id in the companion map.
 * reinit builds the shader program, the vertex buffer and the attribute and uniform locations, and
 * marks the renderer ready only when every step passes. render retries reinit until it succeeds,
 * then uploads the view and projection matrices and draws, saving and restoring the depth-test
 * flag around the draw. destroy frees the GL objects and resets state so the next render rebuilds
 * them, and every GL call here needs a current GL context on the calling thread.
 */
package com.lanreno.app.cameraeasyar2.ddd

import android.opengl.GLES20
import android.opengl.GLES20.*
import android.util.Log
import com.lanreno.app.glPrintError
import java.nio.FloatBuffer
import java.nio.IntBuffer

internal class GLArrowsRenderer
    (
        private val id: String,
        createNow: Boolean = true,
    )
{
    companion object {
        /**
         * Cache of renderers keyed by id, filled by get and emptied by killAll.
         */
        private val ids = mutableMapOf<String, GLArrowsRenderer>()

        const val TAG = "CameraAR-gar"

        /**
         * Returns the cached renderer for id, or builds one and caches it; building runs reinit at
         * once, so a GL context must be current, and repeated calls with the same id share one
         * instance.
         */
        fun get(id: String): GLArrowsRenderer {
            var res = ids[id]
            if (null == res) {
                res = GLArrowsRenderer(id)
                ids[id] = res
            }
            return res
        }

        fun killAll() {
            // Frees each cached renderer's GL objects before clearing the map, so later get calls
            // build fresh renderers.
            ids.toList().forEach { (_, ar) -> ar.destroy() }
            ids.clear()
        }
    }

    // Set true only at the end of a fully successful reinit; render reads it to decide whether to
    // retry reinit.
    private var isInited = false
    private var programm = 0
    private var buffer = 0

    private var coordAttributeLocation = 0
    private var colorAttributeLocation = 0
    private var transUniformLocation = 0
    private var projUniformLocation = 0


    init {
        if (createNow) {
            reinit()
        }
    }


    private fun reinit() {
        // A failed earlier run can leave programm nonzero with isInited false, so that program is
        // released here before starting over.
        if (isInited || programm != 0) {
            destroy()
        }

        val glProgramm = glCreateProgram()

        val VERTEX_SHADER_SRC = """
            uniform mat4 trans;
            uniform mat4 proj;
            attribute vec3 coord;
            attribute vec3 color;
            varying vec3 vcolor;
            void main(void)
            {
                vcolor = color;
                gl_Position = proj*trans*vec4(coord, 1.0);
            }
            """

        val FRAGMENT_SHADER_SRC = """
            #ifdef gl_ES
            precision highp float;
            #endif
            varying vec3 vcolor;
            void main(void)
            {
                gl_FragColor = vec4(vcolor, 1.);
            }
            """

        val glVertexShader = glCreateShader(GL_VERTEX_SHADER)
        val glFragmentShader = glCreateShader(GL_FRAGMENT_SHADER)

        // Stored before any step can fail, so an early return still leaves the handle for the next
        // reinit to delete.
        programm = glProgramm

        Log.w(
            TAG,
            "GLArrowsRenderer[\"${id}\"] init() vertex shader source:\n$VERTEX_SHADER_SRC\n" +
                    "fragment shader source: \n$FRAGMENT_SHADER_SRC"
        )

        glShaderSource(glVertexShader, VERTEX_SHADER_SRC)
        glCompileShader(glVertexShader)
        // Each step returns when glPrintError reports anything but GL_NO_ERROR, leaving isInited
        // false so the next render tries again.
        if ("GLArrowsRenderer[\"${id}\"] init()  compile vertex shader:\n$VERTEX_SHADER_SRC\n".glPrintError(
                TAG
            ) != GL_NO_ERROR
        ) { glDeleteShader(glVertexShader); glDeleteShader(glFragmentShader); return }
        glShaderSource(glFragmentShader, FRAGMENT_SHADER_SRC)
        glCompileShader(glFragmentShader)
        if ("GLArrowsRenderer[\"${id}\"] init() compile fragment shader\n$FRAGMENT_SHADER_SRC\n".glPrintError(
                TAG
            ) != GL_NO_ERROR
        ) { glDeleteShader(glVertexShader); glDeleteShader(glFragmentShader); return }
        glAttachShader(glProgramm, glVertexShader)
        glAttachShader(glProgramm, glFragmentShader)
        glLinkProgram(glProgramm)
        if ("GLArrowsRenderer[\"${id}\"] init() link programm ".glPrintError(
                TAG
            ) != GL_NO_ERROR
        ) { glDeleteShader(glVertexShader); glDeleteShader(glFragmentShader); return }
        // The program keeps the shaders it has linked with while they stay attached, so they can
        // be flagged for deletion here.
        glDeleteShader(glVertexShader)
        glDeleteShader(glFragmentShader)
        glUseProgram(glProgramm)

        val glProgrammInfo = glGetProgramInfoLog(glProgramm)
        Log.w(TAG, "GLArrowsRenderer[\"${id}\"] init() programm info: $glProgrammInfo")

        val feturedVbo = IntBuffer.wrap(intArrayOf(0))
        glGenBuffers(1, feturedVbo)
        if ("GLArrowsRenderer[\"${id}\"] init() GLES20.glGenBuffers ".glPrintError(
                TAG
            ) != GLES20.GL_NO_ERROR
        )
            return
        buffer = feturedVbo[0]

        // interleaved position and color per vertex, one line per axis
        val VERTS = floatArrayOf(
            0f, 0f, 0f, // base
            1f, 0f, 0f, // red
            1f, 0f, 0f, // end
            1f, 0f, 0f, // red
            0f, 0f, 0f, // base
            0f, 1f, 0f, // green
            0f, 1f, 0f,
            0f, 1f, 0f,
            0f, 0f, 0f, // base
            0f, 0f, 1f, // blue
            0f, 0f, 1f,
            0f, 0f, 1f,
        )

        // The buffer holds 36 floats, which is 6 vertices of 6 floats each, position xyz followed
        // by colour rgb; 36 × 4 = 144 bytes are uploaded.
        glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer)
        glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            VERTS.size * Float.SIZE_BYTES,
            FloatBuffer.wrap(VERTS),
            GLES20.GL_STATIC_DRAW
        )
        if ("GLArrowsRenderer[\"${id}\"] init() GLES20.glBufferData ".glPrintError(
                TAG
            ) != GLES20.GL_NO_ERROR
        )
            return

        val coordAttributeLocation = glGetAttribLocation(glProgramm, "coord")
        if ("GLArrowsRenderer[\"${id}\"] init() GLES20.glGetAttribLocation($glProgramm, \"coord\") ".glPrintError(
                TAG
            ) != GLES20.GL_NO_ERROR
        )
            return
        val colorAttributeLocation = glGetAttribLocation(glProgramm, "color")
        if ("GLArrowsRenderer[\"${id}\"] init() GLES20.glGetAttribLocation($glProgramm, \"color\") ".glPrintError(
                TAG
            ) != GLES20.GL_NO_ERROR
        )
            return
        // The fields are written only after both lookups pass, so a failed step leaves the earlier
        // values in place.
        this.coordAttributeLocation = coordAttributeLocation
        this.colorAttributeLocation = colorAttributeLocation

        val transUniformLocation = glGetUniformLocation(glProgramm, "trans")
        if ("GLArrowsRenderer[\"${id}\"] init() GLES20.glGetUniformLocation($glProgramm, \"trans\") ".glPrintError(
                TAG
            ) != GLES20.GL_NO_ERROR
        )
            return
        val projUniformLocation = glGetUniformLocation(glProgramm, "proj")
        if ("GLArrowsRenderer[\"${id}\"] init() GLES20.glGetUniformLocation($glProgramm, \"proj\") ".glPrintError(
                TAG
            ) != GLES20.GL_NO_ERROR
        )
            return
        this.transUniformLocation = transUniformLocation
        this.projUniformLocation = projUniformLocation

        isInited = true
        Log.w(TAG, "GLArrowRenderer[${id}] inited")

        return
    }

    // Deletes the vertex buffer and the program and zeroes every handle and location; GL ignores
    // deletion of handle 0, and with isInited false the next render runs reinit again.
    fun destroy() {
        if (null == IntBuffer.wrap(intArrayOf(buffer))) {
            return
        }
        GLES20.glDeleteBuffers(
            1,
            IntBuffer.wrap(intArrayOf(buffer)),
        )
        GLES20.glDeleteProgram(programm)
        programm = 0
        buffer = 0
        coordAttributeLocation = 0
        colorAttributeLocation = 0
        transUniformLocation = 0
        projUniformLocation = 0
        isInited = false
        Log.w(TAG, "GLArrowRenderer[${id}] destroyed")
    }

    // Draws the axes using two column-major 4×4 matrices of 16 floats each: view goes to trans and
    // projection to proj. useDepthTest true or false forces depth testing for this draw only, and
    // null leaves the current state alone.
    fun render(
        garreTixCameraViewM44: FloatArray,
        garreTixCameraProjM44: FloatArray,
        useDepthTest: Boolean? = true,
    ) {
        if (!isInited) reinit()
        if (!isInited) return

        GLES20.glUseProgram(programm)

        val isDepthTest = IntBuffer.wrap(intArrayOf(0))
            ?: return // register this value and restore it at the end of rendering
        // Saves whether depth testing was on, as 0 or nonzero, for the restore at the end.
        GLES20.glGetBooleanv(GLES20.GL_DEPTH_TEST, isDepthTest)
        if (null != useDepthTest) {
            if (useDepthTest) {
                GLES20.glEnable(GLES20.GL_DEPTH_TEST)
            } else {
                GLES20.glDisable(GLES20.GL_DEPTH_TEST)
            }
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer)
        GLES20.glEnableVertexAttribArray(coordAttributeLocation)
        // Each vertex spans 3 × 4 × 2 = 24 bytes; the position starts at byte 0 and the colour at
        // byte 12 of the same vertex.
        GLES20.glVertexAttribPointer(
            coordAttributeLocation,
            3,
            GLES20.GL_FLOAT,
            false,
            3 * Float.SIZE_BYTES * 2,
            0 * Float.SIZE_BYTES,
        )
        GLES20.glEnableVertexAttribArray(colorAttributeLocation)
        GLES20.glVertexAttribPointer(
            colorAttributeLocation,
            3,
            GLES20.GL_FLOAT,
            false,
            3 * Float.SIZE_BYTES * 2,
            3 * Float.SIZE_BYTES,
        )

        // GLES 2.0 accepts only false for transpose, so the 16 floats are read in column-major
        // order.
        GLES20.glUniformMatrix4fv(
            transUniformLocation,
            1,
            false,
            FloatBuffer.wrap(garreTixCameraViewM44),
        )

        GLES20.glUniformMatrix4fv(
            projUniformLocation,
            1,
            false,
            FloatBuffer.wrap(garreTixCameraProjM44),
        )
        GLES20.glLineWidth(3f)
        // Three separate two-vertex line draws: vertices 0–1 give X in red, 2–3 give Y in green
        // and 4–5 give Z in blue, each of length 1.
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2)
        GLES20.glDrawArrays(GLES20.GL_LINES, 2, 2)
        GLES20.glDrawArrays(GLES20.GL_LINES, 4, 2)

        // Unbinds the buffers so later GL code does not pick up this renderer's vertex buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)

        // restore saved depth test state
        if (null != useDepthTest) {
            // Undoes only a change this call made: for example, if depth testing was on and
            // useDepthTest is false, it is switched back on; when the saved state already matches,
            // nothing is touched.
            if (isDepthTest[0] > 0 && !useDepthTest) {
                GLES20.glEnable(GLES20.GL_DEPTH_TEST)
            } else if (isDepthTest[0] == 0 && useDepthTest) {
                GLES20.glDisable(GLES20.GL_DEPTH_TEST)
            }
        }
    }

}
