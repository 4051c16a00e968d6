/*
 * Wraps one OpenGL ES 2.0 shader program, its vertex buffer and an optional texture behind a
 * property map, with a companion registry that hands out one instance per id and helpers for
 * sizing and decoding bitmaps. Callers configure an instance through chained setters that only
 * write keys into p, and no GL call happens until draw or reloadBuffer runs. The first draw calls
 * init, which compiles and links the shaders, looks up attribute and uniform locations and creates
 * the texture and buffer names. reloadBuffer then uploads the vertex floats. destroy frees those
 * GL objects and clears every setting, and all GL calls need the thread that holds the current GL
 * context.
 */
package com.lanreno.app.cameraeasyar2.gl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.FloatBuffer
import java.util.Arrays

/**
 * Instances are keyed by id in the companion map, but creating one with the constructor does not
 * register it, so get will not return it and destroy's removal finds no entry.
 */
class GLH(val id: String) {

    /**
     * The default values below are vars shared by every instance, so changing one affects each
     * instance that has not stored its own value in p.
     */
    companion object {
        /**
         * Bind target of the OES_EGL_image_external extension, which GLES20 does not define; used
         * when the external-texture flag is set.
         */
        val GL_TEXTURE_EXTERNAL_OES = 0x8D65
        val SHADER_VAR_NAME_OPACITY = "opacity"
        val SHADER_VAR_NAME_TEXTURE = "texture"
        val SHADER_ATTRIBUTE_NAME_COORD = "coord"
        val SHADER_ATTRIBUTE_NAME_TEXCOORD = "texcoord"
        val SHADER_VARING_NAME_VTEXCOORD = "vtexcoord"

        // +++ keys int(number)-expected properties
        val KEY_SOURCE_SHADER_VERTEX = "SOURCE_SHADER_VERTEX" //string
        val KEY_SOURCE_SHADER_FRAGMENT = "SOURCE_SHADER_FRAGMENT" //string
        val KEY_SOURCE_BUFFER_VERTEX = "SOURCE_BUFFER" //float[]

        val KEY_SHADER_VARS = "SHADER_VARS" //map<int, string
        val KEY_SHADER_VARS_MAP_FLOAT = "SHADER_VARS_MAP_FLOAT" // string -> Float
        val KEY_SHADER_VARS_MAP_FLOAT_ARR = "SHADER_VARS_MAP_FLOAT_ARR" //string -> float[]

        val KEY_ATTRIBUTE_NAMES = "ATTRIBUTE_NAMES" //string[]
        val KEY_ATTRIBUTE_SIZES = "ATTRIBUTE_SIZES" //int[]
        val KEY_ATTRIBUTE_OFFSETS = "ATTRIBUTE_OFFSETS" //int[]
        val KEY_ATTRIBUTES = "ATTRIBUTES" //int[]

        val KEY_PROGRAM = "PROGRAM" //int(number)
        val KEY_SHADER_VERTEX = "SHADER_VERTEX" //int(number)
        val KEY_SHADER_FRAGMENT = "SHADER_FRAGMENT" //int(number)
        val KEY_BUFFER_VERTEX = "BUFFER_VERTEX" //int(number)
        val KEY_TEXTURE_ID = "TEXTURE_ID" //int(number)

        val KEY_BLENDING_ENABLED = "BLENDING_ENABLED" //bool
        val KEY_BLENDING_SRC = "BLENDING_SRC" //int(number)
        val KEY_BLENDING_DST = "BLENDING_DST" //int(number)
        val KEY_BLENDING_DISABLED = "BLENDING_DISABLED" //bool

        val KEY_DEPTH_ENABLED = "DEPTH_ENABLED" //bool
        val KEY_DEPTH_FUNC = "DEPTH_FUNC" //int(number)
        val KEY_DEPTH_DISABLED = "DEPTH_DISABLED" //bool
        val KEY_DRAW_METHOD = "DRAW_METHOD" //int(number)
        val KEY_VERTEX_COUNT = "VERTEX_COUNT" //int(number)
        val KEY_VERTEX_START = "VERTEX_START" //int(number)
        val KEY_VERTEX_COUNT_AUTO = "VERTEX_COUNT_AUTO" //bool

        val KEY_CLEAR_ENABLED = "CLEAR_ENABLED" //bool
        val KEY_CLEAR_RGBA = "CLEAR_RGBA" //float[4]
        val KEY_CLEAR_FLAGS = "CLEAR_FLAGS" //int

        val KEY_NEED_EMPTY_TEXTURE = "NEED_EMPTY_TEXTURE" //bool

        val KEY_TEXTURE_FILE = "TEXTURE_FILE" //File
        val KEY_TEXTURE_RESOURCE_ID = "TEXTURE_RESOURCE_ID" //int
        val KEY_CONTEXT = "CONTEXT" //Context

        var KEY_VIEWPORT_USE = "VIEWPORT_USE" //bool
        var KEY_VIEWPORT_X = "VIEWPORT_X" //int
        var KEY_VIEWPORT_Y = "VIEWPORT_Y" //int
        var KEY_VIEWPORT_WIDTH = "VIEWPORT_WIDTH" //int
        var KEY_VIEWPORT_HEIGHT = "VIEWPORT_HEIGHT" //int
        var KEY_CULL_ENABLED = "CULL_ENABLED" //bool
        var KEY_CULL_MODE = "CULL_MODE" //int
        var KEY_CULL_DISABLED = "CULL_DISABLED" //bool
        var KEY_NEED_USE_EXTERNAL_TEXTURE = "NEED_USE_EXTERNAL_TEXTURE" //bool
        // --- keys int(number)-expected properties

        val map = mutableMapOf<String, GLH>()

        /**
         * Returns the registered instance for id, or creates and registers a new one on first
         * request; the lambda after ?: is invoked on the spot, so it runs only when the lookup
         * missed. The registry is a plain mutable map with no locking.
         */
        fun get(id: String) : GLH {
            val glh: GLH? = map.get(id)
            return glh ?: {
                var newGlh = GLH(id)
                map[id] = newGlh
                newGlh
            }()
        }

        /**
         * Decodes an image file, downscaled so its longer side stays within maxTextureSize, and
         * returns null on any failure, because every exception is caught, including the ones
         * thrown here for a null or empty bitmap. Example: a 5000x3000 image with the 2048 limit
         * gives ceil(5000/2048) = 3, rounded up to 4, so it decodes to 1250x750.
         */
        fun loadBitmap(path: String, maxTextureSize: Int = 2048): Bitmap? {
            var inputStream: FileInputStream? = null
            try {
                val optBounds = BitmapFactory.Options()
                optBounds.inScaled = false
                optBounds.inJustDecodeBounds = true
                // This first pass reads only the header, so outWidth and outHeight are filled in
                // without allocating pixels. If the header cannot be read, max comes out below the
                // limit, no sampling is set, and the failure shows up at the stream open or decode
                // below.
                BitmapFactory.decodeFile(path, optBounds)
                val max = Math.max(optBounds.outWidth, optBounds.outHeight)

                val options = BitmapFactory.Options()
                options.inScaled = false
                if (max > maxTextureSize) {

                    var sample = Math.ceil(max.toDouble() / maxTextureSize.toDouble()).toInt()
                    // Rounding up rather than down keeps the decoded size within the limit, since
                    // the decoder works in power-of-two sample sizes.
                    sample = upToPowerOf2(sample) // round up to 1,2,4 or 8...
                    options.inSampleSize = sample
                }

                inputStream = FileInputStream(File(path))
                val bitmap = BitmapFactory.decodeStream(inputStream, Rect(0, 0, 0, 0), options)

                if(bitmap == null || bitmap.byteCount == 0){
                    if(bitmap == null){
                        throw Exception("Texture bitmap input stream is null ($path)")
                    } else {
                        throw Exception("Texture bitmap input stream is empty ($path)")
                    }
                }

                return bitmap
            } catch (e: IOException) {
            } catch (e: Exception) {
            } finally {
                // The stream is closed on both the success and the failure path; an error while
                // closing is ignored.
                try {
                    inputStream?.close()
                } catch (ignore: Exception) {
                }
            }
            return null
        }

        /**
         * Predicts, from the header alone, the size loadBitmap gives for the same limit. The
         * longer side picks the factor: a 3000x5000 image takes the height branch, and
         * ceil(5000/2048) = 3 rounds to 4, giving 750x1250. When neither side exceeds the limit
         * the factor is 1 and the size comes back unchanged.
         */
        fun readBitmapSize(path: String, maxTextureSize: Int): Point {
            val optBounds = BitmapFactory.Options()
            optBounds.inScaled = false
            optBounds.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, optBounds)
            val width = optBounds.outWidth
            val height = optBounds.outHeight

            val scaleFactorW: Int = if(width > height && width > maxTextureSize){
                val sample = Math.ceil(width.toDouble() / maxTextureSize.toDouble()).toInt()
                upToPowerOf2(sample) // round up to 1,2,4 or 8...
            } else if(height > maxTextureSize){
                val sample = Math.ceil(height.toDouble() / maxTextureSize.toDouble()).toInt()
                upToPowerOf2(sample) // round up to 1,2,4 or 8...
            } else {
                1
            }

            return Point(width / scaleFactorW, height / scaleFactorW)
        }

