/*
 * Draws an Android layout as a textured quad on a tracked marker. A background thread inflates the
 * atlas layout, renders it into a bitmap and lays out the main layout so subclasses can read view
 * positions. On the next render the bitmap is uploaded once to a GL texture and then recycled.
 * Each render call runs a fixed sequence: update counters, build the layout matrix, compose the
 * transform into PTL, create the GL program lazily, upload the texture, rebuild the quad, set GL
 * state and draw. The float array pcl is shared scratch space: slots 16..31 hold the projection,
 * 32..47 the camera view, 48..63 the layout matrix, 64..68 the layout values and 69..70 the size.
 */
package com.lanreno.app.cameraeasyar2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20.*
import android.opengl.GLUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.garretix.Matrix44F
import cn.garretix.Vec2F
import cn.garretix.sdk.VideoRenderer
import com.lanreno.app.MyApp
import com.lanreno.app.api.IndexModel
import com.lanreno.app.api.VisitkaSize
import com.lanreno.app.cameraeasyar2.ddd.ABC_3D
import com.lanreno.app.cameraeasyar2.ddd.share
import com.lanreno.app.cameraeasyar2.ddd.updateByFloatArray
import com.lanreno.app.cameraeasyar2.videohelp.VideoHelpTimeCollector
import com.lanreno.app.getStatParamsMarker
import com.lanreno.app.glPrintError
import com.lanreno.app.reportEvent
import java.nio.FloatBuffer
import kotlin.concurrent.thread

