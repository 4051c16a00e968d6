/*
 * Draws a compact video control bar on a Canvas and handles its touches. From left to right it
 * shows a play/pause button, a seek slider, a time label and an optional fullscreen toggle. Every
 * layout and hit-test method recomputes the same geometry from the view size: ix is half the
 * shorter side and btSize is the button size, while radiusPaddings and spaces scale the outer
 * margin and the gaps. Touch-down marks the pressed part, moves drag progress, and touch-up fires
 * the click handler, whose return value becomes the new isPaused or isInFullscreen state. In
 * onDraw, drawText must run before drawSlider because it fills textRect, which the slider layout
 * reads.
 */
package com.lanreno.app.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.lanreno.app.R
import com.lanreno.app.isNotMain

import kotlin.math.max
import kotlin.math.min

open class VideoPlayerControllerView : View {
    /**
     * True while a touch that began inside the slider band is active; it shows the highlight
     * circle and lets ACTION_MOVE change progress.
     */
    var sliderIsDown = false

    /**
     * Progress at the start of the current drag, so each move is offset from this fixed start
     * instead of accumulating; cleared on up and cancel.
     */
    private var progressDown: Float? = null

    /**
     * Fraction along the track from 0 to 1; seekTo and dragging clamp it, but direct assignment
     * does not.
     */
    var progress = 0.5f
    /**
     * Label drawn right of the slider; its measured width narrows the slider and the drag scale.
     */
    var text = "00:00"

    /**
     * When false, the fullscreen icon is not drawn and the slider and text layouts reclaim its
     * button width and gap.
     */
    var needFullScreenButton = true

    var backColor = Color.BLACK
    /**
     * Translucent black layer that drawBack paints over backColor.
     */
    var backTintColor = 0x1A000000

    constructor(context: Context?) : this(context, null)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        // Screen density, used to turn text sizes and stroke widths from dp into pixels.
        val dm = resources.displayMetrics.density

        // Null when context is null; every read below then falls back through ?: to the field's
        // current default.
        val sAttrs = context?.obtainStyledAttributes(attrs, R.styleable.VideoPlayerForVideoView)

        // radiusPaddings multiplies ix to give the outer margin; spaces multiplies btSize to give
        // the gap between parts.
        radiusPaddings = sAttrs?.getFloat(R.styleable.VideoPlayerForVideoView_vpc_padding, radiusPaddings)?:radiusPaddings
        spaces = sAttrs?.getFloat(R.styleable.VideoPlayerForVideoView_vpc_space, spaces) ?: spaces

        backColor = sAttrs?.getColor(R.styleable.VideoPlayerForVideoView_vpc_back, backColor)?:backColor
        backTintColor = sAttrs?.getColor(R.styleable.VideoPlayerForVideoView_vpc_back_tint, backTintColor)?:backTintColor

        foregroundColor = sAttrs?.getColor(R.styleable.VideoPlayerForVideoView_vpc_fore, foregroundColor)?:foregroundColor
        // derived colors keep the RGB part and replace the alpha channel
        val seekbarHighlightColor_ = sAttrs?.getColor(R.styleable.VideoPlayerForVideoView_vpc_seekbar_highlight, (0x40000000u or (foregroundColor.toUInt()).and(0xffffffu)).toInt())?:((0x40000000u or (foregroundColor.toUInt()).and(0xffffffu)).toInt())
        val seekbarForegroundColor_ = sAttrs?.getColor(R.styleable.VideoPlayerForVideoView_vpc_seekbar_fore, (0xc0000000u or (foregroundColor.toUInt()).and(0xffffffu)).toInt())?:((0xc0000000u or (foregroundColor.toUInt()).and(0xffffffu)).toInt())
        val seekbarBackgroundColor_ = sAttrs?.getColor(R.styleable.VideoPlayerForVideoView_vpc_seekbar_back, (0xff000000u or (backColor.toUInt()).and(0xffffffu)).toInt())?:((0xff000000u or (backColor.toUInt()).and(0xffffffu)).toInt())

