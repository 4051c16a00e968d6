/*
 * Draws an AR marker overlay from an inflated Android layout: the layout is rendered to one
 * bitmap, cut into textured quads (one per button view) and drawn with a shader that wipes the
 * image in from left to right and darkens hovered quads. Zodiac taps go through toggle-grouped
 * colliders to clickZodiakElement, which saves the index, requests data on a background thread and
 * observes the returned LiveData on the main thread. The observer only stores the result and
 * raises needUpdateContent. The render call then redraws the center panel into contentBmp, uploads
 * it to a second texture and draws it as an extra quad. The flags needUpdateContent,
 * needUpdateContentTexture and contentButtonsIsReady pass the work between these steps.
 */
package com.lanreno.app.cameraeasyar2.zodiak

import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.opengl.GLES20
import android.opengl.GLES20.*
import android.opengl.GLUtils
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import cn.garretix.Matrix44F
import cn.garretix.Vec2F
import cn.garretix.sdk.IGarreTixController
import com.lanreno.app.MyApp
import com.lanreno.app.api.IndexModel
import com.lanreno.app.cameraeasyar2.LayoutRenderer
import com.lanreno.app.cameraeasyar2.MarkerAlbumPage
import com.lanreno.app.cameraeasyar2.R
import com.lanreno.app.cameraeasyar2.ddd.GLARTouchable
import com.lanreno.app.cameraeasyar2.ddd.GLTouchableQuad
import com.lanreno.app.cameraeasyar2.ddd.TouchableToggleGroup
import com.lanreno.app.cameraeasyar2.videohelp.VideoHelpTimeCollector
import com.lanreno.app.cameraeasyar2.zodiak.API.ZodiakAPI
import com.lanreno.app.cameraeasyar2.zodiak.API.ZodiakConfig
import com.lanreno.app.cameraeasyar2.zodiak.API.ZodiakResponseData
import com.lanreno.app.cameraeasyar2.zodiak.API.ZodiakResponseDataWrapper
import com.lanreno.app.glPrintError
import com.lanreno.app.httpFix
import com.lanreno.app.loadVar
import com.lanreno.app.openLink
import com.lanreno.app.saveVar
import com.lanreno.app.share
import java.nio.FloatBuffer
import kotlin.concurrent.thread

open class ZodiakRenderer(data: IndexModel, arMapIndex: Int) : LayoutRenderer(data, arMapIndex) {

    companion object {
        val TAG = "CameraAR-zr"
    }

    /**
     * Set while a zodiac request is being started on the background thread; clickZodiakElement
     * ignores taps while it is true, so rapid taps do not start several requests at once.
     */
    var blockClick = false
    /**
     * One textured quad plus its touch area: rectRender is the view's rectangle in 0..1 units of
     * the whole layout and is used both as UV coordinates and, through setupVertices, as the
     * quad's position on the marker.
     */
    class Button(val name: String, val rectRender: RectF, val collider: GLTouchableQuad) {
        //настройки анимации
        var effect = 1.0f
        var duration = 1.0f
        var delay = 0.0f
    }

    var buttons: ArrayList<Button> = ArrayList()
    var contentButtons: ArrayList<Button> = ArrayList()

    /**
     * Layout view kept from bitmapFromView so that updateContentBmpIfNeed can fill and redraw the
     * center panel later; cleared in dispose.
     */
    var cachedView: ViewGroup? = null
    /**
     * Animated from 0 to 1 by showEffect through ObjectAnimator, which finds the setter by the
     * name "effectValue", so renaming this property stops the animation; multiplied with fade
     * before it reaches the shader.
     */
    var effectValue = 0f
    var needUpdateContent = false
    var needUpdateContentTexture = false

    /**
     * Becomes true after the first content bitmap is built and then stays true; until then render
     * skips the whole content pass.
     */
    var contentButtonsIsReady = false
    var contentBmp: Bitmap? = null

    //добавляем переменные для рендеринга анимированного контента
    open var gpuConentTextureId = -1
    open var gpuVertexDimVar = -1//переменная передающая коэффициэнт затемнения
    /**
     * LiveData currently observed for zodiac data, kept so its observers can be removed when a new
     * request starts or the renderer is disposed.
     */
    var previewLiveResult: MutableLiveData<ZodiakResponseDataWrapper>? = null
    /**
     * Starts with the first element of ZodiakConfig and an empty forecast text; title and interval
     * fall back to empty strings if no activity is available while the renderer is built.
     */
    var contentViewModel: ZodiakResponseDataWrapper =
        ZodiakResponseDataWrapper(
            ZodiakState.UNDEFINED, ZodiakResponseData(
                ZodiakConfig.element[0].icon,
                MyApp.currentActivity?.get()?.resources?.getString(ZodiakConfig.element[0].title)
                    ?: "",
                MyApp.currentActivity?.get()?.resources?.getString(ZodiakConfig.element[0].interval)
                    ?: "",
                ""
            )
        )

