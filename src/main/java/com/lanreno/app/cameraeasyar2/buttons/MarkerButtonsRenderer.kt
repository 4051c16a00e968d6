/*
 * Builds and draws a set of tappable buttons on a tracked marker, as a renderer that uses
 * per-button sub-renderers instead of video playback. A layout must be handed in through
 * setupLayoutData before init runs. init then uploads shared shadow and background textures plus
 * each button's image and text textures, converts the button rectangles into centre-based vertex
 * space, and wraps them in one MarkerButtonRenderer per button. Buttons whose link is a URL also
 * get a GLTouchableQuad that opens the link when clicked. Each render passes an adjusted copy of
 * the view matrix and the fade value to every sub-renderer; the fade flag switches touch listening
 * on and off, and dispose tears both down.
 */
package com.lanreno.app.cameraeasyar2.buttons

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.util.DisplayMetrics
import android.util.Log

import cn.garretix.Matrix44F
import cn.garretix.Vec2F
import cn.garretix.sdk.VideoRenderer

import com.lanreno.app.MyApp
import com.lanreno.app.api.ButtonModelBase
import com.lanreno.app.api.IndexModel
import com.lanreno.app.cameraeasyar2.R
import com.lanreno.app.cameraeasyar2.ddd.ABC_3D
import com.lanreno.app.cameraeasyar2.ddd.GLTouchableQuad
import com.lanreno.app.getIDDirectoryURL
import com.lanreno.app.getIntPartOfQR
import com.lanreno.app.isUrl
import com.lanreno.app.md5
import com.lanreno.app.openLink
import com.lanreno.app.share

import java.io.File

import kotlin.math.absoluteValue
import kotlin.math.min
import kotlin.random.Random

class MarkerButtonsRenderer(data: IndexModel, arMapIndex: Int, useGarreTixPlayer: Boolean) : VideoRenderer(data, arMapIndex, useGarreTixPlayer) {
    companion object {
        val TAAG: String = "CameraAR-mbr"
        var oneShot: Boolean = true
    }
    /**
     * One entry per laid-out button, filled by init and emptied by dispose; render,
     * startTouchListening and stopTouchListening all walk it.
     */
    var subRenderers = arrayListOf<MarkerButtonRenderer>()
    /**
     * If this is null when init runs, init returns without creating any buttons.
     */
    var buttonsLayout: LayoutBuilderOutputData? = null
    /**
     * When null, init falls back to the layout builder's configured typeface and stores it here,
     * so later inits reuse it.
     */
    var buttonsTextFont: Typeface? = null
    private var needReinitializeColliders = false

    /**
     * Yields 0 when the file cannot be decoded, and callers treat 0 as no texture; the bitmap is
     * recycled once it is uploaded.
     */
    private fun getFileBasedTexture(file: File): Int {
        val bitmap = BitmapFactory.decodeFile(file.canonicalPath) ?: return 0
        val g2t = Bitmap2GLTexture(bitmap).RecicleAfterUpload(true)
        return g2t.upload()
    }


    /**
     * Text is wrapped at maxWidth pixels into a bitmap of at most 512x512 with power-of-two sides.
     * uvRect is reset to the full 0..1 range and passed as both input and output UV rect, so
     * Text2Bitmap can adjust it in place, and textSize receives the drawn text size. Returns 0 for
     * empty text or when drawing fails.
     */
    private fun getTextTexture(
        text: String, fontSize: Float, textAlign: Int, textSize: Point, uvRect: RectF,
        displayMetrics: DisplayMetrics, typeface: Typeface, maxWidth: Int
    ): Int {
        if (text.length == 0) return 0
        uvRect.left = 0.0f
        uvRect.right = 1.0f
        uvRect.top = 0.0f
        uvRect.bottom = 1.0f
        val textBm = Text2Bitmap(text)
            .MaxTextWidthPx(maxWidth)
            .MaxBitmapSize(Point(512, 512))
            .ToGEPowerOf2(true)
            .FontSize(fontSize)
            .TextAlign(textAlign)
            .TypeFace(typeface)
            .OutputTextSize(textSize)
            .InputUVRect(uvRect)
            .OutputUVRect(uvRect)
            .draw(displayMetrics) ?: return 0
        val g2t = Bitmap2GLTexture(textBm).RecicleAfterUpload(true)
        return g2t.upload()
    }

