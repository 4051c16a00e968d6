/*
 * Draws one material's triangles with OpenGL ES 2.0 by moving a Status state machine forward one
 * stage per render call. From INITIALIZED, a call copies the vertex slices from native memory into
 * a single GL array buffer. From BUFFER_READY, a call starts background threads that decode every
 * texture file into bitmaps. Once those finish, the GL thread uploads the bitmaps and marks the
 * renderer READY. Only in READY does render build the shader program on first use, bind buffer,
 * attributes, texture units and uniforms, and issue one glDrawArrays. status and textures are
 * shared with the loader threads under textureLock.
 */
package com.lanreno.app.cameraeasyar2.ddd

import android.graphics.Point
import android.opengl.GLES10
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log
import cn.garretix.Vec2F
import com.lanreno.app.TextureLoader
import com.lanreno.app.isMain
import com.lanreno.app.isNotMain
import com.lanreno.app.sizeOfImage
import com.lanreno.app.glPrintError
import com.sun.jna.Native
import java.io.File
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import kotlin.concurrent.thread

/**
 * render, dispose and tryToUploadBuffer all issue GL calls, so callers must run them on the thread
 * that owns the GL context. loadTextures is the only part that runs work on other threads.
 */
@Suppress("MemberVisibilityCanBePrivate")
class GLObjMaterialRenderer(input_data: GLObjMaterialRendererInputData) {

    /**
     * Chooses which of the two powers of two around the larger image side
     * convertImageSizeToPointOf2 returns. loadTexture only passes FLOOR.
     */
    enum class ResizePolicy { FLOOR, CEIL, ROUND }

    companion object {
        const val TAG = "CameraAR-gomr"
        /**
         * Floats per vertex, shared by every instance. Zero means it has not been read yet, and
         * uploadBuffer fills it through updateStride on first need.
         */
        var stride: Int = 0
        fun updateStride() {
            stride = ABC_3D.I.abc3d_attrib_config_to_stride(
                ABC_3D.I.abc3d_get_default_attribute_config()
            )
        }
    }

    /**
     * Every transition assigns a new Status object instead of mutating this one. render reads it
     * each frame, and the loader thread may replace it under textureLock.
     */
    var status = Status()
    class Status() {
        // Comparisons such as status.type <= INITIALIZING use Kotlin's enum declaration order, not
        // v. TEXTURE_LOADING and TEXTURE_LOADING_DEFAULT share v = 5 but still compare as
        // different ordinals.
        enum class Type(val v: Int) {

            UNINITIALIZED(0),

            // Not implemented
            INITIALIZING(1),
            /**
             * Set by init and by every GL failure inside uploadBuffer, so the next render call
             * tries the upload again.
             */
            INITIALIZED(2),

            // Завантаження буфера в відеопамʼять
            BUFFER_LOADING(3),

            // Завантаження буфера в відеопам'ять завершено
            BUFFER_READY(4),

            // Звантаження текстур в оперативну память
            TEXTURE_LOADING(5),

            // Починаємо звантаження текстур з використанням текстури по замовчуванню
            TEXTURE_LOADING_DEFAULT(5),

            // Усі текстури завантажено в обрператку
            TEXTURE_READY(6),

            // Усі текстури вигружено в відеопам'ять
            READY(7),

            /**
             * Set by uploadBuffer when the input lacks the slice table or the vertex array. render
             * then only logs message and returns on every frame.
             */
            ERROR(8),
        }

        var type = Type.UNINITIALIZED
        var message = ""
        // Filled by loadTextures with textures.values.toMutableList(). The list copies references,
        // so its items are the same objects held in textures.
        var success: List<GLObjTextureReady> = ArrayList()
        // Index into success, read only by the TEXTURE_LOADING log in render.
        var selected = 0

        constructor(type: Type) : this() {
            this.type = type;
        }
        constructor(type: Type, values: List<GLObjTextureReady>) : this() {
            this.success = values
            this.type = type
        }
    }

    // Data
    // --
    private var inputData: GLObjMaterialRendererInputData? = input_data
    /**
     * Program id plus attribute and uniform locations queried from the linked program. Null until
     * initProgramm succeeds and again after dispose.
     */
    private var shaderInitedData: GLShaderInitedData? = null
    /**
     * Selector output: shader sources, per-attribute (offset, component count) pairs, uniform
     * types and sampler units, and strideInBytes.
     */
    private var shaderData: GLShaderData? = null
    /**
     * GL buffer name; -1 means no buffer has been generated yet, which uploadBuffer checks before
     * calling glGenBuffers.
     */
    private var buffer: Int = -1
    private var drawCallNumber = 0
    private var frameNumber = 0
    /**
     * Sum of the vertex counts of all slices, computed by uploadBuffer and used as the
     * glDrawArrays count.
     */
    private var vertexLength = 0