    /**
     * Passes the per-vertex dim factor through to the fragment stage along with the texture
     * coordinate; vertices are multiplied by the single PTL matrix.
     */
    override var vertexShader: String =
        "uniform mat4 PTL;\n" +
                "attribute vec4 coord;\n" +
                "attribute vec2 texcoord;\n" +
                //добавим переменную для управления переменной анимации
                "attribute float dim;\n" +
                "varying vec2 vtexcoord;\n" +
                "varying float vdim;\n" +
                "\n" +
                "void main(void)\n" +
                "{\n" +
                "    vtexcoord = texcoord;\n" +
                "    vdim = dim;\n" +
                "    gl_Position = PTL*coord;\n" +
                "}\n" +
                "\n"

    /**
     * The alpha term keeps a pixel only where its u coordinate is not above fade: sign(fade - u)
     * is -1, 0 or 1, adding 1 and taking sign again gives 0, 1 or 1. The colour is multiplied by
     * vdim (0.5 for hovered quads) and then brightened by 1.5 - 1.5 * fade. Example: at fade 0.5
     * the left half (u up to 0.5) is visible with 0.75 added to each channel; at fade 1 everything
     * is visible with no added brightness.
     */
    override var fragmentShader: String =
        "#ifdef GL_ES\n" +
                "precision highp float;\n" +
                "#endif\n" +
                "varying vec2 vtexcoord;\n" +
                //добавим переменную для управления переменной анимации
                "varying float vdim;\n" +

                "uniform sampler2D texture;\n" +
                "uniform float fade;\n" +
                "\n" +
                "void main(void)\n" +
                "{\n" +
                "     vec4 c = texture2D(texture, vtexcoord);\n" +
                "     c.a = c.a * sign(sign(fade - vtexcoord.x) + 1.0);\n" +
                //добавим переменную для управления переменной анимации
                "     c.rgb *= vdim;\n" +
                "     c.rgb += (1.5 - fade * 1.5);\n" +
                "     gl_FragColor = c;\n" +
                "}\n" +
                "\n"


    /**
     * Each button quad is two triangles, six vertices, matching the 36 floats per button that
     * setupVertices writes.
     */
    override fun performRendering() {
        if (buttons.size > 0) {
            glDrawArrays(GL_TRIANGLES, 0, buttons.size * 6)
        } else {
            super.performRendering()
        }
    }

    //открытый  метод для рендеринга контента
    open fun renderDinamicContent() {
        // VideoHelpTimeCollector.collectFrame is called once for each frame in which content is
        // drawn.
        if (contentButtonsIsReady) {
            VideoHelpTimeCollector.collectFrame()
            glDrawArrays(GL_TRIANGLES, 0, contentButtons.size * 6)
        }
    }

    /**
     * Runs on the render call. It fills the center panel views with contentViewModel, measures and
     * lays out the cached layout, draws only the panel into contentBmp and builds a content
     * collider from the panel's layout. Any missing view, data or activity returns early and
     * leaves needUpdateContent set, so the next frame tries again.
     */
    open fun updateContentBmpIfNeed() {
        if (!needUpdateContent || cachedView == null) {
            return
        }

        val data = contentViewModel.data ?: return
        val activity: Activity = MyApp.currentActivity?.get() ?: return
        val view = cachedView ?: return

        val root = view.findViewById<ViewGroup>(R.id.markerViewport) ?: return
        val centerContent = view.findViewById<ViewGroup?>(R.id.centerContent) ?: return

        val iconView = centerContent.findViewById<ImageView>(com.lanreno.app.CameraGarreTix2.R.id.icon) ?: return

        val titleView = centerContent.findViewById<TextView>(R.id.titleZodiak)
            ?: return
        val intervalTextView = centerContent.findViewById<TextView>(R.id.interval)
            ?: return
        val circleTextView = centerContent.findViewById<CircleTextView>(R.id.forcast)
            ?: return

        val title = data.title
        val interval = data.interval
        val forecast = data.text
        val icon = data.icon

        // The icon resource must be a BitmapDrawable, otherwise this cast throws
        // ClassCastException.
        val iconBitmapDrawable = activity.resources.getDrawable(icon) as BitmapDrawable
        centerContent.visibility = View.VISIBLE
        iconView.setImageBitmap(iconBitmapDrawable.bitmap)
        titleView.text = title
        intervalTextView.text = interval
        circleTextView.text = forecast

        // Cleared before drawing, so a new observer result that arrives from here on sets it again
        // and triggers another rebuild.
        needUpdateContent = false
        // Measuring the whole layout also measures centerContent, whose measured size is needed
        // for the bitmap below.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        // A new bitmap is made only after updateContentTextureDataIfNeed has recycled and cleared
        // the previous one; if an update arrives before that upload, the existing bitmap keeps its
        // size and is drawn over.
        if (contentBmp == null) {
            contentBmp = Bitmap.createBitmap(
                centerContent.measuredWidth,
                centerContent.measuredHeight,
                Bitmap.Config.ARGB_8888
            )
        }

        // Layout must follow measure so that centerContent has its left, top and size set before
        // it is drawn and before its UV and position rectangles are read.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        val canvas = Canvas(contentBmp!!)

        val m0 = Matrix()
        m0.reset()
        m0.setTranslate(
            centerContent.left.toFloat(),
            centerContent.top.toFloat()
        )

        val m1 = Matrix()
        m1.reset()
        m1.setScale(
            centerContent.measuredWidth.toFloat() / view.measuredWidth,
            centerContent.measuredHeight.toFloat() / view.measuredHeight
        )

        m0.postConcat(m1)

        centerContent.draw(canvas)

        // The content collider shares a copy of the current bitmap. The copy is taken when the
        // collider is created, since contentBmp is recycled after the texture upload.
        val clr = getViewUV(centerContent, view)
        // Tapping the content quad shares a copy of the panel image through the share helper.
        val collider =  GLTouchableQuad(getViewLayout(centerContent, root))
        val shareBmp = contentBmp?.copy(Bitmap.Config.ARGB_8888, false)

        collider.clickAction = {
            shareBmp?.let {
                it.share(activity, "ttt")
            }
        }


        // One content quad replaces any previous one, and its texture is marked for upload on this
        // same render call.
        contentButtons = arrayListOf(Button("content", clr, collider))
        needUpdateContentTexture = true
        contentButtonsIsReady = true
    }