        val seekBarFgColor = seekbarForegroundColor_
        val seekBarBgColor = seekbarBackgroundColor_
        val seekBarHighlightColor = seekbarHighlightColor_

        // The knob defaults to the foreground color.
        val knobColor =sAttrs?.getColor(R.styleable.VideoPlayerForVideoView_vpc_seekbar_knob, foregroundColor)?:foregroundColor

        autoPlay = sAttrs?.getBoolean(R.styleable.VideoPlayerForVideoView_autoplay, autoPlay)?:autoPlay

         // These set which icon each button shows on the first draw.
         isInFullscreen = sAttrs?.getBoolean(R.styleable.VideoPlayerForVideoView_vpc_fullscreen, isInFullscreen)?:isInFullscreen
         isPaused = sAttrs?.getBoolean(R.styleable.VideoPlayerForVideoView_vpc_paused, isPaused)?:isPaused

        completeBehaviour = sAttrs?.getInt(R.styleable.VideoPlayerForVideoView_vpc_complete_behaviour, completeBehaviour)?:completeBehaviour
        errorBehaviour = sAttrs?.getInt(R.styleable.VideoPlayerForVideoView_vpc_error_behaviour, errorBehaviour)?:errorBehaviour

        // Text paint for the time label; center alignment makes the x passed to drawText the
        // middle of the text.
        foregroundPaint = foregroundPaint.apply {
            color = foregroundColor
            textSize = 10f*dm
            textAlign = Paint.Align.CENTER
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        // drawPlayPauseButton rewrites style, strokeWidth and alpha on every frame, so only the
        // color and join set here persist.
        playpausePaint = playpausePaint.apply {
            color = foregroundColor
            textSize = 10f*dm
            textAlign = Paint.Align.CENTER
            style = Paint.Style.FILL
            strokeJoin = Paint.Join.ROUND
            isAntiAlias = true
        }

        // drawBack overwrites this color twice per frame, so the color set here is only a starting
        // value.
        backgroundPaint = backgroundPaint.apply {
            color = backColor
            textSize = 8f*dm
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }

        // Track and fill share width and round caps so the two segments meet cleanly at the thumb.
        sliderTrackPaint = sliderTrackPaint.apply {
            color = seekBarBgColor
            strokeWidth = 3f * dm
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
            isAntiAlias = true
        }

        sliderFillPaint = sliderFillPaint.apply {
            color = seekBarFgColor
            strokeWidth = 3f * dm
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
            isAntiAlias = true
        }

        sliderThumbPaint = sliderThumbPaint.apply {
            color = knobColor
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        sliderHighlightPaint = sliderHighlightPaint.apply {
            color = seekBarHighlightColor
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        // Thin outline for the fullscreen icon; its alpha is set on each draw to show the pressed
        // state.
        fullscreenBtPaint = fullscreenBtPaint.apply {
            color = foregroundColor
            strokeWidth = 1f * dm
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
            isAntiAlias = true
        }

        // Released only after all attribute reads are done.
        sAttrs?.recycle()
    }

    /**
     * The icon lives in a square of side 0.35 times btSize centered on the button, laid out on a
     * 24 by 24 grid. In fullscreen it draws four corner marks bending inward; otherwise it draws a
     * rounded frame with the middle of each side left open.
     */
    private fun drawFullScreenButton(cs: Canvas?) {
        if(!needFullScreenButton)
            return

        // For a 300 by 40 view, ix is 20 and btSize is min(40, 0.2 × 260) = 40, so with
        // radiusPaddings 1 the button center is at 300 − 20 − 20 = 260.
        val ix = min(width.toFloat(), height.toFloat()) / 2f
        val btSize = min(2f*ix, 0.2f * (width - 2 * ix))
        val centerX = width - radiusPaddings * ix - btSize * 0.5f
        val centerY = ix

        val btRadius = btSize*0.5f
        val btBorderPadding = 0.35f
        val left = centerX - btRadius * btBorderPadding
        val top = centerY - btRadius * btBorderPadding
        val right= centerX + btRadius * btBorderPadding
        val bottom = centerY + btRadius * btBorderPadding

        // One grid cell; with btSize 40 the icon square is 14 px, so a cell is about 0.58 px.
        val cellSize = btRadius * btBorderPadding * 2f / 24f

        // The corner arcs use a radius of 1.5 cells.
        val mSilentnessFactor = 1.5f
        val outset = cellSize*mSilentnessFactor;
        val cellBoundaryTop1     = top+cellSize*5.5f;
        val cellBoundaryTop2     = top+cellSize*18.5f;
        val cellBoundaryBottom   = top+cellSize*22.5f;
        val cellBoundaryLeft1    = left+cellSize*5.5f;
        val cellBoundaryLeft2    = left+cellSize*18.5f;
        val cellBoundaryRight    = left+cellSize*22.5f;
        if (isInFullscreen) {
            // A pressed button is dimmed to alpha 0x28 until the touch ends.
            fullscreenBtPaint.alpha = if (fullscreenBtIsDown) 0x28 else 0xff
            cs?.drawLine(left,cellBoundaryTop1, cellBoundaryLeft1 - outset, cellBoundaryTop1, fullscreenBtPaint);
            cs?.drawArc(RectF(cellBoundaryLeft1 - 2 * outset, cellBoundaryTop1 - 2 * outset, cellBoundaryLeft1, cellBoundaryTop1), 90f, -90f, false, fullscreenBtPaint);
            cs?.drawLine(cellBoundaryLeft1,cellBoundaryTop1 - outset, cellBoundaryLeft1, top, fullscreenBtPaint);
            cs?.drawLine(cellBoundaryLeft2,top, cellBoundaryLeft2, cellBoundaryTop1 - 2 * outset, fullscreenBtPaint);
            cs?.drawArc(RectF(cellBoundaryLeft2, cellBoundaryTop1 - 2 * outset, cellBoundaryLeft2 + 2 * outset, cellBoundaryTop1), 180f, -90f, false, fullscreenBtPaint);
            cs?.drawLine(cellBoundaryLeft2 + 2 * outset,cellBoundaryTop1, right, cellBoundaryTop1, fullscreenBtPaint)
            cs?.drawLine(right,cellBoundaryTop2, cellBoundaryLeft2 + 2 * outset, cellBoundaryTop2, fullscreenBtPaint);
            cs?.drawArc(RectF(cellBoundaryLeft2, cellBoundaryTop2, cellBoundaryLeft2 + 2 * outset, cellBoundaryTop2 + 2 * outset), 270f, -90f, false, fullscreenBtPaint);
            cs?.drawLine(cellBoundaryLeft2,cellBoundaryTop2 + outset, cellBoundaryLeft2, bottom, fullscreenBtPaint);
            cs?.drawLine(cellBoundaryLeft1,bottom, cellBoundaryLeft1, cellBoundaryTop2 + outset, fullscreenBtPaint);
            cs?.drawArc(RectF(cellBoundaryLeft1 - 2 * outset, cellBoundaryTop2, cellBoundaryLeft1, cellBoundaryTop2 + 2 * outset), 0f, -90f, false, fullscreenBtPaint);
            cs?.drawLine(cellBoundaryLeft1 - outset,cellBoundaryTop2, left, cellBoundaryTop2, fullscreenBtPaint);
        } else {
            fullscreenBtPaint.alpha = if (fullscreenBtIsDown) 0x28 else 0xff;
            cs?.drawLine(left,cellBoundaryTop1, left, top + outset, fullscreenBtPaint);
            // Android measures arc angles in degrees, clockwise from the positive x-axis; with
            // useCenter false only the curve is stroked.
            cs?.drawArc(RectF(left, top, left + 2 * outset, top + 2 * outset), 180f, 90f, false, fullscreenBtPaint);
            cs?.drawLine(left + outset,top, cellBoundaryLeft1, top, fullscreenBtPaint);
            cs?.drawLine(cellBoundaryLeft2,top, cellBoundaryRight, top, fullscreenBtPaint);
            cs?.drawArc(RectF(cellBoundaryRight - outset, top, right, top + outset + outset), 270f, 90f, false, fullscreenBtPaint);
            cs?.drawLine(right,top + outset, right, cellBoundaryTop1, fullscreenBtPaint);
            cs?.drawLine(right,cellBoundaryTop2, right, cellBoundaryBottom, fullscreenBtPaint);
            cs?.drawArc(RectF(cellBoundaryRight - outset, cellBoundaryBottom - outset, right, bottom), 0f, 90f, false, fullscreenBtPaint);
            cs?.drawLine(cellBoundaryRight,bottom, cellBoundaryLeft2, bottom, fullscreenBtPaint);
            cs?.drawLine(cellBoundaryLeft1,bottom, left + outset, bottom, fullscreenBtPaint);
            cs?.drawArc(RectF(left, cellBoundaryBottom - outset, left + 2 * outset, bottom), 90f, 90f, false, fullscreenBtPaint);
            cs?.drawLine(left,cellBoundaryBottom, left, cellBoundaryTop2, fullscreenBtPaint);
        }
    }

    /**
     * Draws the button left-aligned after the margin, with sz = 0.2 × btSize setting the icon
     * scale, so a 40 px button gets sz 8.
     */
    private fun drawPlayPauseButton(cs: Canvas?) {
        val ix = min(width.toFloat(), height.toFloat()) / 2f
        val btSize = min(2f*ix, 0.2f * (width - 2 * ix))
        val centerX = radiusPaddings * ix + btSize * 0.5f
        val centerY = ix
        val sz = 0.2f * btSize

        playpausePaint.alpha = if(playPauseBtIsDown) 0x28 else 0xff

        if(isPaused) {
            // The triangle path is inset by t, and the stroke of width 2t reaches t back out, so
            // the rounded-join outline fills roughly the uninset bounds. With sz 8, t is 2 and the
            // stroke is 4.
            val triangleStrokeWidth = sz*0.5f*0.5f
            playpausePaint.apply {
                style = Paint.Style.FILL_AND_STROKE
                strokeWidth = triangleStrokeWidth * 2f
            }
            val halfHeight = 1.2f*sz
            cs?.drawPath(
                Path().apply {
                    moveTo(centerX - sz + triangleStrokeWidth, centerY - halfHeight + triangleStrokeWidth)
                    lineTo(centerX + sz - triangleStrokeWidth, centerY)
                    lineTo(centerX - sz + triangleStrokeWidth, centerY + halfHeight - triangleStrokeWidth)
                    close()
                },
                playpausePaint
            )
        } else {
            playpausePaint.style = Paint.Style.FILL
            // Two bars, each 2/3·sz wide and 2·sz tall, with a 2/3·sz gap between them; the shared
            // rect avoids allocating during onDraw.
            val radius = 0.1f*sz
            pausePictureRect.apply {
                left = centerX - sz
                top = centerY - sz
                right = centerX - 0.3333f * sz
                bottom = centerY + sz
            }
            cs?.drawRoundRect(pausePictureRect, radius, radius, playpausePaint)
            // Only left and right change, so the second bar keeps the top and bottom set above.
            pausePictureRect.apply {
                left = centerX + 0.3333f * sz
                right = centerX + sz
            }
            cs?.drawRoundRect(pausePictureRect, radius, radius, playpausePaint)
        }
    }

    /**
     * The slider fills what is left between the play button plus its gap and the text plus its
     * gap, and also the fullscreen button plus its gap when that button is shown.
     */
    private fun drawSlider(cs: Canvas?) {

        val ix = min(width.toFloat(), height.toFloat()) / 2f
        val btSize = min(2f*ix, 0.2f * (width - 2 * ix))
        val sz = btSize*0.5f

        // Measured by drawText earlier in the same onDraw pass.
        val txtWidth = textRect.width()
        val space = spaces * btSize
        val btWidth = btSize + space
        // Example: width 300, ix 20, btSize 40, space 12, btWidth 52, text width 30 and sz 20 give
        // (300 − 40 − 52 − 52 − 42 − 10)/2 = 52. That puts centerX at 124, x0 at 82 and x1 at 166.
        val halfWidth = (width - 2 * ix * radiusPaddings - btWidth - (if(needFullScreenButton) btWidth else 0f) - (txtWidth + space) - (sz - sz*0.5f)) * 0.5f
        val centerY = ix
        val centerX = radiusPaddings * ix + btWidth + halfWidth
        val x0 = centerX - halfWidth + sz*0.5f
        val x1 = centerX + halfWidth - sz*0.5f
        // The thumb's x; at progress 0.5 in the example this is 124.
        val x2 = (x1 - x0) * progress + x0;

        // The track runs from the thumb to the end and the fill runs from the start to the thumb,
        // so the fill color marks the elapsed part.
        cs?.drawLine(x2, centerY, x1, centerY, sliderTrackPaint)
        cs?.drawLine(x0, centerY, x2, centerY, sliderFillPaint)

        // While pressed, a highlight of radius btSize/2 surrounds the thumb, which has radius
        // btSize/4.
        if(sliderIsDown) {
            cs?.drawCircle(x2, centerY, sz, sliderHighlightPaint)
        }
        cs?.drawCircle(x2, centerY, sz*0.5f, sliderThumbPaint)
    }

    /**
     * Measures the label into textRect, which drawSlider, hitTestSlider and trackWidth all read.
     * The y adds half the text height to the vertical middle because drawText places the baseline,
     * not the center.
     */
    private fun drawText(cs: Canvas?) {
        foregroundPaint.getTextBounds(text, 0, text.length, textRect)

        val ix = min(width.toFloat(), height.toFloat()) / 2f
        val btSize = min(2f*ix, 0.2f * (width - 2 * ix))

        val space = spaces * btSize
        cs?.drawText(
            text,
            width - radiusPaddings * ix - space - (if(!needFullScreenButton) 0f else btSize) - textRect.width() * 0.5f,
            textRect.height() * 0.5f + ix,
            foregroundPaint
        )
    }

    /**
     * Accepts a btSize square centered where drawFullScreenButton draws the icon.
     */
    private fun hitTestFullscreenButton(x: Float, y: Float): Boolean {
        val ix = min(width.toFloat(), height.toFloat()) / 2f
        val btSize = min(2f*ix, 0.2f * (width - 2 * ix))
        val sz = btSize * 0.5f

        val centerX = width - radiusPaddings * ix - sz
        val centerY = ix

        return RectF(centerX - sz, centerY - sz, centerX + sz, centerY + sz).contains(x, y)
    }

    /**
     * Accepts a btSize square that starts at the left margin, matching where the play/pause icon
     * is drawn.
     */
    private fun hitTestPlayPauseButton(x: Float, y: Float): Boolean {
        val ix = min(width.toFloat(), height.toFloat()) / 2f
        val btSize = min(2f*ix, 0.2f * (width - 2 * ix))
        val sz = btSize * 0.5f

        val centerX = radiusPaddings * ix + sz
        val centerY = ix

        return RectF(centerX - sz, centerY - sz, centerX + sz, centerY + sz).contains(x, y)
    }

    /**
     * Covers the full bar height and the slider band horizontally, but without drawSlider's thumb
     * inset, so touches just past the drawn track ends still count.
     */
    private fun hitTestSlider(x: Float, y: Float): Boolean {
        val ix = min(width.toFloat(), height.toFloat()) / 2f
        val btSize = min(2f*ix, 0.2f * (width - 2 * ix))

        val txtWidth = textRect.width()
        val space = spaces * btSize
        val btWidth = btSize + space
        val halfWidth = (width - 2 * ix * radiusPaddings - btWidth - (if(needFullScreenButton) btWidth else 0f) - (txtWidth + space)) * 0.5f
        val centerY = ix
        val centerX = radiusPaddings * ix + btWidth + halfWidth

        val sliderBounds = RectF(
            centerX - halfWidth,
            centerY - ix,
            centerX + halfWidth,
            centerY + ix
        )

        return sliderBounds.contains(x, y)
    }

    /**
     * Band width used as the pixel length of a full 0-to-1 drag; in the slider example it is 300 −
     * 40 − 52 − 52 − 42 = 114.
     */
    private fun trackWidth(): Float {
        val ix = min(width.toFloat(), height.toFloat()) / 2f
        val btSize = min(2f*ix, 0.2f * (width - 2 * ix))

        val txtWidth = textRect.width()
        val space = spaces * btSize
        val btWidth = btSize + space
        return width - 2 * ix * radiusPaddings - btWidth - (if(needFullScreenButton) btWidth else 0f) - (txtWidth + space)
    }

    fun clickSlider() {

    }

    /**
     * The handler receives the current state and returns the new one, so a handler usually returns
     * the negation; with no handler the state is unchanged.
     */
    fun clickFullScreen() {
        isInFullscreen = handlerOnClickFullscreenBt?.invoke(this, isInFullscreen)?: isInFullscreen
    }

    fun clickPlayPause() {
        isPaused = handlerOnClickPlayPauseBt?.invoke(this, isPaused)?: isPaused
    }

    /**
     * Both layers share the full bounds and a corner radius of btSize/2; open so subclasses can
     * draw a different background.
     */
    open fun drawBack(cs: Canvas?) {
        val ix = min(width.toFloat(), height.toFloat()) / 2f
        val btSize = min(2f*ix, 0.2f * (width - 2 * ix))
        val radius = btSize*0.5f

        backgroundPaint.color = backColor
        cs?.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, backgroundPaint)

        backgroundPaint.color = backTintColor
        cs?.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, backgroundPaint)
    }