    /**
     * Leaves the renderer INITIALIZED, so the first render call goes straight to uploadBuffer.
     */
    init {
        status = Status(Status.Type.INITIALIZED)
    }

    /**
     * Counts the significant bits i of the larger side, then brackets it with 2^(i-1) and 2^i and
     * returns a square. Example: 600x400 gives maxSize 600 and i = 10, so minV = 512 and maxV =
     * 1024. FLOOR returns 512x512, and ROUND compares 424 with 88 and also returns 512x512. A side
     * of 0 leaves i = 0 and returns 1x1.
     */
    private fun convertImageSizeToPointOf2(s: Point, resizePolicy: ResizePolicy): Point {
        var i = 0
        s.apply {
            val maxSize = maxOf(x, y)
            var v = maxSize
            while (v > 0) {
                v = v.shr(1)
                // The cap is never reached for an Int, because a positive Int has at most 31
                // significant bits.
                if (++i >= 63) {
                    break
                }
            }
            val minV = 1.shl(maxOf(0, i - 1))
            // An exact power of two is returned unchanged; for example, 512 gives i = 10, minV =
            // 512, so the result is 512x512.
            if (minV == maxSize) {
                return Point(maxSize, maxSize)
            }
            val maxV = 1.shl(i)
            return when(resizePolicy) {
                ResizePolicy.FLOOR -> Point(minV, minV)
                ResizePolicy.CEIL -> Point(maxV, maxV)
                // A tie goes to the larger power.
                ResizePolicy.ROUND -> if(maxV - maxSize <= maxSize - minV) Point(maxV, maxV) else Point(minV, minV)
            }
        }
    }

    /**
     * Guards textures and status hand-offs between the loader worker threads, the coordinator
     * thread and the GL thread calling dispose.
     */
    internal val textureLock = Any()
    /**
     * Keyed by GLObjTextureType.value. Entries appear as loader threads finish, and textureId
     * stays 0 until uploadTextureToTheGPU runs for that entry.
     */
    internal var textures = mutableMapOf<String, GLObjTextureReady>()

    /**
     * dispose calls this while holding textureLock. It deletes only the GL texture names and
     * leaves the map entries in place; per GL rules, ids of 0 are silently ignored by
     * glDeleteTextures.
     */
    private fun disposeTextures() {
        for ((key, v) in textures) {
            val buffer = IntBuffer.wrap(intArrayOf(v.textureId)) ?: break
            GLES10.glDeleteTextures(1, buffer)
            glPrintError("MaterialRenderer($materialName) Try glDeleteTextures(1, ${buffer[0]}) $key) ", TAG, "")
        }
    }

    /**
     * Cleanup for every failure path in initProgramm.
     */
    private fun deleteProgramm(programm: Int, vShader: Int, fShader: Int) {
        GLES20.glDeleteShader(vShader)
        GLES20.glDeleteShader(fShader)
        GLES20.glDeleteProgram(programm)
    }

    /**
     * Called as the value of a return, so a failing step both records the status and leaves
     * uploadBuffer.
     */
    private fun bufferUploadFailed(type: Status.Type) {
        status = Status(type)
    }

    /**
     * Returns nothing when input data is gone or status is at or before INITIALIZING. When called
     * from loadTextures, status has just become TEXTURE_LOADING_DEFAULT, so that check passes.
     */
    private fun getTextureNames(): Map<String, File> {
        if (null == inputData) {
            return mutableMapOf()
        }
        if (status.type <= Status.Type.INITIALIZING) {
            return mutableMapOf()
        }
        val names = mutableMapOf<String, File>()
        for (type in GLObjTextureType.values().toList()) {
            val path = inputData!!.getTexturePath(type) ?: continue
            names[type.value] = File(path)
        }
        return names
    }