    private var _fadeFlag: Boolean? = null
    /**
     * Reports false until a value is set, while the backing field stays null, so the first
     * setFadeFlag(false) still counts as a change.
     */
    override fun getFadeFlag(): Boolean? {
        return _fadeFlag ?: false
    }
    /**
     * Null is ignored and repeated values do nothing, so touch listening is only started or
     * stopped on a real change.
     */
    override fun setFadeFlag(value: Boolean?) {
        if (value == null) return
        if (value != _fadeFlag) {
            _fadeFlag = value
            if (value) {
                Log.w(TAAG, "MarkerButtonsRenderer setFadeFlag(true) -> startTouchListening()")
                startTouchListening()
            } else {
                stopTouchListening()
            }
        }
    }

    /**
     * Losing the marker forces the fade flag off, which stops touch listening on the buttons.
     */
    override fun lostBehaviour() {
        super.lostBehaviour()
        fadeFlag = false
    }

    /**
     * After this, subRenderers is empty, so render draws nothing until init runs again.
     */
    override fun dispose() {
        super.dispose()
        for (r in subRenderers) {
            r.destroy()
        }
        subRenderers.clear()

        for (c in this.touchables) {
            val t = c as? GLTouchableQuad ?: continue
            t.stopTouchListening()
        }
        touchables.clear()
    }

    override fun render(
        projectionMatrix: Matrix44F?,
        viewMatrix: Matrix44F?,
        viewport: Vec2F?,
        residentCount: Int
    ) {
        // Without a view matrix the whole frame is skipped, frame counters included.
        val cameraview = viewMatrix ?: return
        frame_count++
        renderCallsAfterIn++
        renderCallsAfterOut++

        val normalViewMatrix = Matrix44F()
        normalViewMatrix.data = FloatArray(16)
        // The camera view is copied into a fresh matrix, so the rotation below leaves the caller's
        // matrix unchanged.
        ABC_3D.I.m44_copy(cameraview.data, normalViewMatrix.data)
        // The copy is rotated with axis (0, 1, 0) and angle π, then every button is drawn with it
        // and the current fade.
        ABC_3D.I.m44_rotate(normalViewMatrix.data, 0.0f, 1.0f, 0.0f, Math.PI.toFloat())
        for (r in subRenderers) {
            r.render(projectionMatrix, normalViewMatrix, fade)
        }
    }


    /**
     * Turning inScaled off keeps the drawable's pixel size independent of screen density. Returns
     * 0 if decoding fails; init uploads this once and shares it among all non-image buttons.
     */
    fun getSharedBackgroundTexture(context: Context): Int {
        val options = BitmapFactory.Options()
        options.inScaled = false
        val bm = BitmapFactory.decodeResource(context.resources, R.drawable.circle_white, options) ?: return 0
        val g2t = Bitmap2GLTexture(bm).RecicleAfterUpload(true)
        return g2t.upload()
    }

    fun getSharedShadowTexture(context: Context): Int {
        val options = BitmapFactory.Options()
        options.inScaled = false
        val bm = BitmapFactory.decodeResource(context.resources, R.drawable.circle_shadow, options) ?: return 0
        val g2t = Bitmap2GLTexture(bm).RecicleAfterUpload(true)
        return g2t.upload()
    }

    /**
     * Maps marker units (top-left origin, y down) to vertex units centred on the marker with y up,
     * dividing both axes by the marker width to keep proportions. For a 200x100 marker, msr is
     * 0.005 and lh is 0.25, so (0, 0, 100, 50) becomes left -0.5, top 0.25, right 0, bottom 0. The
     * whole marker spans x -0.5..0.5 and y 0.25..-0.25.
     */
    fun convertRectFromMarkerSpaceToVertexSpace(rectFS: RectF, markerSize: PointF): RectF {
        val ms = markerSize
        val msr = 1.0f / ms.x                       // NOTE: keep ratio
        val lh = 0.5f * ms.y / ms.x
        val vrc = RectF(                            // NOTE: marker space is upperleft based,
            (rectFS.left * msr) - 0.5f,     // vertex space is center based, also markerspace shared y asix size
            -(rectFS.top * msr) + lh,       // with ratio, so y is converted and ret is also normalized
            (rectFS.right * msr) - 0.5f,
            -(rectFS.bottom * msr) + lh
        )
        return vrc
    }

    /**
     * Left empty so this renderer never creates or releases video resources.
     */
    override fun deinitializeVideoIfNeed() {
    }

    override fun initializeVideoIfNeed() {
    }