abstract class LayoutRenderer(data: IndexModel?, arMapIndex: Int) :
    VideoRenderer(data, arMapIndex, false) {

    open var viewLayout: ViewGroup? = null

    /**
     * Zero means no program yet, which makes setupProgramm build one on the next render; the
     * locations below stay -1 until it has run.
     */
    open var gpuProgramId: Int = 0
    open var gpuVertexPosVar: Int = -1
    open var gpuVertexUVVar: Int = -1
    open var gpuPTLVar: Int = -1
    open var gpuFadeVar: Int = -1
    open var gpuTextureId: Int = 0

    open var gpuVerticesBufferId: Int = 0

    /**
     * Each vertex is multiplied by the combined PTL matrix, which setupConstants uploads every
     * frame.
     */
    open var vertexShader =
        "uniform mat4 PTL;\nattribute vec4 coord;\nattribute vec2 texcoord;\nvarying vec2 vtexcoord;\n\nvoid main(void)\n{\n    vtexcoord = texcoord;\n    gl_Position = PTL*coord;\n}\n\n"
    open var fragmentShader =
        "#ifdef GL_ES\nprecision highp float;\n#endif\nvarying vec2 vtexcoord;\nuniform sampler2D texture;\nuniform float fade;\n\nvoid main(void)\n{\n     vec4 c = texture2D(texture, vtexcoord);\n     gl_FragColor = c;\n}\n\n"

    companion object {
        val TAAG = "CameraAR-lr"
    }

    /**
     * Starts true so the first updateLayout launches the bitmap build, and updateBitmap clears it
     * so the build is not started again.
     */
    open var needUpdateBitmap = true
    open var viewAtlas: ViewGroup? = null

    open var bmp: Bitmap? = null

    init {
        tag = VideoRenderer.TAG.LAYOUT
    }

    /**
     * Written by the background thread once bmp is assigned, and read on the render thread to gate
     * both the upload and the draw.
     */
    var isTextureReady = false

    abstract fun getLayout(): Int

    abstract fun getLayoutAtlas(): Int


    override fun init() {}

    /**
     * Inflates with no parent, and needs a current activity as context, because that is where the
     * inflater is obtained.
     */
    open fun getView(layout: Int): View {
        return LayoutInflater.from(context).inflate(layout, null, false)
    }

    open val context: Context?
        get() = MyApp.currentActivity?.get()

    abstract fun onTextureBitmapReady()

    abstract fun configureViewAtlas(view: View)

    /**
     * Inflates a fresh atlas view from getLayoutAtlas rather than drawing the passed view, then
     * keeps it in viewAtlas.
     */
    open fun bitmapFromViewAtlas(view: View, bm: Bitmap? = null): Bitmap? {

        val view = getView(getLayoutAtlas()) as? ViewGroup ?: return null

        configureViewAtlas(view)

        // A measure spec of 0 is UNSPECIFIED with size 0, so the view takes its own content size.
        view.measure(0, 0)

        // A supplied bitmap is drawn into as is; Bitmap.createBitmap throws if the measured width
        // or height is 0.
        val bitmap = bm
            ?: Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.draw(canvas)

        viewAtlas = view

        return bitmap
    }


    abstract fun configureView(view: View)

    abstract fun updateLayoutByView(view: ViewGroup)

    /**
     * The atlas bitmap becomes the texture, while the passed view is only laid out so
     * updateLayoutByView can read its children's positions.
     */
    open fun bitmapFromView(view: View, bm: Bitmap? = null): Bitmap? {
        val bitmap = bitmapFromViewAtlas(view, bm)
        layoutView(view)
        return bitmap
    }

    open fun layoutView(view: View) {
        configureView(view)
        view.measure(0, 0)

        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        updateLayoutByView(view as ViewGroup)
    }

    /**
     * Both flags are cleared on the calling thread before the worker starts, so no frame uploads
     * or draws a bitmap that is still being built.
     */
    open fun updateBitmap(layout: Int) {
        needUpdateBitmap = false
        isTextureReady = false

        thread {
            if (bmp != null) {
                bmp?.recycle()
                bmp = null
            }

            // Both views are inflated and measured off the UI thread, and onTextureBitmapReady
            // also runs on this worker thread.
            bmp = bitmapFromView(getView(layout))

            isTextureReady = true
            onTextureBitmapReady()
        }

    }

    open fun updateFrameCount() {
        frame_count++
        renderCallsAfterIn++
        renderCallsAfterOut++
    }


    /**
     * Copies the five layout values into pcl 64..68 and the two size values into 69..70, which
     * m44_layout reads to build the layout matrix.
     */
    override fun updateLayout(size: Vec2F) {

        updateByFloatArray(pcl, layout, 64, 0, 5)
        updateByFloatArray(pcl, size.data, 64 + 5, 0, 2)

        // Runs only before the first build, since updateBitmap clears needUpdateBitmap and later
        // frames find bmp null after the upload.
        if (bmp == null && needUpdateBitmap) {
            updateBitmap(getLayout())
        }

        // m44_layout writes the layout matrix into the passed array
        val layoutM44 = share(pcl, 48, 16)
        val i = ABC_3D.I

        i.m44_layout(share(pcl, 64, 5), share(pcl, 64 + 5, 2), layoutM44)
        updateByFloatArray(pcl, layoutM44, 48, 0, 16)

        // layoutM44f carries the matrix to updateTransform, which copies it back into pcl 48..63.
        updateByFloatArray(layoutM44f.data, pcl, 0, 48, 16)
    }

    /**
     * Loads projection, camera view and layout into their pcl slots, and m44_viewport combines
     * them into pcl 0..15; it needs updateLayout to have run first in the same frame.
     */
    open fun updateTransform(projectionMatrix: Matrix44F, cameraview: Matrix44F, size: Vec2F) {
        ABC_3D.I.m44_identity(pcl)
        updateByFloatArray(pcl, projectionMatrix.data, 16, 0, 16)
        updateByFloatArray(pcl, cameraview.data, 32, 0, 16)
        updateByFloatArray(pcl, layoutM44f.data, 48, 0, 16)

        ABC_3D.I.m44_viewport(
            share(pcl, 16, 16),
            share(pcl, 32, 16),
            share(pcl, 48, 16), pcl
        )

        // pcl is transposed before the copy into PTL, and setupConstants uploads it with the
        // transpose flag set to false.
        ABC_3D.I.m44_transpose(pcl)

        updateByFloatArray(PTL, pcl)
    }

    open fun setupAttributeLocations(gpuProgramId: Int) {
        gpuVertexPosVar = glGetAttribLocation(gpuProgramId, "coord")
        gpuVertexUVVar = glGetAttribLocation(gpuProgramId, "texcoord")
    }

    open fun setupUniformLocations(gpuProgramId: Int) {
        gpuPTLVar = glGetUniformLocation(gpuProgramId, "PTL")
        gpuFadeVar = glGetUniformLocation(gpuProgramId, "fade")
    }

    open fun setupTexture(gpuProgramId: Int) {
        // Points the sampler at texture unit 0, which is the unit setupConstants activates before
        // binding.
        glUniform1i(glGetUniformLocation(gpuProgramId, "texture"), 0)
        gpuTextureId = generateOneTexture()
        "after initGl generateOneTexture() texture_id ".glPrintError(TAAG)
        glBindTexture(GL_TEXTURE_2D, gpuTextureId)
        glTexParameteri(
            GL_TEXTURE_2D,
            GL_TEXTURE_MIN_FILTER,
            GL_LINEAR
        )
        glTexParameteri(
            GL_TEXTURE_2D,
            GL_TEXTURE_MAG_FILTER,
            GL_LINEAR
        )
        glTexParameteri(
            GL_TEXTURE_2D,
            GL_TEXTURE_WRAP_S,
            GL_CLAMP_TO_EDGE
        )
        glTexParameteri(
            GL_TEXTURE_2D,
            GL_TEXTURE_WRAP_T,
            GL_CLAMP_TO_EDGE
        )
    }

    /**
     * Uploads only when a bitmap exists, the worker has finished, setupProgramm has created the
     * texture and both dimensions are non-zero; any other case leaves bmp in place for a later
     * frame.
     */
    open fun updateTextureData() {
        val bitmap = bmp

        if (bitmap != null) {

            if (isTextureReady) {

                if (texId() != 0) {

                    if ((bitmap.width != 0) && (bitmap.height != 0)) {
                        glBindTexture(
                            GL_TEXTURE_2D,
                            texId()
                        )


                        ("beefor texImage2D video_renderer.maskId() = " + texId()).glPrintError(TAAG)
                        try {
                            GLUtils.texImage2D(
                                GL_TEXTURE_2D,
                                0,
                                GL_RGBA,
                                bitmap,
                                GL_UNSIGNED_BYTE,
                                0
                            )
                        } catch (e: Exception) {
                            Log.e(
                                TAAG,
                                "LayoutRenderer.updateTextureData GLUtils.texImage2D fail $e"
                            )
                        }


                        ("after texImage2D video_renderer.maskId() = " + texId()).glPrintError(TAAG)

                        // The bitmap is recycled even if texImage2D threw, so a failed upload is
                        // not retried and the draw uses whatever the texture holds.
                        bitmap.recycle()
                        bmp = null
                    }
                }
            }


        }
    }

    /**
     * Builds a quad centred on the origin. With size (2, 1) the corner (1, 0.5) gets UV (0, 0) and
     * (-1, -0.5) gets UV (1, 1), so u runs from +x to -x and v from top to bottom.
     */
    open fun setupVertices(markerSize: Vec2F) {
        val w = markerSize.data[0]
        val h = markerSize.data[1]
        glBindBuffer(GL_ARRAY_BUFFER, gpuVerticesBufferId)
        // two triangles, each vertex is x, y, z, u, v
        val verticesQVUV = floatArrayOf(
            w / 2, h / 2, 0.0f, 0.0f, 0.0f,
            w / 2, -h / 2, 0.0f, 0.0f, 1.0f,
            -w / 2, -h / 2, 0.0f, 1.0f, 1.0f,

            w / 2, h / 2, 0.0f, 0.0f, 0.0f,
            -w / 2, -h / 2, 0.0f, 1.0f, 1.0f,
            -w / 2, h / 2, 0.0f, 1.0f, 0.0f
        )
        val vertices_fb = FloatBuffer.wrap(verticesQVUV)
        // 30 floats at 4 bytes each gives 120 bytes, and the quad is re-sent every frame because
        // the size can change.
        glBufferData(
            GL_ARRAY_BUFFER,
            vertices_fb.limit() * 4,
            vertices_fb,
            GL_DYNAMIC_DRAW
        )
    }

    open fun setupCulling() {
        glDisable(GL_CULL_FACE)
    }

    open fun setupBlending() {
        glEnable(GL_BLEND)
        // Source colour is added unscaled, which suits the premultiplied alpha that Android
        // ARGB_8888 bitmaps use by default.
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA)
    }

    open fun setupDepthTesting() {
        glEnable(GL_DEPTH_TEST)
    }

    open fun setupVertexAttributes() {
        glUseProgram(gpuProgramId)

        glBindBuffer(GL_ARRAY_BUFFER, gpuVerticesBufferId)

        glEnableVertexAttribArray(gpuVertexPosVar)

        glEnableVertexAttribArray(gpuVertexUVVar)

        // Stride is 20 bytes, five floats per vertex: position takes the first three floats at
        // offset 0, and UV the last two at byte offset 12.
        glVertexAttribPointer(gpuVertexPosVar, 3, GL_FLOAT, false, 5 * 4, 0)

        glVertexAttribPointer(gpuVertexUVVar, 2, GL_FLOAT, false, 5 * 4, 3 * 4)
    }


    open fun setupConstants() {
        glUniform1f(gpuFadeVar, fade)
        glUniformMatrix4fv(gpuPTLVar, 1, false, PTL.data, 0)

        glActiveTexture(GL_TEXTURE0)
        glBindTexture(
            GL_TEXTURE_2D,
            gpuTextureId
        )
    }

    open fun performRendering() {
        // Nothing is drawn until the first bitmap is ready. After the upload the flag stays true,
        // so later frames keep drawing the texture.
        if (!isTextureReady) {
            return
        }

        VideoHelpTimeCollector.collectFrame()

        glDrawArrays(GL_TRIANGLES, 0, 6)
    }

    open fun resetRenderState() {
        glBindTexture(GL_TEXTURE_2D, 0)
    }

    /**
     * The order matters: the transform needs the layout matrix, and the texture upload and vertex
     * buffer need the ids setupProgramm creates.
     */
    override fun render(
        projectionMatrix: Matrix44F?,
        cameraView: Matrix44F?,
        size: Vec2F,
        frame: Int
    ) {
        updateFrameCount()

        updateLayout(size)

        // A null projection or camera view throws here.
        updateTransform(projectionMatrix!!, cameraView!!, size)

        setupProgramm()

        updateTextureData()

        setupVertices(size)

        setupCulling()

        setupBlending()

        setupDepthTesting()

        setupVertexAttributes()

        setupConstants()

        performRendering()

        resetRenderState()
    }

    override fun lostBehaviour() {
        reportEvent("MARKER_LOST", data.getStatParamsMarker(arMapIndex))
    }

    open fun isVideoExist(): Boolean {
        val arMap = data?.arMap ?: return false

        return arMap[0].mediaContent.isNotEmpty() &&
                arMap[0].marker_i != arMap[0].mediaContent[0].toInt()
    }

    override fun inBehaviour() {}

    override fun foundBehaviour() {
        reportEvent("MARKER_FOUND", data.getStatParamsMarker(arMapIndex))
    }

    override fun outBehaviour() {}

    override fun texId(): Int {
        return gpuTextureId
    }

    override fun dispose() {
        super.dispose()

        viewAtlas = null
        viewLayout = null
    }

    /**
     * Both drawing rects are converted to root coordinates and subtracted, so both views must
     * share a root that is a ViewGroup. E.g. a view at (30,40) inside a container at (10,20) gives
     * left 20, top 20.
     */
    fun getViewCoordsRelativeToAnotherView(view: View, another: View): Rect {
        val rootView = view.rootView as ViewGroup
        val posViewFirst = Rect()
        view.getDrawingRect(posViewFirst)
        rootView.offsetDescendantRectToMyCoords(view, posViewFirst)
        val posViewSeconds = Rect()
        another.getDrawingRect(posViewSeconds)
        rootView.offsetDescendantRectToMyCoords(another, posViewSeconds)

        return Rect(
            posViewFirst.left - posViewSeconds.left,
            posViewFirst.top - posViewSeconds.top,
            posViewFirst.right - posViewSeconds.right,
            posViewFirst.bottom - posViewSeconds.bottom,
        )
    }

    /**
     * With that offset, a 100x50 view and a 200x100 container give UV (0.1, 0.2, 0.6, 0.7). A
     * container of width or height 0 yields infinite or NaN values instead of an exception.
     */
    fun getViewUV(view: View, container: ViewGroup): RectF {
        val rel = getViewCoordsRelativeToAnotherView(view, container)
        val left = rel.left.toFloat() / container.width
        val top = rel.top.toFloat() / container.height
        val right = view.width.toFloat() / container.width + left
        val bottom = view.height.toFloat() / container.height + top

        return RectF(left, top, right, bottom)
    }

    /**
     * Same example gives x 0.1, y 0.2, w 0.5, h 0.5; the fifth value is always 0.
     */
    fun getViewLayout(
        view: View,
        container: ViewGroup,
    ): FloatArray {

        val rel = getViewCoordsRelativeToAnotherView(view, container)
        val x = rel.left.toFloat() / (container.width)
        val y = rel.top.toFloat() / (container.height)
        val w = (view.width).toFloat() / (container.width)
        val h = (view.height).toFloat() / (container.height)

        return floatArrayOf(x, y, w, h, 0.0f)
    }

    /**
     * Needs at least two parts around VisitkaSize.SEPARATOR; a non-numeric part yields null.
     */
    open fun visitkaSizeToWidth(size: String): Int? {
        val split = size.split(VisitkaSize.SEPARATOR)
        if (split.size > 1)
            return split[0].toIntOrNull()

        return null
    }

    open fun visitkaSizeToHeight(size: String): Int? {
        val split = size.split(VisitkaSize.SEPARATOR)
        if (split.size > 1)
            return split[1].toIntOrNull()

        return null
    }

    /**
     * Returns 1 with no activity. A height of 300 px with picture size 90 by 50 gives 540 when
     * horizontal and 166 when vertical. Without a size, or if it cannot be parsed, the result is
     * the height divided by pcl[70].
     */
    open fun getMarkerViewportWidthInPixelsForHeight(
        resourceDimenHeight: Int,
        size: String? = null,
        isLayoutHorizontal: Boolean = true,
    ): Int {

        // Slot 70 is the second size component that updateLayout copies in, so this is valid only
        // after a render; a 0 there makes the division infinite.
        val markerSizeX = pcl[70]

        val h = MyApp.currentActivity?.get()?.resources?.getDimension(resourceDimenHeight) ?: return 1

        val w = h / markerSizeX

        if (size == null) return w.toInt()

        val wPic = visitkaSizeToWidth(size) ?: return w.toInt()
        val hPic = visitkaSizeToHeight(size) ?: return w.toInt()

        val wResFloat = if (isLayoutHorizontal) {
            h * wPic / hPic.toFloat()
        } else {
            h * hPic / wPic.toFloat()
        }

        val wRes = wResFloat.toInt()
        return wRes
    }

    open fun setupProgramm() {
        // Runs once per program, and must be on the thread that owns the GL context.
        if (gpuProgramId != 0) return

        gpuProgramId = glCreateProgram()
        Log.w("arcam-glpinfo", glGetProgramInfoLog(gpuProgramId))
        val vert = glCreateShader(GL_VERTEX_SHADER)
        glShaderSource(vert, vertexShader)
        glCompileShader(vert)

        "after initGl glCompileShader vert".glPrintError(TAAG)
        val fragment_shader_string = glCreateShader(GL_FRAGMENT_SHADER)

        glShaderSource(fragment_shader_string, fragmentShader)
        glCompileShader(fragment_shader_string)
        "after initGl glCompileShader fragment_shader_string".glPrintError(TAAG)
        glAttachShader(gpuProgramId, vert)

        "after initGl glAttachShader vert".glPrintError(TAAG)
        glAttachShader(gpuProgramId, fragment_shader_string)
        "after initGl glAttachShader fragment_shader_string".glPrintError(TAAG)
        glLinkProgram(gpuProgramId)
        "after initGl glLinkProgram program_box".glPrintError(TAAG)
        // Deleting the shaders after linking only marks them; the linked program keeps working.
        glDeleteShader(vert)
        glDeleteShader(fragment_shader_string)

        Log.e("arcam-glpinfo", glGetProgramInfoLog(gpuProgramId))
        glUseProgram(gpuProgramId)
        "after initGl useProgramm".glPrintError(TAAG)

        setupAttributeLocations(gpuProgramId)
        setupUniformLocations(gpuProgramId)

        "after initGl glGetUniformLocation".glPrintError(TAAG)
        Log.e("arcam-glpinfo", glGetProgramInfoLog(gpuProgramId))
        // The buffer and texture are created here, so texId() stays 0 and updateTextureData skips
        // the upload until this has run.
        gpuVerticesBufferId = generateOneBuffer()
        setupTexture(gpuProgramId)
    }
}