    /**
     * Runs lazily from setProgramm on the GL thread. Because the selector receives textures, the
     * chosen shaders depend on which textures loaded. Every early return leaves shaderInitedData
     * null, so the next draw call tries again.
     */
    private fun initProgramm() {
        Log.w(TAG, "MaterialRenderer($materialName) initProgramm() shader (textures: $textures))")

        // Програма шейдери
        // --
        if (null == inputData) {
            return
        }
        val shaders = GLObjShaderSelector.select(textures, inputData!!, 2, 44)
        shaderData = shaders
        val programm = GLES20.glCreateProgram()

        val vShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER)
        val fShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)
        val vShaderSrc = shaders.vertex.source
        val fShaderSrc = shaders.fragment.source

        // compoile vertex shader
        // --
        GLES20.glShaderSource(vShader, vShaderSrc)
        GLES20.glCompileShader(vShader)
        // glPrintError returns nonzero when GL reports an error, which is the only failure signal
        // checked here; compile and link status are not queried.
        if (0 != glPrintError("MaterialRenderer($materialName) initProgramm() compile vertex shader ")) {
            deleteProgramm(programm, vShader, fShader)
            return
        }

        // compoile fragment shader
        // --
        GLES20.glShaderSource(fShader, fShaderSrc)
        GLES20.glCompileShader(fShader)
        if (0 != glPrintError("MaterialRenderer($materialName) initProgramm() compile fragment shader ")) {
            deleteProgramm(programm, vShader, fShader)
            return
        }

        // linl shaders to the programm
        // --
        GLES20.glAttachShader(programm, vShader)
        GLES20.glAttachShader(programm, fShader)
        GLES20.glLinkProgram(programm)
        if (0 != glPrintError("MaterialRenderer($materialName) initProgramm() link programm ")) {
            deleteProgramm(programm, vShader, fShader)
            return
        }
        // Shaders attached to a program are only flagged for deletion by GL and are freed together
        // with the program.
        GLES20.glDeleteShader(vShader)
        GLES20.glDeleteShader(fShader)
        // glUniform1i below writes to the current program, so the program must be in use first.
        GLES20.glUseProgram(programm)
        Log.w(TAG, "MaterialRenderer($materialName) initProgramm() programm info: \"" + GLES20.glGetProgramInfoLog(programm) + "\"")

        // populate stirage
        // --
        shaderInitedData = GLShaderInitedData(
            programm = 0,
            vertex = GLSubshaderInitedData(
                type = "vertex",
                attributeNames = mutableMapOf(),
                uniformNames = mutableMapOf()
            ),
            fragment = GLSubshaderInitedData(
                type = "fragment",
                attributeNames = mutableMapOf(),
                uniformNames = mutableMapOf()
            ),
        ).apply {
            this.programm = programm

            // populate attributes values
            // --
            for ((key, v) in shaders.vertex.attributeNames) {
                // Locations come from the linked program by name, and GL returns -1 for names that
                // are not active.
                this.vertex.attributeNames[key] = GLES20.glGetAttribLocation(programm, key)
            }
            for ((key, v) in shaders.vertex.uniformNames) {
                this.vertex.uniformNames[key] = GLES20.glGetUniformLocation(programm, key.value)
            }
            for ((key, v) in shaders.fragment.attributeNames) {
                this.fragment.attributeNames[key] = GLES20.glGetAttribLocation(programm, key)
            }
            for ((key, v) in shaders.fragment.uniformNames) {
                this.fragment.uniformNames[key] = GLES20.glGetUniformLocation(programm, key.value)
            }

            // Bind samplers to the location
            // --
            val attrLocating = shaders.vertex.uniformNames + shaders.fragment.uniformNames
            val loc = this.vertex.uniformNames + this.fragment.uniformNames
            for (v in GLObjTextureType.values()) {
                val s = GLShaderUniformName.fromValue(v.value)
                val u = loc[s] ?: continue
                val o = attrLocating[s] ?: continue
                Log.w(TAG, "MaterialRenderer($materialName) initProgramm() binding sampler2D shader var \"$s\"(location: ${u}) to unit: GL_TEXTURE${o})")
                GLES20.glUniform1i(u, o.value)
            }
        }
        // shaderInitedData is already assigned at this point, so an error reported here does not
        // cause a rebuild.
        if (0 != glPrintError("MaterialRenderer($materialName) initProgramm() ")) {
            return
        }
        Log.w(TAG, "MaterialRenderer($materialName) initProgramm() OK")
        return
    }

    /**
     * Returns null when the image size cannot be read or decoding fails. Example: a 600x400 file
     * is loaded at width 512 and recorded with size 512x512.
     */
    internal fun loadTexture(key: String, url: File): GLObjTextureReady? {
        val size = sizeOfImage(url) ?: return null
        val resizeToSize = convertImageSizeToPointOf2(size, ResizePolicy.FLOOR)
        val dataBitmap = TextureLoader.load(url.absolutePath, resizeToSize.x) ?: return null
        return GLObjTextureReady(
            url = url,
            name = key,
            size = intArrayOf(resizeToSize.x, resizeToSize.y),
            data = dataBitmap,
        )
    }

    /**
     * One coordinator thread starts one worker per texture file and waits for all of them. It then
     * hands the collected textures to render through status. If there are no texture files, the
     * counter starts at 0 and TEXTURE_READY is set at once with an empty list.
     */
    private fun loadTextures() {
        status = Status(Status.Type.TEXTURE_LOADING_DEFAULT)
        val tleft = getTextureNames()
        val length = tleft.size
        thread {
            // Counts unfinished workers and reaches zero only after every worker, successful or
            // not, has decremented it.
            val barrier = java.util.concurrent.atomic.AtomicInteger(tleft.size)
            for ((i, item) in tleft.toList().withIndex()) {
                val (key, url) = item
                thread {
                    val data = loadTexture(key, url)
                    if (null != data) {
                        // index and length record the texture's position among the requested
                        // files, not among the ones that loaded.
                        data.index = i
                        data.length = length
                        synchronized(textureLock) {
                            textures[key] = data
                        }
                    } else {
                        Log.w(TAG, "MaterialRenderer($materialName) fail to load texture ${url.name}")
                    }
                    // Runs on failure too, so a missing or unreadable file never blocks the wait
                    // below.
                    barrier.decrementAndGet()
                }
            }
            // Polls every millisecond rather than joining the worker threads.
            while (barrier.get() > 0) {
                Thread.sleep(1)
            }
            synchronized(textureLock) {
                // dispose sets UNINITIALIZED under the same lock, so a renderer disposed during
                // loading is not moved to TEXTURE_READY.
                if (status.type == Status.Type.TEXTURE_LOADING_DEFAULT) {
                    status = Status(Status.Type.TEXTURE_READY, textures.values.toMutableList())
                }
            }
        }
    }

    /**
     * Points each active vertex attribute into the currently bound array buffer. pos[0] is an
     * offset in floats and pos[1] a component count. For example, pos = [3, 2] reads two floats
     * starting at byte 12 of each vertex.
     */
    private fun setAttributes() {
        if (null == shaderData) {
            return
        }
        if (null == shaderInitedData) {
            return
        }
        val stride = shaderData!!.strideInBytes
        for ((type, index) in shaderInitedData!!.vertex.attributeNames) {
            // The array is enabled before the layout lookup, so an attribute without a layout
            // entry stays enabled with no pointer set.
            GLES20.glEnableVertexAttribArray(index)
            val pos = shaderData!!.vertex.attributeNames[type] ?: continue
            GLES20.glVertexAttribPointer(
                /* index = */ index,
                /* size = */ pos[1],
                /* type = */ GLES20.GL_FLOAT,
                /* normalized = */ false,
                /* stride = */ stride,
                /* pointer = */ pos[0] * 4
            )
        }
    }

    /**
     * Builds the program on the first draw, then makes it current; if building failed, nothing is
     * bound and the return skips glUseProgram.
     */
    private fun setProgramm() {
        if (null == shaderInitedData) {
            initProgramm()
        }
        val programm = shaderInitedData?.programm ?: return
        GLES20.glUseProgram(programm)
    }

    /**
     * Binds each loaded texture to the unit its sampler was set to in initProgramm; unset binds 0
     * to those units instead.
     */
    private fun setTextures(
        unset: Boolean = false
    ) {
        if (null == shaderData) {
            return
        }
        for ((type, texture) in textures) {
            val s = GLShaderUniformName.fromValue(type)
            // A texture without a unit, or with a unit of 32 or more, ends the whole loop, so
            // textures after it in map order are not bound.
            val o = shaderData!!.fragment.uniformNames[s] ?: return
            if (o.value >= 32) {
                return
            }
            val id = if (unset) 0 else texture.textureId
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + o.value)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
        }
    }

    /**
     * Uploads every uniform that has both a location in the linked program and a supplied value of
     * the Kotlin type its declared kind expects. A value of the wrong type is skipped via as?.
     * Writes go to the program made current by setProgramm.
     */
    private fun setUniforms(values: GLShaderValueData) {
        if (null == shaderData) {
            return
        }
        if (null == shaderInitedData) {
            return
        }
        val attrLocating = shaderData!!.vertex.uniformNames + shaderData!!.fragment.uniformNames
        val data = values.values
        val loc = shaderInitedData!!.vertex.uniformNames + shaderInitedData!!.fragment.uniformNames
        for ((type, et) in attrLocating) {
            val location = loc[type] ?: continue
            val value = data[type] ?: continue
            // FLOAT_13 and FLOAT_14 read the first 3 or 4 floats of an array, FLOAT_11 takes a
            // single Float, and FLOAT_44 uploads one 4x4 matrix without transposing.
            when(et) {
                GLShaderUniformType.FLOAT_13 -> {
                    val p = value as? FloatArray ?: continue
                    GLES20.glUniform3f(location, p[0], p[1], p[2])
                    if (0 != glPrintError("MaterialRenderer($materialName), After glUniform3f(location: ${location}), GLsizei(3), p: ${p})) ")) {
                        return
                    }
                }
                GLShaderUniformType.FLOAT_14 -> {
                    val p = value as? FloatArray ?: continue
                    GLES20.glUniform4f(location, p[0], p[1], p[2], p[3])
                    if (0 != glPrintError("MaterialRenderer($materialName), After glUniform4f(location: ${location}), GLsizei(4), p: ${p})) ")) {
                        return
                    }
                }
                GLShaderUniformType.FLOAT_11 -> {
                    val p = value as? Float ?: continue
                    GLES20.glUniform1f(location, p)
                    if (0 != glPrintError("MaterialRenderer($materialName), After glUniform1f(location: ${location}, p: ${p})) ")) {
                        return
                    }
                }
                GLShaderUniformType.FLOAT_44 -> {
                    val f = value as? FloatArray ?: continue
                    GLES20.glUniformMatrix4fv(location, 1, false, FloatBuffer.wrap(f))
                    // A matrix upload error is only logged; an error after the scalar or vector
                    // uploads skips every uniform after it.
                    glPrintError("MaterialRenderer($materialName), After glUniformMatrix4fv(location: ${location}, 1, GLboolean(GL_FALSE), p: ${f})) ")
                }
                else -> return
            }
        }
    }

    /**
     * Reads a native slice table of (start, count) pairs and sizes one GL_STATIC_DRAW buffer for
     * the sum of the counts. It then copies each slice's vertex bytes into the buffer. GL failures
     * fall back to INITIALIZED so render retries, and missing input data sets ERROR.
     */
    private fun uploadBuffer() {
        status = Status(Status.Type.BUFFER_LOADING)
        Log.w(TAG, "MaterialRenderer($materialName) uploadBuffer() BUFFER_LOADING")
        // The buffer name is generated once and kept, so a retry after a failure reuses it.
        if (buffer < 0) {
            val buffer = IntBuffer.wrap(intArrayOf(0)) ?: return bufferUploadFailed(Status.Type.INITIALIZED)

            // Generate buffer
            // --
            if (0 != glPrintError("MaterialRenderer($materialName) uploadBuffer() beefor glGenBuffers ")) {
                return bufferUploadFailed(Status.Type.INITIALIZED)
            }
            GLES20.glGenBuffers(1, buffer)
            if (0 != glPrintError("MaterialRenderer($materialName) uploadBuffer() after glGenBuffers ")) {
                return bufferUploadFailed(Status.Type.INITIALIZED)
            }
            Log.w(TAG, "MaterialRenderer($materialName) uploadBuffer() generating vertex buffer: ${this.buffer} -> ${buffer[0]}")
            this.buffer = buffer[0]
        }
        Log.w(TAG, "MaterialRenderer($materialName) uploadBuffer() binding vertex buffer: $buffer")
        GLES20.glBindBuffer(
            /* target = */ GLES20.GL_ARRAY_BUFFER,
            /* buffer = */ buffer
        )
        if (0 != glPrintError("MaterialRenderer($materialName) uploadBuffer() after glBindBuffer(GL_VERTEX_ARRAY, $buffer) ")) {
            return bufferUploadFailed(Status.Type.INITIALIZED)
        }
        // The companion stride counts floats and is read from the native default attribute config
        // only once per process.
        if (0 == Companion.stride) {
            updateStride()
        }

        // Allocate buffer
        // --
        var bufferLength = 0
        // This local stride is in bytes and hides the companion field for the rest of the method.
        val stride = Companion.stride * Float.SIZE_BYTES
        // Number of size_t elements in the table; each slice uses two of them, which is why both
        // loops step by 2.
        val p2s = inputData?.c_data1?.face_slices_vb_length?.toLong() ?: 0L
        val p2a = inputData?.c_data1?.face_slices_vb ?: return bufferUploadFailed(Status.Type.ERROR)
        val pw = inputData?.c_data0?.vertex_array ?: return bufferUploadFailed(Status.Type.ERROR)
        // The table holds native size_t values, so each element is read as a 4-byte Int or an
        // 8-byte Long depending on the platform width.
        if (Native.SIZE_T_SIZE == 4) {
            var i = 0L
            while (i < p2s) {
                val r4 = intArrayOf(0, 0)
                p2a.read(i * 4, r4, 0, 2)
                bufferLength += r4[1]
                i += 2
            }
        } else {
            var i = 0L
            while (i < p2s) {
                val r8 = longArrayOf(0L, 0L)
                p2a.read(i * 8, r8, 0, 2)
                bufferLength += r8[1].toInt()
                i += 2
            }
        }
        // Example: 8 floats per vertex gives a stride of 32 bytes. With the table [0, 30, 30, 6],
        // p2s = 4, vertexLength = 36 and 1152 bytes are allocated.
        vertexLength = bufferLength
        bufferLength *= stride
        Log.w(TAG, "MaterialRenderer($materialName) uploadBuffer() allocation vertex buffer: $bufferLength")
        // Passing null data only reserves storage, which the loop below fills slice by slice.
        GLES20.glBufferData(
            /* target = */ GLES20.GL_ARRAY_BUFFER,
            /* size = */ bufferLength,
            /* data = */ null,
            /* usage = */ GLES20.GL_STATIC_DRAW
        )
        if (0 != glPrintError("MaterialRenderer($materialName) uploadBuffer() after glBufferData ")) {
            return bufferUploadFailed(Status.Type.INITIALIZED)
        }

        // offset packs slices back to back in the GL buffer, while start walks the pairs of the
        // native table.
        var start = 0L
        var offset = 0
        var index = 0L
        while(start < p2s) {
            val r8 = longArrayOf(0L, 0L)
            val buffer: ByteBuffer?
            val startMemory: Long
            val endMemory: Long
            if (Native.SIZE_T_SIZE == 4) {
                val r4 = intArrayOf(0, 0)
                p2a.read(start * 4, r4, 0, 2)
                // Example with a stride of 32: the pair (30, 6) gives startMemory 960 and
                // endMemory 192, and that size is written at the current offset.
                startMemory = r4[0].toLong() * stride.toLong()
                endMemory = r4[1].toLong() * stride.toLong()
                buffer = pw.getByteBuffer(startMemory, endMemory)
            } else {
                p2a.read(start * 8, r8, 0, 2)
                startMemory = r8[0].toLong() * stride.toLong()
                endMemory = r8[1].toLong() * stride.toLong()
                buffer = pw.getByteBuffer(startMemory, endMemory)
            }
            Log.w(TAG, "MaterialRenderer($materialName) uploadBuffer() initializing vertex buffer[${index}]: glBufferSubData(GLES20.GL_ARRAY_BUFFER, offset: $offset, size: $endMemory, buffer: ($endMemory)})")
            if (null != buffer) {
                val size = endMemory.toInt()
                GLES20.glBufferSubData(
                    /* target = */ GLES20.GL_ARRAY_BUFFER,
                    /* offset = */ offset,
                    /* size = */ size,
                    /* data = */ buffer
                )
                // offset grows by the bytes just written, so the next slice follows directly after
                // this one.
                offset += size
                if (0 != glPrintError("MaterialRenderer($materialName) uploadBuffer() after glBufferSubData ")) {
                    return bufferUploadFailed(Status.Type.INITIALIZED)
                }
                start += 2
                index += 1
            }
        }
        Log.w(TAG, "MaterialRenderer($materialName) uploadBuffer() BUFFER_READY")
        status = Status(Status.Type.BUFFER_READY)
    }

    /**
     * Creates the GL texture for one loaded bitmap and stores its id on the textures entry with
     * the same name, which is the same object as info. It then frees the bitmap. An entry whose
     * bitmap is already null keeps id 0, which keeps render in TEXTURE_READY.
     */
    private fun uploadTextureToTheGPU(info: GLObjTextureReady) {
        if (0 != info.textureId) {
            Log.w(TAG, "Skip uploading texture again. TextureId: ${info.textureId}, name: ${info.name}")
            return
        }
        val data = info.data ?: return

        val textures = IntBuffer.wrap(intArrayOf(0)) ?: return
        GLES20.glGenTextures(1, textures)
        // The id is written through the map so that render's count of entries with id 0 sees it.
        this.textures[info.name]?.textureId = textures[0]
        
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, info.format, data, 0)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, info.filterType[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, info.filterType[1])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, info.wrapType[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, info.wrapType[1])
        // After texImage2D the pixels live on the GPU, so the Java bitmap is recycled and dropped.
        data.recycle()
        info.data = null
        // Generate mipmaps when trilinear filtering is requested.
        if (info.filterType[0] == GLES20.GL_LINEAR_MIPMAP_LINEAR) {
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        }
        Log.w(TAG, "uploadTextureToTheGPU(${materialName}) TextureId: ${info.textureId}, name: ${info.name} complete")
    }

    /**
     * Clears the input and marks UNINITIALIZED inside textureLock so the loader's final status
     * check sees it. The GL program and buffer are deleted afterwards, which must happen on the GL
     * thread.
     */
    fun dispose() {
        synchronized(textureLock) {
            inputData = null
            disposeTextures()
            status = Status(Status.Type.UNINITIALIZED)
        }
        shaderInitedData?.let { GLES20.glDeleteProgram(it.programm) }
        shaderInitedData = null
        if (buffer >= 0) {
            GLES20.glDeleteBuffers(1, intArrayOf(buffer), 0)
            buffer = -1
        }
    }

    /**
     * Empty once dispose has cleared the input data.
     */
    val materialName: String
        get() {
            if (null == inputData) {
                return ""
            }
            return inputData?.material_name ?: ""
        }

    /**
     * Performs at most one stage per call, so the first actual draw happens on the fourth call at
     * the earliest. That is the sequence of buffer upload, texture-load start, and texture upload
     * once loading is finished. frameNumber counts every call and drawCallNumber only calls that
     * reach glDrawArrays.
     */
    fun render(
        garreTixCameraViewM44: FloatArray,
        garreTixCameraProjM44: FloatArray,
        markerSize: Vec2F,
        alpha: Float
    ) {
        frameNumber += 1
        when(status.type) {
            Status.Type.UNINITIALIZED -> {
                Log.w(TAG, "MaterialRenderer($materialName) render(isMain: ${if (isMain(Thread.currentThread())) "Yes" else "No"}), status: UNINITIALIZED -> exit")
                return
            }
            Status.Type.BUFFER_LOADING -> {
                Log.w(TAG, "MaterialRenderer($materialName) render(isMain: ${if (isMain(Thread.currentThread())) "Yes" else "No"}), status: BUFFER_LOADING -> exit")
                return
            }
            Status.Type.INITIALIZED -> {
                Log.w(TAG, "MaterialRenderer($materialName) render(isMain: ${if (isMain(Thread.currentThread())) "Yes" else "No"}), status: INITIALIZED -> uploadBuffer()")
                // The upload runs synchronously here, and the result is seen on the next call.
                uploadBuffer()
                return
            }
            Status.Type.TEXTURE_LOADING -> {
                Log.w(TAG, "MaterialRenderer($materialName) render(isMain: ${if (isMain(Thread.currentThread())) "Yes" else "No"}), status: TEXTURE_LOADING(${status.success[status.selected].name}), ${status.selected}), ${status.success.size})) -> wait")
                return
            }
            Status.Type.TEXTURE_LOADING_DEFAULT -> {
                Log.w(TAG, "MaterialRenderer($materialName) render(isMain: ${if (isMain(Thread.currentThread())) "Yes" else "No"}), status: TEXTURE_LOADING_DEFAULT -> wait")
                return
            }
            Status.Type.BUFFER_READY -> {
                Log.w(TAG, "MaterialRenderer($materialName) render(isMain: ${if (isMain(Thread.currentThread())) "Yes" else "No"}), status: BUFFER_READY")
                // Starts background loading; status becomes TEXTURE_LOADING_DEFAULT before this
                // returns, so later calls wait.
                loadTextures()
                return
            }
            Status.Type.TEXTURE_READY -> {
                // Uploads the bitmaps handed over by loadTextures, then stays in this state until
                // every entry in textures has a nonzero id.
                for (info in status.success) {
                    uploadTextureToTheGPU(info)
                }
                var notUploadedTexturesLength = 0
                if (!textures.isEmpty()) {
                    for ((_, v) in textures) {
                        if (0 == v.textureId) {
                            notUploadedTexturesLength += 1
                        }
                    }
                }
                if (notUploadedTexturesLength > 0) {
                    return
                }
                status = Status(Status.Type.READY)
                return
            }
            Status.Type.ERROR -> {
                Log.w(TAG, "MaterialRenderer($materialName) render(isMain: ${if (isMain(Thread.currentThread())) "Yes" else "No"}), status: ERROR ${status.message}")
                return
            }
            Status.Type.READY -> {}
            else -> return
        }
        // Input can become null through dispose between frames.
        if (null == inputData) {
            return
        }
        setProgramm()

        // Enable depth test.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // Disable backface culling.
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        // Turn on alpha blending.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        if (buffer < 0) {
            Log.w(TAG, "MaterialRenderer($materialName) render(isMain: ${if (isMain(Thread.currentThread())) "Yes" else "No"}), vertex buffer not initialized: $buffer)")
            return
        }
        // Clearing the element binding keeps any index buffer left by other code out of this
        // non-indexed draw.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0) // Reset buffer binding
        GLES20.glBindBuffer(
            /* target = */ GLES20.GL_ARRAY_BUFFER,
            /* buffer = */ buffer
        )
        if (glPrintError("MaterialRenderer($materialName) render(isMain: ${if (isMain(Thread.currentThread())) "Yes" else "No"}), After glBindBuffer:\n") > 0) {
            return
        }
        setAttributes()
        if (glPrintError("MaterialRenderer($materialName) render(isMain: ${if (isMain(Thread.currentThread())) "Yes" else "No"}), After setAttributes: ") > 0) {
            return
        }
        setTextures()
        if (glPrintError("MaterialRenderer($materialName) render(isMain: ${if (isMain(Thread.currentThread())) "Yes" else "No"}), After setTextures: ") > 0) {
            return
        }
        // m44_invert fills viewOriginF from the view matrix, and elements 12 to 14, the
        // translation of a column-major 4x4 matrix, are passed as both camera position uniforms.
        val viewOriginF = FloatArray(16)
        ABC_3D.I.m44_invert(garreTixCameraViewM44, viewOriginF)
        setUniforms(GLShaderValueData(mutableMapOf<GLShaderUniformName, Any>(
            GLShaderUniformName.PROJ to garreTixCameraProjM44,
            GLShaderUniformName.TRANS to garreTixCameraViewM44,
            GLShaderUniformName.ALPHA to alpha,
            GLShaderUniformName.COLOR_DIFUSE to inputData!!.diffuse,
            GLShaderUniformName.COLOR_AMBIENT to inputData!!.ambient,
            GLShaderUniformName.COLOR_SPECULAR to inputData!!.specular,
            GLShaderUniformName.DISSOLVE to inputData!!.dissolve,
            GLShaderUniformName.DISSOLVE_HALO to inputData!!.dissolveHalo,
            GLShaderUniformName.OPTICAL_DENSITY to inputData!!.ni,
            GLShaderUniformName.SPECULAR_HIGHLIGHTS to inputData!!.ns,
            GLShaderUniformName.CAMERA_POSITION to floatArrayOf(viewOriginF[12], viewOriginF[13], viewOriginF[14]),
            GLShaderUniformName.CAMERA_VPOSITION to floatArrayOf(viewOriginF[12], viewOriginF[13], viewOriginF[14]),
            GLShaderUniformName.LIGHT_COLOR0 to floatArrayOf(1.0f, 1.0f, 1.0f),
            GLShaderUniformName.LIGHT_DIRECTION0 to floatArrayOf(0.0f, -1.0f, -1.0f),
            GLShaderUniformName.SHADOW_INTENSITY0 to 0.80f,
            GLShaderUniformName.LIGHT_COLOR1 to floatArrayOf(0.25f, 0.25f, 0.25f),
            GLShaderUniformName.LIGHT_DIRECTION1 to floatArrayOf(0.0f, -0.2f, 1.0f),
            GLShaderUniformName.SHADOW_INTENSITY1 to 0.30f,
            GLShaderUniformName.AMBIENT_LIGHT_INTENSITY to floatArrayOf(0.0f, 0.0f, 0.0f),
        )))
        if (0 != glPrintError("MaterialRenderer($materialName) render(isMain: ${if (isMain(Thread.currentThread())) "Yes" else "No"}), After setUniforms: ")) {
            return
        }
        // Draws all packed slices as one triangle list starting at vertex 0.
        val len = vertexLength
        drawCallNumber++
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, len)
        if (0 != glPrintError("MaterialRenderer($materialName) render(isMain: ${if (isMain(Thread.currentThread())) "Yes" else "No"}), After glDrawArrays(mode: ${GLES20.GL_TRIANGLES}),  start: ${0}), count: $len)) ")) {
            return
        }
        // Both bindings are reset after drawing so later GL code starts without this renderer's
        // buffers bound.
        GLES20.glBindBuffer(
            /* target = */ GLES20.GL_ARRAY_BUFFER,
            /* buffer = */ 0
        )
        GLES20.glBindBuffer(
            /* target = */ GLES20.GL_ELEMENT_ARRAY_BUFFER, // Reset buffer binding
            /* buffer = */ 0
        )
    }

    /**
     * Lets a caller start the buffer upload outside render. It proceeds only while status is
     * INITIALIZED and isNotMain returns true for the calling thread.
     */
    fun tryToUploadBuffer() {
        if (status.type != Status.Type.INITIALIZED) {
            Log.w(TAG, "MaterialRenderer($materialName) tryToUploadBuffer() fail when status is not a .INITIALIZED")
            return
        }
        if (!isNotMain(Thread.currentThread())) {
            Log.w(TAG, "MaterialRenderer($materialName) tryToUploadBuffer() fail when from non main thread")
            return
        }
        uploadBuffer()
    }
}