    /**
     * The background is drawn first so the controls sit on top of it.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        drawBack(canvas)

        drawPlayPauseButton(canvas)
        drawText(canvas)
        drawSlider(canvas)

        drawFullScreenButton(canvas)
    }

    private var previewX: Float? = null
    /**
     * Returns true for every non-null event so the view keeps receiving the rest of the gesture.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if(event == null)
            return false

        when(event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // Hit tests are independent, and each part that is hit gets its own pressed flag.
                if(hitTestSlider(event.x, event.y)) {
                    // Anchor x for the drag until the touch ends.
                    previewX = event.x
                    sliderIsDown = true
                    invalidate()
                }
                if(hitTestFullscreenButton(event.x, event.y)) {
                    fullscreenBtIsDown = true
                    invalidate()
                }
                if(hitTestPlayPauseButton(event.x, event.y)) {
                    playPauseBtIsDown = true
                    invalidate()
                }
                return true
            }
            // A click fires only when the press began on a part and ends inside that same part;
            // the slider is checked first, then fullscreen, then play/pause.
            MotionEvent.ACTION_UP -> {
                try {
                    if (sliderIsDown && hitTestSlider(event.x, event.y)) {
                        clickSlider()
                    } else if (fullscreenBtIsDown && hitTestFullscreenButton(event.x, event.y)) {
                        clickFullScreen()
                    } else if (playPauseBtIsDown && hitTestPlayPauseButton(event.x, event.y)) {
                        clickPlayPause()
                    }
                } finally {
                    sliderIsDown = false
                    playPauseBtIsDown = false
                    fullscreenBtIsDown = sliderIsDown

                    previewX = null
                    progressDown = null

                    invalidate()
                }
                return true
            }
            // Any pointer lifting ends the whole gesture, exactly as ACTION_UP does.
            MotionEvent.ACTION_POINTER_UP -> {
                try {
                    if (sliderIsDown && hitTestSlider(event.x, event.y)) {
                        clickSlider()
                    } else if (fullscreenBtIsDown && hitTestFullscreenButton(event.x, event.y)) {
                        clickFullScreen()
                    } else if (playPauseBtIsDown && hitTestPlayPauseButton(event.x, event.y)) {
                        clickPlayPause()
                    }
                } finally {
                    sliderIsDown = false
                    playPauseBtIsDown = false
                    fullscreenBtIsDown = sliderIsDown

                    previewX = null
                    progressDown = null

                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancel ends the gesture without running any click, wherever its coordinates
                // fall.
                sliderIsDown = false
                playPauseBtIsDown = false
                fullscreenBtIsDown = sliderIsDown

                previewX = null
                progressDown = null

                invalidate()
                return true
            }
            // On the first move, the current progress and the down x are stored as the anchor.
            // Example: start 0.5, anchor x 100, now at x 157, trackWidth 114 gives 0.5 + 57/114 =
            // 1.0, clamped to the 0..1 range.
            MotionEvent.ACTION_MOVE -> {
                if(sliderIsDown) {
                    // progress and x at the start of the drag
                    val val_ = progressDown ?: progress
                    progressDown = val_
                    val x_ = previewX ?: event.x
                    val dist = event.x - x_
                    previewX = x_
                    progress = min(max(1f / trackWidth() * dist + val_, 0f), 1f)
                    invalidate()
                    // The seek handler is called on every move with the clamped value, not only on
                    // release.
                    handlerOnSeek?.invoke(this, progress)
                }
                return true
            }
            else ->
                return true
        }
    }

    /**
     * Pressed flags set on touch-down; the draw methods read them to dim the icons.
     */
    var fullscreenBtIsDown = false
    var playPauseBtIsDown = false
    var textRect = Rect()

