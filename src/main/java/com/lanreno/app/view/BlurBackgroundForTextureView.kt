/*
 * Draws a blurred, tinted copy of the part of a TextureView that lies behind this view, clipped to
 * a rotated rounded rectangle. A main-thread coroutine wakes every blurTimeIntervalMs. When the
 * texture's frame timestamp has changed, it copies the frame into a small bitmap, blurs it in
 * place with RenderScriptBlur, and keeps an offscreen bitmap the size of this view. onDraw finds
 * the TextureView lazily, either by textureViewId or by searching nearby views. drawBluredBitmap
 * then composes clip shape, blurred crop, multiply tint and overlay into the offscreen bitmap, and
 * onDraw copies that bitmap onto the view canvas. release, also run on detach, cancels the loop
 * and frees both bitmaps and the blur engine.
 */
package com.lanreno.app.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.TextureView
import android.view.View
import android.view.ViewGroup

import androidx.core.graphics.withRotation
import androidx.core.view.children

import com.lanreno.app.R

import eightbitlab.com.blurview.RenderScriptBlur

import java.lang.ref.WeakReference

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 *
 * Pls use TextureView instead of SurfaceView.
 *
 * */
class BlurBackgroundForTextureView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : View(context, attrs) {

    companion object {
        val TAG = "CameraAR-bbftv"
    }

    var rotationDegree = 0f
    var cornerRadius = 10f
    var textureViewId = -1
    /**
     * Delay between loop ticks; each tick also calls invalidate, so this sets both the redraw rate
     * and the capture rate, and a new value takes effect on the next tick.
     */
    var blurTimeIntervalMs = 33L
    /**
     * Used as the captured bitmap's width; its height follows the TextureView's aspect ratio.
     */
    var blurBitmapHeight = 128

    var multiplyColor = Color.WHITE
    var overlayColor = 0x1A000000.toInt()

    private var updateBitmapLoop: Job? = null
    /**
     * Weak, so this view does not keep the TextureView alive; cleared by release and at the start
     * of every configureWithTextureView call.
     */
    private var tvr: WeakReference<TextureView?>? = null
    /**
     * Captured frame, blurred in place and reused by later ticks while it is not recycled.
     */
    private var bluredBitmap: Bitmap? = null
    /**
     * Offscreen ARGB bitmap the size of this view with its canvas; drawBluredBitmap composes into
     * it and onDraw copies it to the screen.
     */
    private var proxyBitmap: Bitmap? = null
    private var proxyCanvas: Canvas? = null
    /**
     * Shared paint whose color and xfermode are rewritten at each drawing step.
     */
    var paint: Paint = Paint()
    var blurRadius = 25f
    private var rect = RectF()

    /**
     * When true the clip shape has alpha 128 instead of 255, so the SRC_IN step leaves the blurred
     * area half transparent.
     */
    var isDown = false

    /**
     * Timestamp of the last captured frame; -1 means none, so the next tick captures.
     */
    private var textureViewTimestamp: Long = -1

    /**
     * Creates one RenderScriptBlur on first use and reuses it until release destroys it; blurs bm
     * in place.
     */
    private fun blur(bm: Bitmap, r: Float = 25f) {
        val rs1 = if (rs != null) rs!! else RenderScriptBlur(context)
        rs = rs1
        rs1.blur(bm, r)
    }