        /**
         * Smallest power of two at or above value, starting from 1, so any value of 1 or less
         * gives 1, 3 gives 4 and 5 gives 8.
         */
        fun upToPowerOf2(value: Int): Int {
            var newValue = 1
            while (newValue < value) {
                newValue *= 2
            }
            return newValue
        }


        /**
         * Copied into each instance's tag at construction; setTag changes the tag for one
         * instance.
         */
        var TAG = "CameraAR-glh"

        /**
         * Nothing in GLH reads these viewport, depth, blending or cull defaults or their keys; any
         * effect comes from other code that reads them, such as draw instructions.
         */
        var defaultViewportUse = false
        var defaultViewportX = 0
        var defaultViewportY = 0
        var defaultViewportWidth = 720
        var defaultViewportHeight = 1280

        var defaultDepthTestEnabled = false
        var defaultDepthTestDisabled = true

        var defaultBlendingEnabled = false
        var defaultBlendingDisabled = false

        var defaultCullEnabled = false
        var defaultCullDisabled = true
        var defaultCullMode = GLES20.GL_BACK

        /**
         * init and destroy read defaultNeedEmptyTexture. The vertex, clear, draw-method and
         * blend-function defaults below are, like those above, not read inside GLH.
         */
        var defaultNeedEmptyTexture = false
        var defaultVertexStart = 0
        /**
         * Six matches the two triangles in defaultVertexData.
         */
        var defaultVertexCount = 6
        var defaultClearEnabled = true
        var defaultClearRGBA = floatArrayOf(0f, 0f, 0f, 1f)
        var defaultClearFlags = GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT


        var defaultDrawMethod = GLES20.GL_TRIANGLES

        var deffaultBlendSrc = GLES20.GL_SRC_ALPHA
        var deffaultBlendDst = GLES20.GL_ONE_MINUS_SRC_ALPHA

        /**
         * Together these describe one interleaved vertex. When calculatedAttributesStrideSize is
         * set, reloadBuffer uses it instead of defaultAttributesStrideSize. It is overwritten by
         * whichever instance last ran updateCalculatedAttributeStrideBytes.
         */
        var defaultAttributeNames = arrayOf( SHADER_ATTRIBUTE_NAME_COORD, SHADER_ATTRIBUTE_NAME_TEXCOORD )
        var defaultAttributeSizes = intArrayOf(3, 2) //xyz,uv
        var defaultAttributeOffsets = intArrayOf(0, 3 * 4) //xyz,uv +  3 floats * 4 bytes = 12 bytes
        var defaultAttributesStrideSize = 5 * 4 // (xyz,uv + 3 + 2 floats) * 4 bytes = 5*4 bytes
        var calculatedAttributesStrideSize: Int? = null
        var defaultNeedUseExternalTexture = false

        /**
         * A full-screen quad in clip space, with corners at -1 and 1 and z 0, that maps texture
         * coordinates 0..1 across it as two counter-clockwise triangles.
         */
        var defaultVertexData = floatArrayOf( // 3 xyz, 2uv, total 5 elements for point
            // 2 triangles
            -1f, -1f, 0f, 0f, 0f,
            1f, -1f, 0f, 1f, 0f,
            1f, 1f, 0f, 1f, 1f,

            -1f, -1f, 0f, 0f, 0f,
            1f, 1f, 0f, 1f, 1f,
            -1f, 1f, 0f, 0f, 1f
        )

        /**
         * Passes the position to gl_Position with w = 1 and no transform, so vertex data must
         * already be in clip space.
         */
        val defaultVertexShader = """
            attribute vec3 ${SHADER_ATTRIBUTE_NAME_COORD};
            attribute vec2 ${SHADER_ATTRIBUTE_NAME_TEXCOORD};
            varying vec2 $SHADER_VARING_NAME_VTEXCOORD;
            void main(void)
            {
                $SHADER_VARING_NAME_VTEXCOORD = $SHADER_ATTRIBUTE_NAME_TEXCOORD;
                gl_Position = vec4(${SHADER_ATTRIBUTE_NAME_COORD}, 1.0);
            }
        """.trimIndent()

        /**
         * Replaces the sampled alpha with the opacity uniform instead of multiplying, so the
         * texture's own transparency is dropped.
         */
        val defaultFragmentShader = """ 
            #ifdef GL_ES
            precision highp float;
            #endif 
            varying vec2 $SHADER_VARING_NAME_VTEXCOORD;
            uniform sampler2D $SHADER_VAR_NAME_TEXTURE; 
            uniform float $SHADER_VAR_NAME_OPACITY;
            void main(void)
            {
                vec4 c = texture2D($SHADER_VAR_NAME_TEXTURE, $SHADER_VARING_NAME_VTEXCOORD);
                c.a = $SHADER_VAR_NAME_OPACITY; 
                gl_FragColor = c; 
            }
        """.trimIndent() // alpha channel is applied here

        /**
         * Same as the default fragment shader but samples an external OES texture, which needs
         * that extension. init never picks it by itself: it applies only when passed to
         * setFShader, and setUseEGLTextureInBinding(true) makes the texture helpers use the
         * matching target.
         */
        val defaultEGLFragmentShader = """
            #extension GL_OES_EGL_image_external : require
            #ifdef GL_ES
            precision highp float;
            #endif 
            varying vec2 $SHADER_VARING_NAME_VTEXCOORD;
            uniform samplerExternalOES $SHADER_VAR_NAME_TEXTURE; 
            uniform float $SHADER_VAR_NAME_OPACITY;
            void main(void)
            {
                vec4 c = texture2D($SHADER_VAR_NAME_TEXTURE, $SHADER_VARING_NAME_VTEXCOORD);
                c.a = $SHADER_VAR_NAME_OPACITY; 
                gl_FragColor = c; 
            }
        """.trimIndent() // alpha channel is applied here