    private var radiusPaddings = 1.0f
    private var spaces = 0.3f

    var foregroundColor = Color.WHITE
    var foregroundPaint = Paint()

    var backgroundPaint = Paint()
    var playpausePaint = Paint()
    var sliderTrackPaint = Paint()
    var sliderFillPaint = Paint()
    var sliderThumbPaint = Paint()
    var sliderHighlightPaint = Paint()
    var fullscreenBtPaint = Paint()

    /**
     * Reused for both pause bars on every frame.
     */
    private val pausePictureRect = RectF()

    var backgroundBitmap: Bitmap? = null

    var autoPlay = false

    var isInFullscreen = false

    var isPaused = false

    var completeBehaviour = 0

    var errorBehaviour = 0

    /**
     * Each click handler gets the view and the current state, and its return value is stored as
     * the new state.
     */
    var handlerOnClickFullscreenBt: ((View, isFullscreen: Boolean)->Boolean)? = null
    fun setOnClickFullscreen(handler: (View, isFullscreen: Boolean)->Boolean) {
        handlerOnClickFullscreenBt = handler
    }
    var handlerOnClickPlayPauseBt: ((View, isPaused: Boolean)->Boolean)? = null
    fun setOnClickPlayPause(handler: (View, isPaused: Boolean)->Boolean) {
        handlerOnClickPlayPauseBt = handler
    }
    var handlerOnSeek: ((View, newProgress: Float)->Unit)? = null
    fun setOnSeek(handler: (View, newProgress: Float)->Unit) {
        handlerOnSeek = handler
    }
    var handlerOnAspectRatioChanged: ((View, aspectRatio: Float)->Unit)? = null
    fun setOnAspectRatioReady(handler: (View, aspectRatio: Float)->Unit) {
        handlerOnAspectRatioChanged = handler
    }

    /**
     * Clamps the value, so seekTo(1.3) sets 1.0, and skips the redraw when the value is unchanged
     * unless force is set. postInvalidate is used off the main thread because invalidate must run
     * on the UI thread; handlerOnSeek is not called from here.
     */
    fun seekTo(toValue: Float, force: Boolean = false) {
        val val_ = min(max(toValue, 0f), 1f)
        if(progress != val_ || force) {
            progress = val_
            if(Thread.currentThread().isNotMain()) {
                postInvalidate()
            } else {
                invalidate()
            }
        }
    }
}