    private var rs: RenderScriptBlur? = null
    /**
     * With null, the running loop is not cancelled, but it then finds no texture and each tick
     * only invalidates.
     */
    fun configureWithTextureView(tv: TextureView? = null) {
        tvr = null
        if (tv == null) return
        tvr = WeakReference(tv)
        // Cancels any earlier loop so each view runs at most one capture loop.
        updateBitmapLoop?.cancel()
        updateBitmapLoop = MainScope().launch {
            while (isActive) {
                delay(blurTimeIntervalMs)
                // invalidate only schedules a draw; since both run on the main thread, onDraw
                // happens after this body suspends at delay and so sees this tick's capture.
                invalidate()
                val t = tvr?.get()
                if (t != null && t.isAvailable) {
                    // SurfaceTexture.isReleased exists only from API 26.
                    if (Build.VERSION.SDK_INT >= 26) {
                        val st = t.surfaceTexture
                        if (st == null || st.isReleased) continue
                    }
                    // skip when the texture frame is unchanged or the view is hidden
                    if (bluredBitmap != null && bluredBitmap?.isRecycled == false && (textureViewTimestamp == t.surfaceTexture?.timestamp || visibility != VISIBLE)) continue
                    // getBitmap(bm) copies the current frame scaled to bm's existing size,
                    // avoiding a new allocation.
                    var bm = bluredBitmap
                    if (bm != null && !bm.isRecycled) {
                        try {
                            t.getBitmap(bm)
                            Log.w(TAG, "textureView getBitmap timestamp: ${t.surfaceTexture?.timestamp}")
                        } catch (e: Exception) {
                            Log.e(TAG, "tv.getBitmap(bm) error $e")
                        }
                    } else {
                        try {
                            val w = blurBitmapHeight
                            // Example: a 1080x1920 TextureView with blurBitmapHeight 128 gives
                            // 1920*128/1080 = 227.6, rounded to 228, so a 128x228 bitmap.
                            val h = (t.height.toFloat() * blurBitmapHeight / t.width).roundToInt()
                            Log.w(TAG, "new texture from TextureView generated (size: ${w}x$h), the old one isNull: ${if (bm == null) "True" else "False"}, isResycled: ${bm?.isRecycled}")
                            bm = t.getBitmap(w, h)
                            t.getBitmap(bm!!)
                        } catch (e: Exception) {
                            Log.e(TAG, "bm = tv.getBitmap($blurBitmapHeight, $blurBitmapHeight * k) error $e")
                        }
                    }
                    // Blurring happens only on API 17 and above; on lower levels the copied frame
                    // is drawn unblurred.
                    if (Build.VERSION.SDK_INT >= 17 && bm != null) blur(bm, blurRadius)
                    // Stored so the next tick skips an unchanged frame.
                    textureViewTimestamp = t.surfaceTexture?.timestamp ?: -1
                    bluredBitmap = bm
                    // recreate the offscreen bitmap when the view size changed
                    if (proxyBitmap?.width != width || proxyBitmap?.height != height) {
                        val bm2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bm2)
                        proxyCanvas = canvas
                        proxyBitmap = bm2
                    }
                }
            }
        }
    }

    /**
     * After detach, a later onDraw finds tvr empty, searches again and restarts the loop.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        release()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // get textureView if needed
        if (tvr?.get() == null) {
            val ancestral1 = parent as? ViewGroup
            val ancestral2 = ancestral1?.parent as? ViewGroup
            val views3 = rootView as? ViewGroup
            // With an id, looks in the parent, then the grandparent, then the root view; without
            // one, takes the first TextureView among the parent itself, the parent's children and
            // the grandparent's children.
            if (textureViewId != -1) {
                configureWithTextureView(
                    ancestral1?.findViewById<TextureView>(textureViewId) ?: (ancestral2?.findViewById<TextureView>(textureViewId) ?: views3?.findViewById<TextureView>(textureViewId))
                )
            } else
                configureWithTextureView(listOf(
                    listOf(ancestral1 as? TextureView),
                    ancestral1?.children?.toMutableList()?.map { it as? TextureView },
                    ancestral2?.children?.toMutableList()?.map { it as? TextureView }
                ).flatMap { it ?: emptyList() }.filterNotNull().firstOrNull())
        }
        // draw
        val t = tvr?.get() ?: return
        canvas ?: return
        rect.left = 0f
        rect.top = 0f
        rect.right = width.toFloat()
        rect.bottom = height.toFloat()
        // thisRect holds this view's on-screen rectangle; drawBluredBitmap converts it in place
        // into texture coordinates.
        getGlobalVisibleRect(thisRect)
        // The offscreen bitmap is recomposed on every draw, even when the frame is unchanged.
        drawBluredBitmap(bluredBitmap, t)
        proxyBitmap?.let { proxyBitmap ->
            proxyBitmap.let { pb ->
                rect.left = 0f
                // Drawn at the offscreen bitmap's own size, which the loop keeps equal to the view
                // size.
                rect.right = pb.width.toFloat()
                rect.top = 0f
                rect.bottom = pb.height.toFloat()
                canvas.drawBitmap(pb, null, rect, paint)
            }
        }
    }

    /**
     * Kept as fields so drawing allocates no rectangles.
     */
    private val thisRect = Rect()
    private val bmRect = Rect()
    private val textureRect = Rect()
    private fun drawBluredBitmap(bluredBitmap: Bitmap?, texture: TextureView) {
        bluredBitmap ?: return
        // map this view's visible area onto the blurred texture bitmap
        texture.getGlobalVisibleRect(textureRect)
        // Shifts into coordinates relative to the TextureView's visible rectangle.
        thisRect.left -= textureRect.left
        thisRect.top -= textureRect.top
        thisRect.right -= textureRect.left
        thisRect.bottom -= textureRect.top
        // Example: a 128x228 blurred bitmap over a 1080x1920 texture gives scaleX 0.1185, so a
        // view spanning x 540..1080 reads bitmap columns 64..128.
        val scaleX = bluredBitmap.width.toFloat() / textureRect.width()
        val scaleY = bluredBitmap.height.toFloat() / textureRect.height()
        bmRect.left = (thisRect.left * scaleX).toInt()
        bmRect.top = (thisRect.top * scaleY).toInt()
        bmRect.right = (scaleX * thisRect.right).toInt()
        bmRect.bottom = (scaleY * thisRect.bottom).toInt()
        val proxyCanvas = proxyCanvas ?: return
        // fill clip area
        val angle = (rotationDegree * 2f * 3.1415927f / 180f).toDouble()
        val halfWidth = (proxyCanvas.width * 0.5f).toDouble()
        val bleedValue: Float =
            (abs(cos(angle).toFloat()).toDouble() * halfWidth +
                    abs(sin(angle).toFloat()).toDouble() * ((halfWidth - cornerRadius) * sqrt(2.0) + cornerRadius)).toFloat() -
                    proxyCanvas.width * 0.5f
        val factor = sin(angle).toFloat()
        rect.left = paddingLeft.toFloat() + bleedValue * factor
        rect.right = proxyCanvas.width.toFloat() - paddingRight - bleedValue * factor
        rect.top = paddingTop.toFloat() + bleedValue * factor
        rect.bottom = proxyCanvas.height.toFloat() - paddingBottom - bleedValue * factor
        // Black carrying only an alpha value; only this alpha matters to the SRC_IN step that
        // follows.
        paint.color = (if (isDown) 128L else 255L).shl(24).toInt()
        paint.xfermode = pdmSRC
        proxyCanvas.withRotation(rotationDegree, rect.centerX(), rect.centerY()) {
            proxyCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        }
        rect.left = paddingLeft.toFloat()
        rect.right = proxyCanvas.width.toFloat() - paddingRight
        rect.top = paddingTop.toFloat()
        rect.bottom = proxyCanvas.height.toFloat() - paddingBottom
        // fill bitmap area
        paint.xfermode = pdmSRCIN
        proxyCanvas.drawBitmap(bluredBitmap, bmRect, rect, paint)
        // MULTIPLY tints the crop; the default white leaves it unchanged.
        paint.xfermode = pdmMULTIPLY
        paint.color = multiplyColor
        proxyCanvas.drawRect(rect, paint)
        // overlay tint
        rect.left = paddingLeft.toFloat() + bleedValue * factor
        rect.right = proxyCanvas.width.toFloat() - paddingRight - bleedValue * factor
        rect.top = paddingTop.toFloat() + bleedValue * factor
        rect.bottom = proxyCanvas.height.toFloat() - paddingBottom - bleedValue * factor
        // The overlay is drawn over the same rotated rounded shape, blending with SRC_OVER.
        paint.xfermode = pdmSRCOVER
        paint.color = overlayColor
        proxyCanvas.withRotation(rotationDegree, rect.centerX(), rect.centerY()) {
            proxyCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        }
        // onDraw draws the offscreen bitmap with this paint, so its opaque alpha keeps the bitmap
        // fully drawn.
        paint.color = Color.BLACK
        Log.w(TAG, "onDraw timestamp: $textureViewTimestamp" +
                " centerPixel: " +
                bluredBitmap.getPixel(bluredBitmap.width / 2, bluredBitmap.height / 2).toUInt().toString(16))
    }

    /**
     * May also be called directly; the next onDraw then finds the texture again and restarts the
     * loop.
     */
    fun release() {
        updateBitmapLoop?.cancel()
        updateBitmapLoop = null
        tvr = null
        bluredBitmap?.recycle()
        bluredBitmap = null
        proxyBitmap?.recycle()
        proxyBitmap = null
        proxyCanvas = null
        textureViewTimestamp = -1
        rs?.destroy()
        rs = null
    }

    /**
     * Created once so drawing does not allocate xfermodes.
     */
    private var pdmSRC = PorterDuffXfermode(PorterDuff.Mode.SRC)
    private var pdmSRCIN = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    private var pdmMULTIPLY = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
    private var pdmSRCOVER = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)

    /**
     * Reads XML attributes, each falling back to the field's current default.
     */
    init {
        val typedArray = context?.obtainStyledAttributes(attrs, R.styleable.BlurBackgroundForTextureView)
        if (typedArray != null) {
            var s = "typedArray(indexes: ${typedArray.indexCount}, length: ${typedArray.length()})"
            for (i in 0 until typedArray.indexCount) {
                s += "\n[$i/${typedArray.indexCount}]:[index: ${typedArray.getIndex(i)}]:[${typedArray.getText(typedArray.getIndex(i))}] = ${typedArray.getValue(typedArray.getIndex(i), TypedValue())} "
            }
            Log.w("typedArray", s)
        }
        // Read as a dimension, so XML dp values become pixels.
        cornerRadius = typedArray?.getDimension(R.styleable.BlurBackgroundForTextureView_cornerRadius, cornerRadius) ?: cornerRadius
        blurBitmapHeight = typedArray?.getInt(R.styleable.BlurBackgroundForTextureView_blurBitmapHeight, blurBitmapHeight) ?: blurBitmapHeight
        blurRadius = typedArray?.getFloat(R.styleable.BlurBackgroundForTextureView_blurRadius, blurRadius) ?: blurRadius
        blurTimeIntervalMs = (typedArray?.getInt(R.styleable.BlurBackgroundForTextureView_blurTimeIntervalMs, blurTimeIntervalMs.toInt())?.toLong()
            ?: blurTimeIntervalMs)
        rotationDegree = typedArray?.getFloat(R.styleable.BlurBackgroundForTextureView_rotationDegree, rotationDegree) ?: rotationDegree
        multiplyColor = typedArray?.getColor(R.styleable.BlurBackgroundForTextureView_multiplyColor, multiplyColor) ?: multiplyColor
        overlayColor = typedArray?.getColor(R.styleable.BlurBackgroundForTextureView_overlayColor, overlayColor) ?: overlayColor
        textureViewId = typedArray?.getResourceId(R.styleable.BlurBackgroundForTextureView_textureViewId, textureViewId) ?: textureViewId
        // Accepts textureViewId as an id reference or, when no reference resolves, as a plain
        // integer.
        if (textureViewId == -1) textureViewId = typedArray?.getInt(R.styleable.BlurBackgroundForTextureView_textureViewId, textureViewId) ?: textureViewId
        paint.apply {
            color = Color.BLACK
            isAntiAlias = true
        }
        typedArray?.recycle()
    }
}