        /**
         * A no-op that draw runs when no instructions are passed, so a bare draw only initializes
         * and uploads the buffer and issues no draw call.
         */
        val defaultDrawInstructions: ((GLH) -> Unit) = { _ ->
        }
    }

    var tag = TAG

    /**
     * Holds every setting and every GL name for this instance under the KEY_ constants; readers
     * cast with as?, so a missing or mistyped value falls back to a companion default.
     */
    val p = mutableMapOf<String, Any?>()

    /**
     * Set at the very start of init, so it is already true if init fails partway, and draw will
     * not run init again; only destroy resets it.
     */
    var isInited = false

    /**
     * When true, the next draw uploads the vertex data again. setBuffer does not set it, so after
     * replacing the data call setNeedReloadBuffer(true).
     */
    var needReloadBuffer = true

    /**
     * Vertex count worked out by the last reloadBuffer; GLH itself only logs it.
     */
    var calculatedVertexCount: Int? = null

    /**
     * Unregisters the id first. Then, only if init ran, it deletes the buffer, texture and program
     * this instance created. The shaders were already flagged for deletion in init, so deleting
     * the program releases them too. Clearing p also drops every setting, so a later init on this
     * object uses the defaults unless the setters are called again.
     */
    fun destroy() {
        map.remove(id)

        if (isInited) {
            // A missing buffer name becomes -1, and the delete below is then skipped.
            val buffNames = intArrayOf((p.get(KEY_BUFFER_VERTEX) as? Int) ?: -1)
            if (buffNames[0] >= 0) {
                GLES20.glDeleteBuffers(1, buffNames, 0)
                glPrintError(tag, "$id destroy() GLES20.glDeleteBuffers(1, ${buffNames[0]}, 0)")
            }
            val textureId = p.get(KEY_TEXTURE_ID) as? Int
            val textureFile = p.get(KEY_TEXTURE_FILE) as? File
            val textureResId = p.get(KEY_TEXTURE_RESOURCE_ID) as? Int
            val needEmptyTexture = (p.get(KEY_NEED_EMPTY_TEXTURE) as? Boolean) ?: defaultNeedEmptyTexture
            // Only textures created by this instance (file, resource or empty) are deleted here.
            if (textureId != null && (textureFile != null || textureResId != null || needEmptyTexture)) {
                val textures = intArrayOf(textureId)
                GLES20.glDeleteTextures(1, textures, 0)
                glPrintError(tag, "$id destroy() GLES20.glDeleteTextures(1, ${textures[0]}, 0)")
            }
            (p.get(KEY_PROGRAM) as? Int)?.let { program ->
                GLES20.glDeleteProgram(program)
                glPrintError(tag, "$id destroy() GLES20.glDeleteProgram($program)")
            }
        }
        p.clear()

        isInited = false
        needReloadBuffer = true
    }

    /**
     * Creates all GL objects for this instance from the settings in p and needs a current GL
     * context. reloadBuffer and draw call it whenever isInited is false. Calling it again without
     * destroy creates a new program, texture and buffer and stores their names in place of the old
     * ones, which it does not delete.
     */
    fun init(): GLH {
        isInited = true

        glPrintError(tag, "$id befor glCreateProgram")
        val program = GLES20.glCreateProgram()
        glPrintError(tag, "$id after glCreateProgram")
        p.put(KEY_PROGRAM, program)

        // create or restore shaders
        val vshader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER)
        glPrintError(tag, "$id after glCreateShader(GL_VERTEX_SHADER)")
        p.put(KEY_SHADER_VERTEX, vshader)
        val fshader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)
        glPrintError(tag, "$id after glCreateShader(GL_FRAGMENT_SHADER)")
        p.put(KEY_SHADER_FRAGMENT, fshader)
        // Sources set through setVShader and setFShader take priority; otherwise the built-in
        // defaults are used.
        val vs = p[KEY_SOURCE_SHADER_VERTEX] as? String ?: defaultVertexShader
        val fs = p[KEY_SOURCE_SHADER_FRAGMENT] as? String ?: defaultFragmentShader
        GLES20.glShaderSource(vshader, vs)
        glPrintError(tag, "$id after glShaderSource(vshader)")
        GLES20.glCompileShader(vshader)
        glPrintError(tag, "$id after glCompileShader(vshader)\n$vs")
        GLES20.glShaderSource(fshader, fs)
        GLES20.glCompileShader(fshader)
        glPrintError(tag, "$id after glCompileShader(fshader)\n$fs")

        GLES20.glAttachShader(program, vshader)
        GLES20.glAttachShader(program, fshader)

        GLES20.glLinkProgram(program)
        glPrintError(tag, "$id after glLinkProgram")

        // Deleting after linking only flags the shaders: the program keeps working, and they are
        // freed when destroy deletes the program.
        GLES20.glDeleteShader(vshader)
        GLES20.glDeleteShader(fshader)

        // Leaves this program current once init returns.
        GLES20.glUseProgram(program)

        // extract attributes
        initAttributes(program)

        // extract uniforms
        initVars(program)

        // load Input texture to initiate transform
        val textureFile = p.get(KEY_TEXTURE_FILE) as? File
        // Texture source order: an existing file first, then a context with a resource id, then an
        // empty texture if one was requested. A file that does not exist falls through to the
        // resource check.
        if (textureFile != null && textureFile.exists()) {
            initTexture(textureFile)
        } else {
            val context = p.get(KEY_CONTEXT) as? Context
            val textureResId = p.get(KEY_TEXTURE_RESOURCE_ID) as? Int
            if (context != null && textureResId != null) {
                initTexture(context, textureResId)
            } else {
                val needTexture = (p.get(KEY_NEED_EMPTY_TEXTURE) as? Boolean) ?: defaultNeedEmptyTexture
                if (needTexture) {
                    initEmptyTexture()
                }
            }
        }

        // create buffer
        val buffNames = intArrayOf(0)
        // Only the buffer name is made here; reloadBuffer uploads the data.
        GLES20.glGenBuffers(1, buffNames, 0)
        p.put(KEY_BUFFER_VERTEX, buffNames[0])
        glPrintError(tag, "after glGenBuffers")
        return this
    }

    /**
     * Resolves the attribute layout from p or the defaults and writes it back through the setters,
     * which also recomputes the shared stride. It then stores each attribute's location in
     * KEY_ATTRIBUTES, in the same order as the names. A name that the linked program lacks gets
     * location -1.
     */
    fun initAttributes(prog: Int) {
        val attribNames = (p.get(KEY_ATTRIBUTE_NAMES) as? Array<String>) ?: defaultAttributeNames
        this.setAttributeNames(attribNames)
        val attribSizes = (p.get(KEY_ATTRIBUTE_SIZES) as? IntArray) ?: defaultAttributeSizes
        this.setAttributeSizes(attribSizes)
        val attribOffsets = (p.get(KEY_ATTRIBUTE_OFFSETS) as? IntArray) ?: defaultAttributeOffsets
        this.setAttributeOffsets(attribOffsets)

        val attribs = attribNames.mapIndexed { index, it ->
            val a = GLES20.glGetAttribLocation(prog, it )
            glPrintError(tag, "$id initAttributes after glGetAttribLocation($prog, $it)")
                a
        }.toIntArray()

        p[KEY_ATTRIBUTES] = attribs
        Log.w(tag, "$id attributes: ${Arrays.toString(attribs)}, names: ${Arrays.toString(attribNames)}, offsets: ${Arrays.toString(attribOffsets)}, sizes: ${Arrays.toString(attribSizes)}, ")
    }

    /**
     * Creates a texture name with parameters set but no image. The bind target is the external OES
     * target when that flag is set and GL_TEXTURE_2D otherwise. Nothing is uploaded here, so other
     * code must supply the contents before sampling.
     */
    fun initEmptyTexture() {
        val textures = intArrayOf(0)
        android.opengl.GLES20.glGenTextures(1, textures, 0)

        val useEGLTexture = (p[KEY_NEED_USE_EXTERNAL_TEXTURE] as? Boolean) ?: defaultNeedUseExternalTexture

        android.opengl.GLES20.glBindTexture(
            if (useEGLTexture) GLH.GL_TEXTURE_EXTERNAL_OES else android.opengl.GLES20.GL_TEXTURE_2D, textures[0]
        )

        // setupTextureParameter acts on whichever texture is bound to the target, so it must run
        // while the new texture is still bound.
        setupTextureParameter()
        glPrintError(tag, "$id after glTexParameteri")

        // Unbinding keeps later texture calls from changing this texture.
        android.opengl.GLES20.glBindTexture(if (useEGLTexture) GLH.GL_TEXTURE_EXTERNAL_OES else android.opengl.GLES20.GL_TEXTURE_2D, 0)
        setTextureId(textures[0])
    }

    /**
     * Decodes with the resource's density scaling and no size limit, unlike the file path, which
     * goes through loadBitmap.
     */
    fun initTexture(context: Context, resourceId: Int) {
        val bt = BitmapFactory.decodeResource(context.getResources(), resourceId)
        initTexture(bt)
    }

    fun initTexture(file: File) {
        // If the file cannot be decoded, no texture is created and KEY_TEXTURE_ID keeps whatever
        // it already held.
        val bt = GLH.loadBitmap(file.absolutePath) ?: return
        initTexture(bt)
    }

    /**
     * Maps uniform location to name for every name in the float and float-array maps and adds them
     * to any map already stored. Names missing from the program all get location -1, so under that
     * key only the last one stays. No uniform values are uploaded here.
     */
    fun initVars(prog: Int) {
        val map1 = p.get(KEY_SHADER_VARS_MAP_FLOAT) as? MutableMap<String, Any?>
        val map2 = p.get(KEY_SHADER_VARS_MAP_FLOAT_ARR) as? MutableMap<String, Any?>

        val vars = (p.get(KEY_SHADER_VARS) as? MutableMap<Int, String>) ?: mutableMapOf()

        map1?.keys?.forEach {
            val a = GLES20.glGetUniformLocation(prog, it)
            glPrintError(tag, "$id after glGetUniformLocation($prog, $it)")
            vars[a] = it
        }
        map2?.keys?.forEach {
            val a = GLES20.glGetUniformLocation(prog, it)
            glPrintError(tag, "$id after glGetUniformLocation($prog, $it)")
            vars[a] = it
        }
        this.p[KEY_SHADER_VARS] = vars

        val fssTxt = p[KEY_SOURCE_SHADER_FRAGMENT] as? String
        // Adds opacity = 1 only when no uniforms were configured and the fragment source is either
        // the default or contains that exact declaration text. An unset float uniform reads 0,
        // which in the default shader would make every pixel fully transparent.
        if (vars.isEmpty() && (fssTxt == null || fssTxt.contains("uniform float $SHADER_VAR_NAME_OPACITY"))) {
            // add default "opacity" variable to shader and set it to 1
            val a = SHADER_VAR_NAME_OPACITY
            setShaderVar(a, 1.0f)
            val ah = GLES20.glGetUniformLocation(prog, a)
            glPrintError(tag, "$id after glGetUniformLocation($prog, $a)")
            vars[ah] = a
        }
    }

    /**
     * Sets linear filtering without mipmaps and clamp-to-edge wrapping, the settings ES 2.0 needs
     * for non-power-of-two textures and which external textures accept. It acts on the texture
     * bound to the chosen target.
     */
    fun setupTextureParameter(){
        val useEGLTexture = (p[KEY_NEED_USE_EXTERNAL_TEXTURE] as? Boolean) ?: defaultNeedUseExternalTexture

        val textureTarget = if (useEGLTexture) GLH.GL_TEXTURE_EXTERNAL_OES else android.opengl.GLES20.GL_TEXTURE_2D
        android.opengl.GLES20.glTexParameteri(textureTarget, android.opengl.GLES20.GL_TEXTURE_MIN_FILTER, android.opengl.GLES20.GL_LINEAR)
        android.opengl.GLES20.glTexParameteri(textureTarget, android.opengl.GLES20.GL_TEXTURE_MAG_FILTER, android.opengl.GLES20.GL_LINEAR)
        android.opengl.GLES20.glTexParameteri(textureTarget, android.opengl.GLES20.GL_TEXTURE_WRAP_S, android.opengl.GLES20.GL_CLAMP_TO_EDGE)
        android.opengl.GLES20.glTexParameteri(textureTarget, android.opengl.GLES20.GL_TEXTURE_WRAP_T, android.opengl.GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * This and the next two setters only store values. GLH does not read them; the count that
     * reloadBuffer works out goes to calculatedVertexCount instead.
     */
    fun setVertexCountAuto(value: Boolean): GLH{
        this.p[KEY_VERTEX_COUNT_AUTO] = value
        return this
    }

    fun setVertexCount(value: Int): GLH{
        this.p[KEY_VERTEX_COUNT] = value
        return this
    }

    fun setVertexStart(value: Int): GLH{
        this.p[KEY_VERTEX_START] = value
        return this
    }

    /**
     * Uploads the vertex floats into this instance's buffer, running init first if needed.
     * needReloadBuffer is cleared before the early return, so a missing buffer name is not retried
     * on every draw. The buffer stays bound to GL_ARRAY_BUFFER afterwards.
     */
    fun reloadBuffer(): GLH {
        if (!isInited) {
            init()
        }

        glPrintError(tag, "beefor reloadBuffer")

        needReloadBuffer = false
        val rawfb = (p[KEY_SOURCE_BUFFER_VERTEX] as? FloatArray) ?: defaultVertexData
        val buffName = (p[KEY_BUFFER_VERTEX] as? Int) ?: return this
        val attrSizes = p[KEY_ATTRIBUTE_SIZES] as? IntArray
        // The vertex count is floats divided by floats per vertex; with the defaults, 30 floats /
        // (20 bytes / 4) = 6 vertices. The stride is the companion-level value, so it is shared by
        // every GLH instance, so it is recalculated from this instance's layout first.
        updateCalculatedAttributeStrideBytes()
        // Integer division drops leftover floats: 32 floats with a 20-byte stride still make 6
        // vertices. Like the stride itself, the count assumes the last attribute ends the vertex.
        val vertexCount = rawfb.size / ((calculatedAttributesStrideSize ?: defaultAttributesStrideSize) / 4)
        Log.w(tag, "GLH[\"$id\"] reloadBuffer calculatedVertexCount: ${calculatedVertexCount} -> $vertexCount")
        calculatedVertexCount = vertexCount
        //TODO: check if bufferdata is separated to coords and uvs
        val fb = FloatBuffer.wrap(rawfb)

        // Byte size is four per float, so the default 30 floats need 120 bytes.
        val bvbytes = rawfb.size * 4
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffName)
        // glBufferData replaces the whole store on every reload, so the data may change length
        // between calls.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bvbytes, fb, GLES20.GL_DYNAMIC_DRAW)

        glPrintError(tag, "after reloadBuffer")

        return this
    }

    /**
     * Uploads the bitmap as an RGBA texture on GL_TEXTURE_2D and then recycles it, so the caller
     * must not use the bitmap afterwards. If the upload throws, the error is logged and the
     * texture name is still stored, without an image.
     */
    fun initTexture(bt: Bitmap) {
        val textures = intArrayOf(0)
        GLES20.glGenTextures(1, textures, 0)

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])

        try {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bt, GLES20.GL_UNSIGNED_BYTE, 0)
        } catch (e: Exception) {
            Log.e(TAG, "GLH.initTexture GLUtils.texImage2D fail $e")
        }

        setupTextureParameter()
        glPrintError(tag, "$id after glTexParameteri")

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        bt.recycle()

        setTextureId(textures[0])
    }

    fun setBuffer(bufferArray: FloatArray): GLH {
        this.p[KEY_SOURCE_BUFFER_VERTEX] = bufferArray
        return this
    }

    /**
     * Initializes and uploads the buffer when needed, then passes this instance to the
     * instructions. GLH issues no draw call of its own, so binding, uniform upload and drawing
     * happen only in the instructions, which can read the names and settings from p.
     */
    fun draw(instructions: ((GLH) -> Unit)? = null): GLH {
        if (!isInited) {
            init()
        }
        if (needReloadBuffer) {
            reloadBuffer()
        }
        if (instructions != null) {
            instructions(this)
        } else {
            // some default draw
            (defaultDrawInstructions)(this)
        }

        return this
    }

    /**
     * Null until a texture has been created or set.
     */
    fun getTextureId(): Int?{
        return this.p.get(KEY_TEXTURE_ID) as? Int
    }

    /**
     * Setting true forces the next draw to upload the vertex data again, for example after
     * setBuffer.
     */
    fun setNeedReloadBuffer(value: Boolean): GLH {
        needReloadBuffer = value
        return this
    }

    fun setTag(tag: String): GLH {
        this.tag = tag
        return this
    }

    /**
     * @see defaultAttributeNames
     */
    fun setAttributeNames(attributes: Array<String>): GLH {
        // Read at init. The names must line up index for index with the sizes and offsets, and
        // after init with the locations in KEY_ATTRIBUTES.
        p[KEY_ATTRIBUTE_NAMES] = attributes
        return this
    }

    /**
     * @see defaultAttributeOffsets
     */
    fun setAttributeOffsets(offsets: IntArray): GLH {
        // Recomputes the shared stride at once from the stored pair; if sizes are not set yet, the
        // default sizes fill in.
        p[KEY_ATTRIBUTE_OFFSETS] = offsets
        updateCalculatedAttributeStrideBytes()
        return this
    }

    /**
     * @see defaultAttributesStrideSize
     */
    fun updateCalculatedAttributeStrideBytes() {
        // Stride in bytes is the last offset plus the last size times 4, which assumes float
        // attributes ordered by offset with the last one ending the vertex; the defaults give 12 +
        // 2 * 4 = 20. An empty array makes last() throw. The result lands in the companion field,
        // so it reflects whichever instance called this last.
        val attribOffsets = (p.get(KEY_ATTRIBUTE_OFFSETS) as? IntArray) ?: defaultAttributeOffsets
        val attribSizes = (p.get(KEY_ATTRIBUTE_SIZES) as? IntArray) ?: defaultAttributeSizes
        val lastOffset = attribOffsets.last()
        val lastSize = attribSizes.last()

        calculatedAttributesStrideSize = lastOffset + (lastSize * 4)
    }

    /**
     * @see defaultAttributeSizes
     */
    fun setAttributeSizes(sizes: IntArray): GLH {
        p[KEY_ATTRIBUTE_SIZES] = sizes
        updateCalculatedAttributeStrideBytes()
        return this
    }

    /**
     * Like the blending, depth, clear and draw-method setters below, this only stores values in p.
     * Nothing in GLH applies them, so they matter only where draw instructions read them.
     */
    fun setViewport(
        useViewport: Boolean,
        x: Int,
        y: Int,
        width: Int,
        height: Int
    ): GLH {
        this.p[KEY_VIEWPORT_USE] = useViewport
        this.p[KEY_VIEWPORT_X] = x
        this.p[KEY_VIEWPORT_Y] = y
        this.p[KEY_VIEWPORT_WIDTH] = width
        this.p[KEY_VIEWPORT_HEIGHT] = height
        return this
    }

    fun setBlendingDisabled(disabled: Boolean): GLH {
        this.p[KEY_BLENDING_DISABLED] = disabled
        return this
    }

    /**
     * Enable and disable flags live under separate keys, so both can be set at the same time.
     */
    fun setBlending(
        enabled: Boolean,
        src: Int,
        dst: Int
    ): GLH {
        this.p[KEY_BLENDING_ENABLED] = enabled
        this.p[KEY_BLENDING_SRC] = src
        this.p[KEY_BLENDING_DST] = dst
        return this
    }

    fun setDepthTestDisabled(value: Boolean): GLH {
        this.p[KEY_DEPTH_DISABLED] = value
        return this
    }

    fun setDepthTest(
        enabled: Boolean,
        func: Int
    ): GLH {
        this.p[KEY_DEPTH_ENABLED] = enabled
        this.p[KEY_DEPTH_FUNC] = func
        return this
    }

    /**
     * Read only by init, and only when no existing texture file is set. The context stays in p
     * until destroy clears it.
     */
    fun setTextureResource(context: Context, resource: Int): GLH {
        this.p[KEY_CONTEXT] = context
        this.p[KEY_TEXTURE_RESOURCE_ID] = resource
        return this
    }

    /**
     * Read at init; it takes priority over a resource, but only if the file exists.
     */
    fun setTextureFile(file: File): GLH {
        this.p[KEY_TEXTURE_FILE] = file
        return this
    }

    /**
     * A null is ignored and the previous id stays. An id set here with no file, resource or
     * empty-texture flag is not deleted by destroy.
     */
    fun setTextureId(textureId: Int?): GLH {
        if (textureId != null) {
            this.p[KEY_TEXTURE_ID] = textureId
        }
        return this
    }

    /**
     * Records a float uniform by name. init maps the name to a location, but GLH never uploads the
     * value. Calling this after init updates the value but adds no location to KEY_SHADER_VARS.
     */
    fun setShaderVar(name: String, value: Float): GLH {
        val fArr = (this.p.get(KEY_SHADER_VARS_MAP_FLOAT) as? MutableMap<String, Any?>) ?: mutableMapOf()
        fArr.put(name, value)
        this.p[KEY_SHADER_VARS_MAP_FLOAT] = fArr
        return this
    }

    /**
     * Float arrays go into a separate map, so the same uniform name can appear in both maps.
     */
    fun setShaderVar(name: String, value: FloatArray): GLH {
        val fArr = (this.p.get(KEY_SHADER_VARS_MAP_FLOAT_ARR) as? MutableMap<String, Any?>) ?: mutableMapOf()
        fArr.put(name, value)
        this.p[KEY_SHADER_VARS_MAP_FLOAT_ARR] = fArr
        return this
    }

    fun setClearFlags(flags: Int): GLH {
        this.p[KEY_CLEAR_FLAGS] = flags
        return this
    }

    fun setClearColor(r: Float, g: Float, b: Float, a: Float): GLH {
        this.p[KEY_CLEAR_RGBA] = floatArrayOf(r, g, b, a)
        return this
    }

    /**
     * Writes the inverse into the same key that setClearEnabled uses, so whichever of the two runs
     * last decides.
     */
    fun setClearingDisabled(clearDisable: Boolean): GLH {
        this.p[KEY_CLEAR_ENABLED] = !clearDisable
        return this
    }

    fun setClearEnabled(value: Boolean): GLH {
        this.p[KEY_CLEAR_ENABLED] = value
        return this
    }

    fun setDrawMethod(value: Int): GLH {
        this.p[KEY_DRAW_METHOD] = value
        return this
    }

    /**
     * init reads this only when neither a texture file nor a resource applies; destroy reads it to
     * decide whether the texture belongs to this instance.
     */
    fun setNeedEmptyTexture(value: Boolean): GLH {
        this.p[KEY_NEED_EMPTY_TEXTURE] = value
        return this
    }

    /**
     * Picks the external OES target in initEmptyTexture and setupTextureParameter, so it must be
     * set before init to affect the texture created there.
     */
    fun setUseEGLTextureInBinding(value: Boolean): GLH {
        this.p[KEY_NEED_USE_EXTERNAL_TEXTURE] = value
        return this
    }

    /**
     * Read only by init, so a change made later has no effect until init runs again; destroy
     * clears it along with every other setting.
     */
    fun setFShader(source: String): GLH {
        this.p[KEY_SOURCE_SHADER_FRAGMENT] = source
        return this
    }

    fun setVShader(source: String): GLH {
        this.p[KEY_SOURCE_SHADER_VERTEX] = source
        return this
    }

    /**
     * Checks the currently bound framebuffer. When it is incomplete, it logs the binding name with
     * a readable status. It returns true only for GL_FRAMEBUFFER_COMPLETE.
     */
    fun checkCurrentFrameBufferStatus(): Boolean {
        val curStatus = android.opengl.GLES20.glCheckFramebufferStatus(android.opengl.GLES20.GL_FRAMEBUFFER)
        if (curStatus != android.opengl.GLES20.GL_FRAMEBUFFER_COMPLETE) {
            val boundFB = intArrayOf(-1)
            android.opengl.GLES20.glGetIntegerv(android.opengl.GLES20.GL_FRAMEBUFFER_BINDING, boundFB, 0)
            Log.w(tag, "FRAMEBUFFER[${boundFB[0]}] STATUS: ${getReadableFrameBufferStatus(curStatus)}")
        }
        return curStatus == android.opengl.GLES20.GL_FRAMEBUFFER_COMPLETE
    }
}