    //Когда обновляем  контент для отрисовки всегда требуется новая текстура
    open fun updateContentTextureDataIfNeed() {
        glActiveTexture(GL_TEXTURE0)
        glBindTexture(GL_TEXTURE_2D, gpuConentTextureId)
        if (needUpdateContentTexture) {
            val contentBmpRef = this.contentBmp ?: return

            try {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, contentBmpRef, GLES20.GL_UNSIGNED_BYTE, 0)
            } catch (ex: Exception) {
                Log.e(MarkerAlbumPage.TAG, "ZodiakRenderer.updateContentTextureDataIfNeed GLUtils.texImage2D fail $ex")
            }

            contentBmpRef.recycle()
            this.contentBmp = null
            needUpdateContentTexture = false
        }
    }

    //заполняет вершинный буфер квадами динамического контента, наведённые кнопки затемняются
    open fun setupVertexForDinamicContent(markerSize: Vec2F) {

        if (!contentButtonsIsReady) {
            return
        }

        val vw = markerSize.data[0]
        val vh = markerSize.data[1]

        var vertexData: FloatArray
        if (contentButtons.size > 0) {
            vertexData = FloatArray(0 + 36 * contentButtons.size)
            val hw = vw / 2
            val hh = vh / 2
            val nhw = -vw / 2
            val nhh = -vh / 2
            var i = 0
            for (button in contentButtons) {
                // Content quads darken only while hovered, unlike button quads, which also darken
                // while selected.
                val isSelected = button.collider.isOver > 0 && button.collider.isRaycastVisible
                val alpha = if (isSelected) {
                    0.5f
                } else {
                    1.0f
                }
                // Position follows x = vw/2 - u * vw and y = vh/2 - v * vh, so u = 0 lies at
                // +vw/2. Example: vw = 2 and left = 0.25 give x = 1 - 0.5 = 0.5.
                val v0 = floatArrayOf(
                    hw - button.rectRender.left * vw, hh - button.rectRender.top * vh, 0f,
                    0f, 0f, alpha
                )
                val v1 = floatArrayOf(
                    hw - button.rectRender.left * vw,
                    nhh + (1 - button.rectRender.bottom) * vh, 0f, 0f, 1f, alpha
                )
                val v2 = floatArrayOf(
                    nhw + (1 - button.rectRender.right) * vw,
                    nhh + (1 - button.rectRender.bottom) * vh, 0f, 1f, 1f, alpha
                )
                val v3 = floatArrayOf(
                    nhw + (1 - button.rectRender.right) * vw, hh - button.rectRender.top * vh, 0f,
                    1f, 0f, alpha
                )
                vertexData[i++] = (v0[0])
                vertexData[i++] = (v0[1])
                vertexData[i++] = (v0[2])
                vertexData[i++] = (v0[3])
                vertexData[i++] = (v0[4])
                vertexData[i++] = (v0[5])
                vertexData[i++] = (v1[0])
                vertexData[i++] = (v1[1])
                vertexData[i++] = (v1[2])
                vertexData[i++] = (v1[3])
                vertexData[i++] = (v1[4])
                vertexData[i++] = (v1[5])
                vertexData[i++] = (v2[0])
                vertexData[i++] = (v2[1])
                vertexData[i++] = (v2[2])
                vertexData[i++] = (v2[3])
                vertexData[i++] = (v2[4])
                vertexData[i++] = (v2[5])
                vertexData[i++] = (v0[0])
                vertexData[i++] = (v0[1])
                vertexData[i++] = (v0[2])
                vertexData[i++] = (v0[3])
                vertexData[i++] = (v0[4])
                vertexData[i++] = (v0[5])
                vertexData[i++] = (v2[0])
                vertexData[i++] = (v2[1])
                vertexData[i++] = (v2[2])
                vertexData[i++] = (v2[3])
                vertexData[i++] = (v2[4])
                vertexData[i++] = (v2[5])
                vertexData[i++] = (v3[0])
                vertexData[i++] = (v3[1])
                vertexData[i++] = (v3[2])
                vertexData[i++] = (v3[3])
                vertexData[i++] = (v3[4])
                vertexData[i++] = (v3[5])
            }
        } else {
            // With no content buttons, a single quad covers the whole marker with full UVs and dim
            // 1.
            vertexData = FloatArray(36)
            val hw = vw / 2
            val hh = vh / 2
            val nhw = -vw / 2
            val nhh = -vh / 2
            vertexData[0] = hw
            vertexData[1] = hh
            vertexData[2] = 0.toFloat()
            vertexData[3] = 0.toFloat()
            vertexData[4] = 0.toFloat()
            vertexData[5] = 1.toFloat()
            vertexData[6] = hw
            vertexData[7] = nhh
            vertexData[8] = 0.toFloat()
            vertexData[9] = 0.toFloat()
            vertexData[10] = 1.toFloat()
            vertexData[11] = 1.toFloat()
            vertexData[12] = nhw
            vertexData[13] = nhh
            vertexData[14] = 0.toFloat()
            vertexData[15] = 1.toFloat()
            vertexData[16] = 1.toFloat()
            vertexData[17] = 1.toFloat()
            vertexData[18] = hw
            vertexData[19] = hh
            vertexData[20] = 0.toFloat()
            vertexData[21] = 0.toFloat()
            vertexData[22] = 0.toFloat()
            vertexData[23] = 1.toFloat()
            vertexData[24] = nhw
            vertexData[25] = nhh
            vertexData[26] = 0.toFloat()
            vertexData[27] = 1.toFloat()
            vertexData[28] = 1.toFloat()
            vertexData[29] = 1.toFloat()
            vertexData[30] = nhw
            vertexData[31] = hh
            vertexData[32] = 0.toFloat()
            vertexData[33] = 1.toFloat()
            vertexData[34] = 0.toFloat()
            vertexData[35] = 1.toFloat()
        }
        val vertices = FloatBuffer.wrap(vertexData)
        glBindBuffer(GL_ARRAY_BUFFER, gpuVerticesBufferId)
        // Size in bytes is the float count times 4; GL_STREAM_DRAW matches the buffer being
        // rewritten every frame.
        glBufferData(
            GL_ARRAY_BUFFER,
            vertices.limit() * 4,
            vertices,
            android.opengl.GLES20.GL_STREAM_DRAW
        )
    }


    /**
     * Stores the marker viewport's rectangle within the full layout as the renderer's layout.
     */
    override fun updateLayoutByView(view: ViewGroup) {
        val markerViewport: ViewGroup =
            view.findViewById<View>(R.id.markerViewport) as ViewGroup
        this.layout = getViewLayout(view, markerViewport)
    }

    override fun getLayout(): Int {
        return R.layout.layout_zodiak
    }

    override fun getLayoutAtlas(): Int {
        return R.layout.layout_zodiak
    }

    //фейковый метод)
    override fun configureViewAtlas(view: View) {
    }

    /**
     * Hides the center panel so it is not baked into the main bitmap; updateContentBmpIfNeed makes
     * it visible and draws it separately. Sets the viewport width from the marker height dimension
     * and shows the site button only when a site URL exists.
     */
    override fun configureView(view: View) {

        val markerViewport = view.findViewById<View>(R.id.markerViewport)

        val contentViewGroup = view.findViewById<View>(R.id.centerContent)
        contentViewGroup.visibility = View.INVISIBLE

        val layoutParams = markerViewport.layoutParams
        layoutParams.width = getMarkerViewportWidthInPixelsForHeight(com.lanreno.app.R.dimen.zodiak_marker_height)
        markerViewport.layoutParams = layoutParams

        val siteButton = view.findViewById<View>(R.id.siteButton) as ViewGroup?
        val siteURL = data.meta.data?.site
        siteButton?.visibility = if (siteURL.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Adds the button colliders only when touchables holds fewer entries than buttons. dispose
     * clears both lists, so after a rebuild the colliders are added again.
     */
    override fun initCollidersIfNeed() {
        if (touchables.size < buttons.size && buttons.size > 0) {
            for (button in buttons) {
                touchables.add(button.collider)
            }
        }
    }

    /**
     * Builds the button list in drawing order: the whole layout first (not hit-testable), then the
     * optional site button, then the 12 zodiac cells. Because depth testing is off, later quads
     * are drawn over earlier ones. All 12 zodiac views must exist as ViewGroups, otherwise the
     * casts throw.
     */
    fun initButtons(view: ViewGroup) {
        Log.w(TAG, "initButtons $this")
        val btnArray = arrayOfNulls<View>(12)
        val root = view.findViewById<View>(R.id.markerViewport) as ViewGroup
        btnArray[0] = view.findViewById<View>(R.id.zod1_capricorn) as ViewGroup
        btnArray[1] = view.findViewById<View>(R.id.zod2_aquarius) as ViewGroup
        btnArray[2] = view.findViewById<View>(R.id.zod3_pisces) as ViewGroup
        btnArray[3] = view.findViewById<View>(R.id.zod4_aries) as ViewGroup
        btnArray[4] = view.findViewById<View>(R.id.zod5_taurus) as ViewGroup
        btnArray[5] = view.findViewById<View>(R.id.zod6_gemini) as ViewGroup
        btnArray[6] = view.findViewById<View>(R.id.zod7_cancer) as ViewGroup
        btnArray[7] = view.findViewById<View>(R.id.zod8_leo) as ViewGroup
        btnArray[8] = view.findViewById<View>(R.id.zod9_virgo) as ViewGroup
        btnArray[9] = view.findViewById<View>(R.id.zod10_libra) as ViewGroup
        btnArray[10] = view.findViewById<View>(R.id.zod11_scorpio) as ViewGroup
        btnArray[11] = view.findViewById<View>(R.id.zod12_sagittarius) as ViewGroup


        val list = ArrayList<Button>()

        // The root quad covers the full layout texture; it gives the background and is never
        // hit-tested.
        val uvQuad = getViewUV(view, view)
        val posQuad = getViewLayout(view, root)
        val collider = GLTouchableQuad(posQuad)
        collider.isRaycastVisible = false
        list.add(Button("root", uvQuad, collider))
        //#############################################################

        val siteButton = view.findViewById<View>(R.id.siteButton) as ViewGroup?
        val context = IGarreTixController.sharedInstance?.ct ?: return
        val siteURL = data.meta.data?.site
        if (!siteURL.isNullOrEmpty()) {
            // Guarded by the same site check configureView uses to show the button, so siteButton
            // is expected to exist here.
            val uvQuadSite = getViewUV(siteButton!!, view)
            val posQuadSite = getViewLayout(siteButton, root)
            val colliderSite = GLTouchableQuad(posQuadSite)
            colliderSite.clickAction = {
                data.meta.data?.site?.let { it1 ->
                    httpFix(it1)?.let { httpsUrl ->
                        openLink(httpsUrl, context)
                    }
                }
            }
            colliderSite.isRaycastVisible = if (siteButton.visibility == View.GONE) false else true
            colliderSite.startTouchListening()
            list.add(Button("site_button", uvQuadSite, colliderSite))
        }
        //#############################################################

        val toggleGroup = TouchableToggleGroup()
        for (i in btnArray.indices) {
            val zodiac = btnArray[i]
            val name = zodiac!!.tag.toString() + ""
            val uvQuad = getViewUV(zodiac, view)
            val posQuad = getViewLayout(zodiac, root)
            val collider = GLTouchableQuad(posQuad)
            collider.toggleGroup = toggleGroup
            // Zodiac cells act on select through the toggle group; their click action is empty.
            collider.clickAction = {

            }
            // Captured per iteration so each cell's select action requests its own index.
            val position = i
            collider.selectAction = {
                Log.w(TAG, "${zodiac.tag} is Clicked")
                clickZodiakElement(position, true)
            }
            // Hidden cells are excluded from hit-testing.
            collider.isRaycastVisible = if (zodiac.visibility == View.GONE) false else true
            collider.startTouchListening()
            list.add(Button(name, uvQuad, collider))
        }



        val colliders = ArrayList<GLTouchableQuad>(list.size)
        for (b in list) {
            colliders.add(b.collider)
        }
        // Every collider, including the root and site ones, goes into the toggle group's list, not
        // only the zodiac cells.
        toggleGroup.other = ArrayList(colliders)
        buttons = list
    }

    /**
     * Renders the whole layout into the given bitmap, or into a new ARGB_8888 one sized to the
     * measured layout. configureView must run before measure because it changes the viewport width
     * and panel visibility. Buttons are built after layout so view positions are set. The fade-in
     * effect restarts on every call.
     */
    override fun bitmapFromView(view: View, bm: Bitmap?): Bitmap {
        cachedView = view as? ViewGroup
        configureView(view)

        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        var bitmap = bm
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(
                view.measuredWidth,
                view.measuredHeight,
                Bitmap.Config.ARGB_8888
            )
        }
        val c = Canvas(bitmap)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.draw(c)

        updateLayoutByView(view as ViewGroup)

        initButtons(view)

        //добавляем эффект отображения рендерера
        showEffect()
        return bitmap
    }

    /**
     * Colliders listen for touches only while the marker is tracked; lostBehaviour stops them
     * again.
     */
    override fun foundBehaviour() {
        super.foundBehaviour()
        Log.w(TAG, "foundBehaviour buttons.count: ${buttons.size}")
        for (button in buttons) {
            button.collider.startTouchListening()
        }
    }

    override fun lostBehaviour() {
        super.lostBehaviour()
        Log.w(TAG, "lostBehaviour buttons.count: ${buttons.size}")
        for (button in buttons) {
            button.collider.stopTouchListening()
        }
    }

    /**
     * Stops every collider, empties the button and touchable lists, detaches observers (only when
     * the current activity is a LifecycleOwner), recycles any pending content bitmap and releases
     * the media player.
     */
    override fun dispose() {
        super.dispose()
        for (button in buttons) {
            button.collider.stopTouchListening()
        }
        buttons = ArrayList()
        touchables.clear()
        if (previewLiveResult != null) {
            val owner = MyApp.currentActivity?.get() as? LifecycleOwner
            if (owner != null) {
                previewLiveResult?.removeObservers(owner)
            }
            previewLiveResult = null
        }
        cachedView = null
        contentBmp?.recycle()
        contentBmp = null
        mp?.stop()
        mp?.reset()
        mp?.release()
        mp = null
        Log.w(TAG, "dispose $this")
    }

    /**
     * Creates the player on first use and reuses it. A tap during playback pauses and rewinds, so
     * the sound restarts from the beginning instead of being skipped.
     */
    open fun playSound() {

        val context = IGarreTixController.sharedInstance?.ct ?: return
        val mp = this.mp ?: MediaPlayer.create(context, R.raw.zodiak_tap).also { this.mp = it }
        if (mp.isPlaying) {
            mp.pause()
            mp.seekTo(0)
        }
        mp.start()
    }

    open var mp: MediaPlayer? = null
    /**
     * Saves the index under "zodiak_last_index" so onTextureBitmapReady can restore it, then
     * requests that index's data on a background thread. blockClick stays true while saveVar,
     * receiveDataForIndex and the synchronous part of waitForData run.
     */
    fun clickZodiakElement(i: Int, withSound: Boolean = false) {
        Log.w(
            TAG,
            "clickZodiakElement(i: $i, withSound: $withSound) this: $this"
        )
        if (blockClick) {
            return
        }
        if (withSound) {
            playSound()
        }
        blockClick = true
        thread {
            saveVar(i, "zodiak_last_index")
            waitForData(ZodiakAPI.receiveDataForIndex(i))
            blockClick = false
        }
    }

    /**
     * Resets the value at once so the next frames draw with no wipe progress; the animator is
     * started on the main looper, where ObjectAnimator needs to run, and takes it to 1 over 700
     * ms.
     */
    fun showEffect() {
        effectValue = 0.0f
        Handler(Looper.getMainLooper()).post {
            val objectAnimator = ObjectAnimator.ofFloat(this, "effectValue", 1.0f)
            objectAnimator.setDuration(700).start()
        }
    }

    /**
     * Needs the controller context to be a ComponentActivity, otherwise nothing is observed. Both
     * the removal of the old observers and the new observe call are posted to the main looper,
     * which LiveData.observe requires, and run in that order. previewLiveResult is replaced right
     * away, before the posted observe call runs.
     */
    fun waitForData(liveResult: MutableLiveData<ZodiakResponseDataWrapper>) {
        val activity = (IGarreTixController.sharedInstance?.ct ?: return) as? ComponentActivity ?: return

        previewLiveResult?.let {
            Handler(Looper.getMainLooper()).post {
                it.removeObservers(activity)
            }
        }
        // Runs on the main thread; it only stores the data and sets the flag, and the actual
        // redraw happens on the next render call.
        val observer =  Observer<ZodiakResponseDataWrapper> {
            contentViewModel = it
            needUpdateContent = true
        }
        Handler(Looper.getMainLooper()).post {
            liveResult.observe(activity, observer)
        }
        previewLiveResult = liveResult
    }

    //дополнительно получаем атрибут коэффициента затемнения
    override fun setupAttributeLocations(gpuProgramId: Int) {
        super.setupAttributeLocations(gpuProgramId)
        // The location is needed by setupVertexAttributes to feed the per-vertex dim value.
        gpuVertexDimVar = glGetAttribLocation(gpuProgramId, "dim")
    }

    /**
     * After the base pass, the content panel is rebuilt if new data arrived, then uploaded,
     * written into the vertex buffer and drawn, in that order.
     */
    override fun render(
        projectionMatrix: Matrix44F?, cameraView: Matrix44F?, size: Vec2F, frame: Int
    ) {
        super.render(projectionMatrix, cameraView, size, frame)

        //готовим битмап контента, если пришли новые данные
        updateContentBmpIfNeed()
        if (contentButtonsIsReady) {
            updateContentTextureDataIfNeed()
            setupVertexForDinamicContent(size)
            renderDinamicContent()
        }
    }

    /**
     * Creates the second texture used for the content panel. Linear filtering without mipmaps and
     * CLAMP_TO_EDGE wrapping are what OpenGL ES 2.0 allows for textures whose size is not a power
     * of two, and the panel bitmap can have any size.
     */
    override fun setupTexture(gpuProgramId: Int) {
        super.setupTexture(gpuProgramId)
        //создаём текстуру под динамический контент
        gpuConentTextureId = generateOneTexture()
        "after initGl generateOneTexture() gpuConentTextureId ".glPrintError(TAG)
        glBindTexture(GL_TEXTURE_2D, gpuConentTextureId)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
    }

    /**
     * Each vertex holds 6 floats (24 bytes): position xyz at offset 0, UV at offset 12, dim at
     * offset 20. setupVertices and setupVertexForDinamicContent write exactly this order.
     */
    override fun setupVertexAttributes() {
        glUseProgram(gpuProgramId)
        glBindBuffer(GL_ARRAY_BUFFER, gpuVerticesBufferId)

        glEnableVertexAttribArray(gpuVertexPosVar)
        glEnableVertexAttribArray(gpuVertexUVVar)
        //добавили записи считывояния данных

        glEnableVertexAttribArray(gpuVertexDimVar)

        glVertexAttribPointer(gpuVertexPosVar, 3, GL_FLOAT, false, 4 * 6, 0)
        glVertexAttribPointer(gpuVertexUVVar, 2, GL_FLOAT, false, 4 * 6, 4 * 3)
        //читаем значение

        glVertexAttribPointer(gpuVertexDimVar, 1, GL_FLOAT, false, 4 * 6, 4 * 5)
    }

    /**
     * Fills the shared vertex buffer with one quad per button and rebuilds it on each call, so
     * hover and selection changes show up at once. The UVs are the button's rectangle within the
     * layout texture, and the position uses the same mapping as the content quads.
     */
    override fun setupVertices(markerSize: Vec2F) {
        val vw = markerSize.data[0]
        val vh = markerSize.data[1]

        var vertexData: FloatArray
        if (buttons.size > 0) {
            vertexData = FloatArray(0 + 36 * buttons.size)
            val hw = vw / 2
            val hh = vh / 2
            val nhw = -vw / 2
            val nhh = -vh / 2
            var i = 0
            for (button in buttons) {
                // Selected or hovered visible buttons get dim 0.5, which halves their colour in
                // the shader.
                val isSelected = (button.collider.isOver > 0 || button.collider.isSelected) && button.collider.isRaycastVisible
                val alpha = if (isSelected) {
                    0.5f
                } else {
                    1.0f
                }
                val v0 = floatArrayOf(
                    hw - button.rectRender.left * vw, hh - button.rectRender.top * vh, 0f,
                    button.rectRender.left, button.rectRender.top, alpha
                )
                val v1 = floatArrayOf(
                    hw - button.rectRender.left * vw,
                    nhh + (1 - button.rectRender.bottom) * vh,
                    0f,
                    button.rectRender.left,
                    button.rectRender.bottom,
                    alpha
                )
                val v2 = floatArrayOf(
                    nhw + (1 - button.rectRender.right) * vw,
                    nhh + (1 - button.rectRender.bottom) * vh,
                    0f,
                    button.rectRender.right,
                    button.rectRender.bottom,
                    alpha
                )
                val v3 = floatArrayOf(
                    nhw + (1 - button.rectRender.right) * vw, hh - button.rectRender.top * vh, 0f,
                    button.rectRender.right, button.rectRender.top, alpha
                )
                vertexData[i++] = (v0[0])
                vertexData[i++] = (v0[1])
                vertexData[i++] = (v0[2])
                vertexData[i++] = (v0[3])
                vertexData[i++] = (v0[4])
                vertexData[i++] = (v0[5])
                vertexData[i++] = (v1[0])
                vertexData[i++] = (v1[1])
                vertexData[i++] = (v1[2])
                vertexData[i++] = (v1[3])
                vertexData[i++] = (v1[4])
                vertexData[i++] = (v1[5])
                vertexData[i++] = (v2[0])
                vertexData[i++] = (v2[1])
                vertexData[i++] = (v2[2])
                vertexData[i++] = (v2[3])
                vertexData[i++] = (v2[4])
                vertexData[i++] = (v2[5])
                vertexData[i++] = (v0[0])
                vertexData[i++] = (v0[1])
                vertexData[i++] = (v0[2])
                vertexData[i++] = (v0[3])
                vertexData[i++] = (v0[4])
                vertexData[i++] = (v0[5])
                vertexData[i++] = (v2[0])
                vertexData[i++] = (v2[1])
                vertexData[i++] = (v2[2])
                vertexData[i++] = (v2[3])
                vertexData[i++] = (v2[4])
                vertexData[i++] = (v2[5])
                vertexData[i++] = (v3[0])
                vertexData[i++] = (v3[1])
                vertexData[i++] = (v3[2])
                vertexData[i++] = (v3[3])
                vertexData[i++] = (v3[4])
                vertexData[i++] = (v3[5])
            }
        } else {
            vertexData = FloatArray(36)
            val hw = vw / 2
            val hh = vh / 2
            val nhw = -vw / 2
            val nhh = -vh / 2
            vertexData[0] = hw
            vertexData[1] = hh
            vertexData[2] = 0.toFloat()
            vertexData[3] = 0.toFloat()
            vertexData[4] = 0.toFloat()
            vertexData[5] = 1.toFloat()
            vertexData[6] = hw
            vertexData[7] = nhh
            vertexData[8] = 0.toFloat()
            vertexData[9] = 0.toFloat()
            vertexData[10] = 1.toFloat()
            vertexData[11] = 1.toFloat()
            vertexData[12] = nhw
            vertexData[13] = nhh
            vertexData[14] = 0.toFloat()
            vertexData[15] = 1.toFloat()
            vertexData[16] = 1.toFloat()
            vertexData[17] = 1.toFloat()
            vertexData[18] = hw
            vertexData[19] = hh
            vertexData[20] = 0.toFloat()
            vertexData[21] = 0.toFloat()
            vertexData[22] = 0.toFloat()
            vertexData[23] = 1.toFloat()
            vertexData[24] = nhw
            vertexData[25] = nhh
            vertexData[26] = 0.toFloat()
            vertexData[27] = 1.toFloat()
            vertexData[28] = 1.toFloat()
            vertexData[29] = 1.toFloat()
            vertexData[30] = nhw
            vertexData[31] = hh
            vertexData[32] = 0.toFloat()
            vertexData[33] = 1.toFloat()
            vertexData[34] = 0.toFloat()
            vertexData[35] = 1.toFloat()
        }
        val vertices = FloatBuffer.wrap(vertexData)
        glBindBuffer(GL_ARRAY_BUFFER, gpuVerticesBufferId)
        glBufferData(
            GL_ARRAY_BUFFER,
            vertices.limit() * 4,
            vertices,
            android.opengl.GLES20.GL_STREAM_DRAW
        )
    }

    /**
     * Updates every touchable against the current matrices, which must not be null, and always
     * reports a raycast result. Each touchable must be a GLARTouchable, otherwise the cast throws.
     */
    override fun raycastColliders(
        projectionMatrix: Matrix44F?,
        cameraview: Matrix44F?,
        size: Vec2F?
    ) {
        for (c in touchables) {
            (c as GLARTouchable).updateCollider(
                projectionMatrix!!,
                cameraview!!,
                size!!
            )
        }
        raycastResult = true
    }

    /**
     * Restores the last chosen sign, or index 0 if none was saved, without playing the tap sound.
     */
    override fun onTextureBitmapReady() {
        clickZodiakElement(loadVar(0, "zodiak_last_index"), false)
    }

    /**
     * Depth testing is off, so quads overlap purely in the order they are drawn.
     */
    override fun setupDepthTesting() {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
    }

    /**
     * Blending is turned on here only while the combined fade is below 1, which is when the
     * shader's wipe produces transparent pixels; at full fade the base class settings are left as
     * they are.
     */
    override fun setupBlending() {
        super.setupBlending()
        if (effectValue * fade < 1.0f) {
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        }
    }

    /**
     * Sends the combined fade value and PTL matrix, and binds the layout texture for the button
     * pass; the content pass rebinds its own texture later.
     */
    override fun setupConstants() {
        glUniform1f(gpuFadeVar, effectValue * fade)
        glUniformMatrix4fv(gpuPTLVar, 1, false, PTL.data, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, gpuTextureId)
    }
}