    /**
     * The tag is set first. init returns with no buttons if there is no current activity, display
     * metrics, layout, typeface or laid-out item, and initSignals runs only after every button is
     * built.
     */
    override fun init() {
        tag = VideoRenderer.TAG.BUTTONS
        // NOTE: don't super
        needReinitializeColliders = true
        val activity = MyApp.currentActivity?.get() ?: return
        val metrics = activity.resources.displayMetrics ?: return
        val layout = buttonsLayout ?: return

        val typeface = buttonsTextFont ?: MarkerButtonsLayoutBuilder.config.typeFace ?: return
        val fontSizeSP = MarkerButtonsLayoutBuilder.config.fontSizeSP
        buttonsTextFont = typeface

        // Button image file names are resolved against this directory, which is derived from the
        // integer part of the marker id.
        val idDirectoryURL = getIDDirectoryURL(activity, getIntPartOfQR(data.meta.id))
        val buttons = layout.items
        if (buttons.size == 0) return
        val sharedShadowTexture = getSharedShadowTexture(activity)
        val shareBackgroundTexture = getSharedBackgroundTexture(activity)

        // The first item's marker size times its scale is used for every button, both for vertex
        // conversion and for the touch rectangle.
        val markerSize = PointF(
            buttons.first().inputMarkerSize.x * buttons.first().inputScale,
            buttons.first().inputMarkerSize.y * buttons.first().inputScale
        )
        for (item in buttons) {
            var imageTexture = 0
            val backgroundTexture: Int
            val shadowTexture: Int
            val textSize = Point()

            val itemText = item.inputButtonData.name ?: ""
            val itemImage = item.inputButtonData.image ?: ""
            // Text that does not parse as a number counts as 0. So with an image, the name "3"
            // gives an image-only button, while "0", "-1" or "Buy" keep the circle background and
            // a text label.
            val textValue = itemText.toFloatOrNull() ?: 0.0f
            if (itemImage.length > 0) {
                val file = File(idDirectoryURL, itemImage)
                imageTexture = getFileBasedTexture(file)
            }
            // an image with a numeric or empty name is drawn alone as the button background
            val imageOnly = itemImage.length > 0 && (textValue > 0.0f || itemText.length == 0)
            // The image moves into the background slot, and the shadow and image slots are
            // cleared.
            if (imageOnly) {
                backgroundTexture = imageTexture
                shadowTexture = 0
                imageTexture = 0
            } else {
                backgroundTexture = shareBackgroundTexture
                shadowTexture = sharedShadowTexture
            }

            val textUV = RectF(0.0f, 0.0f, 1.0f, 1.0f)
            // Location picks the text alignment passed to Text2Bitmap: left gives 0, right gives
            // 1, anything else gives 2.
            val layout1: Int = when (item.inputButtonData.location) {
                MarkerButtonsLayoutBuilder.LOCATION_LEFT -> 0
                MarkerButtonsLayoutBuilder.LOCATION_RIGHT -> 1
                else -> 2
            }
            val textTexture = if (imageOnly) {
                // no text on an image-only button
                0
            } else {
                getTextTexture(
                    itemText, fontSizeSP,
                    layout1,
                    textSize,
                    textUV,
                    metrics,
                    typeface,
                    layout.maxTextWidthPx
                )
            }

            val shadowRectFC = convertRectFromMarkerSpaceToVertexSpace(item.shadowRectF, markerSize)
            val shadowMargin = RectF(0.1f, -0.1f, -0.1f, 0.1f)
            // The margin is the smaller half-side of the shadow rect, capped at 0.15, with signs
            // (+, -, -, +). A 0.2 x 0.1 shadow gives left 0.05, top -0.05, right -0.05, bottom
            // 0.05. A 0.6 x 0.4 shadow is capped at 0.15.
            val maxShadowMargin = min(shadowRectFC.width().absoluteValue / 2.0f, shadowRectFC.height().absoluteValue / 2.0f)
            shadowMargin.left = min(maxShadowMargin, 0.15f)
            shadowMargin.right = -shadowMargin.left
            shadowMargin.top = -shadowMargin.left
            shadowMargin.bottom = shadowMargin.left
            val shadowUV = RectF(0.0f, 0.0f, 1.0f, 1.0f)
            val shadowMeshSize = RectF(0.5f, 0.5f, 0.5f, 0.5f)

            val buttonRectFC = convertRectFromMarkerSpaceToVertexSpace(item.buttonRectF, markerSize)
            val buttonMargin = RectF(0.1f, -0.1f, -0.1f, 0.1f)
            var maxButtonMargin = min(buttonRectFC.width().absoluteValue / 2.0f, buttonRectFC.height().absoluteValue / 2.0f)
            // Image-only buttons get no margin; others use the smaller half-side capped at 0.05.
            if (imageOnly) {
                maxButtonMargin = 0.0f
            }
            buttonMargin.left = min(maxButtonMargin, 0.05f)
            buttonMargin.right = -buttonMargin.left
            buttonMargin.top = -buttonMargin.left
            buttonMargin.bottom = buttonMargin.left
            val buttonUV = RectF(0.0f, 0.0f, 1.0f, 1.0f)
            val buttonMeshSize = if (imageOnly) {
                // using image
                RectF(0.0f, 0.0f, 1.0f, 1.0f)
            } else {
                // text
                RectF(0.5f, 0.5f, 0.5f, 0.5f)
            }

            val textMargin = RectF(0.0f, 0.0f, 1.0f, 1.0f)

            // The random 100..999 part makes the id differ between inits, even for an unchanged
            // button.
            val id = md5("${data.meta.id.toIntOrNull()}.${item.inputButtonData.location}.${item.inputButtonData.name}"
                + ".(random:${Random.nextInt(100, 1000)})" + ".(vertexRect:${buttonRectFC}, merkerSpaceRect:${item.buttonRectF})")

            val buttonParam: MarkerButtonRendererInputData = MarkerButtonRendererInputData(id,
                item,
                shadowTexture,
                backgroundTexture,
                textTexture,
                imageTexture,
                shadowRectFC,
                shadowMargin,
                shadowUV,
                shadowMeshSize,
                buttonRectFC,
                buttonMargin,
                buttonUV,
                buttonMeshSize,
                textUV,
                textMargin
            )
            val r = MarkerButtonRenderer(buttonParam)
            r.init()
            // Only buttons whose link passes isUrl get a touch quad; the others are drawn but
            // never react to taps.
            if (isTouchable(item.inputButtonData)) {
                // The touch rect is normalized per axis to the marker size, with x counted from
                // the right edge. For a 200x100 marker and a button with left 20, right 60, top
                // 10, bottom 30, this gives x 0.7, y 0.1, w 0.2, h 0.2.
                val gLTouchableQuad = GLTouchableQuad(
                    floatArrayOf(
                        1.0f - (item.buttonRectF.left / markerSize.x) - item.buttonRectF.width() / markerSize.x,
                        (item.buttonRectF.top / markerSize.y) / 1.0f,
                        item.buttonRectF.width() / markerSize.x,
                        item.buttonRectF.height() / markerSize.y,
                        0.0f
                    )
                )
                // The activity is looked up at click time. The action returns null when there is
                // no activity or no link, and otherwise whatever openLink returns.
                gLTouchableQuad.clickAction = setClickAction@{
                    val curractivity = MyApp.currentActivity?.get() ?: return@setClickAction null
                    val touchData = item.inputButtonData.link
                    if (touchData != null) openLink(touchData, curractivity) else null
                }
                r.touchable = gLTouchableQuad
            }
            subRenderers.add(r)
        }
        initSignals()
    }

    /**
     * A missing link is tested as an empty string.
     */
    fun isTouchable(data: ButtonModelBase): Boolean {
        return isUrl(data.link ?: "")
    }

    /**
     * Both names share one random suffix; nothing happens without a current activity.
     */
    fun shareBitmap(bitmap: Bitmap) {
        val activity = MyApp.currentActivity?.get() ?: return
        val nextInt = Random.nextInt(100, 1000)
        val randName = "textTexture" + nextInt
        val randFile = "test" + nextInt + ".png"
        bitmap.share(activity, randName, "application/octet-stream", randFile)
    }

    /**
     * Only sub-renderers holding a GLTouchableQuad are affected, which in init means URL-linked
     * buttons.
     */
    fun startTouchListening() {
        for (r in subRenderers) {
            val c = r.touchable as? GLTouchableQuad ?: continue
            c.startTouchListening()
        }
    }

    fun stopTouchListening() {
        for (r in subRenderers) {
            val c = r.touchable as? GLTouchableQuad ?: continue
            c.stopTouchListening()
        }
    }


    /**
     * Only stores the layout for the next init; existing buttons are not rebuilt.
     */
    fun setupLayoutData(value: LayoutBuilderOutputData) {
        buttonsLayout = value
    }

}
