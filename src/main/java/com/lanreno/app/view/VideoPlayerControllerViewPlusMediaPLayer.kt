/*
 * Plays a video file through a MediaPlayer onto a TextureView and keeps the inherited controller
 * view in step with that player. configureWithTextureView installs a surface listener that creates
 * the player once a surface exists, and wires touch, play/pause and seek handlers to it. When the
 * player starts, two loops begin. timerPulse re-posts itself on every Choreographer frame to sync
 * position, pause state, time text and auto-hide. A coroutine copies new texture frames into
 * backgroundBitmap about 30 times a second, and drawBack crops, blurs, masks and tints that frame.
 * release tears all of this down, and the stopPulse flag it sets ends the frame loop.
 */
package com.lanreno.app.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.Choreographer
import android.view.Surface
import android.view.TextureView

import com.lanreno.app.msToText
import com.lanreno.app.toastLong

import eightbitlab.com.blurview.RenderScriptBlur

import java.io.File
import java.lang.ref.WeakReference

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class VideoPlayerControllerViewPlusMediaPLayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : VideoPlayerControllerView(context, attrs) {

    companion object {
        val TAG = "CameraAR-vpcvpmp"
    }

    var surfaceTexture: SurfaceTexture? = null
    private var surfaceWidth: Int? = null
    private var surfaceHeight: Int? = null
    var mediaPlayer: MediaPlayer? = null
    var textureListener: TextureView.SurfaceTextureListener? = null
    var videoFile: File? = null
    /**
     * Weak reference to the target TextureView, read by drawBack, the bitmap loop and release.
     */
    var vvr: WeakReference<TextureView>? = null
    /**
     * Milliseconds without interaction after which liveTimePulse hides the controller.
     */
    val maxLiveTime = 3000L
    var videoWidth: Int? = null
    var videoHeight: Int? = null
    /**
     * Set by release so timerPulse stops re-posting itself; cleared again when a surface becomes
     * available.
     */
    private var stopPulse = false
    /**
     * True once the current backgroundBitmap has been blurred; the bitmap loop resets it on every
     * fresh frame, so drawBack blurs each frame once instead of on every draw.
     */
    private var bitmapBlured = false

    private var rs: RenderScriptBlur? = null

    private var updateBitmapLoop: Job? = null

    var isHided = false

    /**
     * Creates the RenderScriptBlur lazily on first use and reuses it until release destroys it; a
     * later call after release creates a new one.
     */
    private fun blur(bm: Bitmap, r: Float = 25f) {
        if (rs == null) {
            rs = RenderScriptBlur(context)
        }
        rs?.blur(bm, r)
    }

    /**
     * Starts at maxLiveTime so the first pulse cannot count as crossing the limit, and the
     * controller is not hidden straight away.
     */
    private var liveTime = maxLiveTime
    private var invalidatedTime = System.currentTimeMillis()
    private var needInvalidate = false

    /**
     * Computes time since the last interaction and fires hide only on the pulse that crosses
     * maxLiveTime, and show on the pulse that consumes an invalidation request.
     */
    private fun liveTimePulse() {
        val prevVal = liveTime
        val newVal = System.currentTimeMillis()
        if (needInvalidate) {
            needInvalidate = false
            invalidatedTime = newVal
        }
        liveTime = newVal - invalidatedTime

        // Example: invalidated at 10000, pulses at 12990 and 13006 give 2990 then 3006; 2991 <=
        // 3000 <= 3006, so hide runs once, and later pulses have prevVal >= 3000, so a manual show
        // is not undone.
        if (prevVal + 1L <= maxLiveTime && maxLiveTime <= liveTime) {
            hide()
        } else if (liveTime == 0L) {
            show()
        }
    }

    fun hide() {
        isHided = true
    }

    fun show() {
        isHided = false
    }

    fun toggleController() {
        if (isHided) {
            show()
        } else {
            hide()
        }
    }

    /**
     * Only raises a flag; the next timerPulse resets the timer and shows the controller, so
     * repeated calls within one frame collapse into one reset.
     */
    fun invalidateLiveTime() {
        needInvalidate = true
    }

    /**
     * Remembers the view and file, installs the surface listener, and registers the touch,
     * play/pause and seek handlers, all of which act on the current mediaPlayer or do nothing when
     * it is null.
     */
    fun configureWithTextureView(textureView: TextureView, file: File) {
        vvr = WeakReference(textureView)
        videoFile = file
        textureListener =
            object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                    surfaceTexture = surface
                    surfaceWidth = width
                    surfaceHeight = height

                    Log.w(TAG, "onSurfaceTextureAvailable(w: $width, h: $height, s: $surface)")

                    if (context == null) {
                        return
                    }
                    // If creation yields null, a toast is shown and mediaPlayer stays null, so
                    // neither loop starts for this surface.
                    mediaPlayer = MediaPlayer.create(context, Uri.fromFile(videoFile)).also {
                        if (it == null) {
                            context.toastLong("Can't play video")
                            return
                        }
                    }

                    val mediaPlayer = mediaPlayer!!

                    // Wraps the SurfaceTexture in a Surface so the player renders its frames into
                    // the TextureView.
                    Surface(surface).also { mediaPlayer.setSurface(it); it.release() }
                    // Records the video size, starts playback when autoPlay is set, and reports
                    // width divided by height, e.g. 1920x1080 gives about 1.78.
                    mediaPlayer.setOnPreparedListener {
                        videoWidth = it.videoWidth
                        videoHeight = it.videoHeight
                        if (autoPlay) {
                            it.start()
                        }
                        handlerOnAspectRatioChanged?.invoke(
                            this@VideoPlayerControllerViewPlusMediaPLayer,
                            it.videoWidth.toFloat() / it.videoHeight
                        )
                    }
                    mediaPlayer.setOnCompletionListener {
                        Log.e(TAG, "mediaPlayer.OnCompletionListener(time: ${it.currentPosition})")
                        // 0 pauses on the last frame, 1 pauses at the start, 2 rewinds and plays
                        // again; any other value leaves the player as it stopped. SEEK_CLOSEST,
                        // available from API 26, seeks to the exact time instead of a sync frame.
                        when (completeBehaviour) {
                            0 -> {
                                isPaused = true
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    mediaPlayer.seekTo(it.duration.toLong(), MediaPlayer.SEEK_CLOSEST)
                                } else {
                                    mediaPlayer.seekTo(it.duration)
                                }
                            }
                            1 -> {
                                isPaused = true
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    mediaPlayer.seekTo(0L, MediaPlayer.SEEK_CLOSEST)
                                } else {
                                    mediaPlayer.seekTo(0)
                                }
                            }
                            2 -> {
                                isPaused = false
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    mediaPlayer.seekTo(0L, MediaPlayer.SEEK_CLOSEST)
                                } else {
                                    mediaPlayer.seekTo(0)
                                }
                                it.start()
                            }
                        }
                    }
                    // Only logs; returning true marks the error as handled, so MediaPlayer does
                    // not go on to call the completion listener.
                    mediaPlayer.setOnErrorListener { mp, what, extra ->
                        val whatText = when (what) {
                            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "MEDIA_ERROR_SERVER_DIED"
                            MediaPlayer.MEDIA_ERROR_UNKNOWN -> "MEDIA_ERROR_UNKNOWN"
                            else -> "what($what)"
                        }
                        val extraText = when (extra) {
                            MediaPlayer.MEDIA_ERROR_SYSTEM -> "MEDIA_ERROR_SYSTEM(low-level system error)"
                            MediaPlayer.MEDIA_ERROR_TIMED_OUT -> "MEDIA_ERROR_TIMED_OUT"
                            // Bitstream is conforming to the related coding standard or file spec
                            // but the media framework does not support the feature.
                            MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "MEDIA_ERROR_UNSUPPORTED"
                            MediaPlayer.MEDIA_ERROR_IO -> "MEDIA_ERROR_IO"
                            MediaPlayer.MEDIA_ERROR_MALFORMED -> "MEDIA_ERROR_MALFORMED"
                            else -> "extra($extra)"
                        }
                        Log.e(TAG, "mediaPlayer.setOnErrorListener($whatText, $extraText)")
                        true
                    }
                    // Logs informational events such as buffering and rendering start; returning
                    // true marks them handled.
                    mediaPlayer.setOnInfoListener { mp, what, extra ->
                        val whatText = when (what) {
                            MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING -> "MEDIA_INFO_BAD_INTERLEAVING"
                            MediaPlayer.MEDIA_INFO_BUFFERING_END -> "MEDIA_INFO_BUFFERING_END"
                            MediaPlayer.MEDIA_INFO_BUFFERING_START -> "MEDIA_INFO_BUFFERING_START"
                            MediaPlayer.MEDIA_INFO_METADATA_UPDATE -> "MEDIA_INFO_METADATA_UPDATE"
                            MediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH -> "MEDIA_INFO_NETWORK_BANDWIDTH"
                            MediaPlayer.MEDIA_INFO_NOT_SEEKABLE -> "MEDIA_INFO_NOT_SEEKABLE"
                            MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT -> "MEDIA_INFO_SUBTITLE_TIMED_OUT"
                            MediaPlayer.MEDIA_INFO_UNKNOWN -> "MEDIA_INFO_UNKNOWN"
                            MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE -> "MEDIA_INFO_UNSUPPORTED_SUBTITLE"
                            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> "MEDIA_INFO_VIDEO_RENDERING_START"
                            MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING -> "MEDIA_INFO_VIDEO_TRACK_LAGGING"
                            else -> "what($what)"
                        }
                        Log.w(TAG, "mediaPlayer.setOnInfoListener($whatText, extra:$extra)")
                        true
                    }

                    // The frame loop is re-armed only here, after a player exists, because
                    // timerPulse stops as soon as mediaPlayer is null.
                    stopPulse = false
                    timerPulse()
                    runUpdatingBitmap()
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                    Log.w(TAG, "onSurfaceTextureUpdated(time: ${surface.timestamp})")
                }

                // Clears the surface fields and takes the player out of mediaPlayer before
                // stopping it, so the next timerPulse finds no player and stops re-posting.
                // Returning true lets TextureView release the SurfaceTexture itself.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    surfaceTexture = null
                    surfaceWidth = null
                    surfaceHeight = null
                    if (mediaPlayer == null) {
                        return true
                    }
                    val mp = mediaPlayer!!
                    mediaPlayer = null
                    try {
                        mp.stop()
                        mp.release()
                    } catch (e: Exception) {
                        Log.e(TAG, "onSurfaceTextureDestroyed() mediaPlayer stop ar release error $e")
                    }
                    return true
                }

                // Only records the new size; the player keeps rendering into the same
                // SurfaceTexture.
                override fun onSurfaceTextureSizeChanged(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                    surfaceTexture = surface
                    surfaceWidth = width
                    surfaceHeight = height

                    Log.w(TAG, "onSurfaceTextureSizeChanged(w: $width, h: $height, s: $surface)")
                }
            }
        textureView.surfaceTextureListener = textureListener
        // If the view already has a surface, the available callback will not fire again, so it is
        // invoked directly with zero sizes; the null check keeps a second player from being
        // created.
        if (textureView.isAvailable && mediaPlayer == null) {
            textureListener?.onSurfaceTextureAvailable(textureView.surfaceTexture ?: return, 0, 0)
        }

        // Any touch on the video toggles the controller and consumes the event.
        textureView.setOnTouchListener { v, event ->
            toggleController()
            true
        }
        // Returns the inverse of nextPlaying after acting on it, and nextPlaying unchanged when
        // there is no player or a call throws. A position within 100 ms of the end rewinds before
        // starting, e.g. 4950 of 5000.
        setOnClickPlayPause { v, nextPlaying ->
            val mp = mediaPlayer ?: return@setOnClickPlayPause nextPlaying
            try {
                if (nextPlaying) {
                    if (
                        mp.currentPosition
                        > mp.duration - 100L
                    ) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mp.seekTo(0L, MediaPlayer.SEEK_CLOSEST)
                        } else {
                            mp.seekTo(0)
                        }
                    }
                    mp.start()
                } else if (mp.isPlaying) {
                    mp.pause()
                }
                return@setOnClickPlayPause nextPlaying.not()
            } catch (e: Exception) {
                Log.w(TAG, "playButton.setOnClickPlayPause error: $e")
                return@setOnClickPlayPause nextPlaying

            } finally {
                // The finally block resets the hide timer even when the player call throws, but
                // not when there is no player, because that case returns before the try.
                invalidateLiveTime()
            }
        }
        // Seeks using this view's progress property times the duration rather than the callback's
        // progress argument, e.g. 0.25 of 8000 ms seeks to 2000 ms.
        setOnSeek { seekBar, progress ->
            val mp = mediaPlayer ?: return@setOnSeek
            try {
                val dur = mp.duration
                val to = this@VideoPlayerControllerViewPlusMediaPLayer.progress * dur.toDouble()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mp.seekTo(to.toLong(), MediaPlayer.SEEK_CLOSEST)
                } else {
                    mp.seekTo(to.toInt())
                }
                invalidateLiveTime()
            } catch (e: Exception) {
                Log.w(TAG, "seekBar.onProgressChanged error: $e")
            }
        }
    }

    /**
     * Scratch rectangles and the offscreen bitmap and canvas are kept in fields so that drawBack
     * does not allocate them on every draw.
     */
    private val thisRect = Rect()
    private val bmRect = Rect()
    private var textureViewTimestamp = -1L
    private val textureRect = Rect()
    private val backRect = RectF()
    private var proxyBitmap: Bitmap? = null
    private var proxyCanvas: Canvas? = null
    /**
     * Draws the background as the matching crop of the video frame under this view, masked to a
     * rounded rectangle and tinted; nothing is drawn until the bitmap loop has produced
     * backgroundBitmap.
     */
    override fun drawBack(cs: Canvas?) {
        // The /2*2 cancels, so r is the smaller side. Example: 400x100 gives r 100 and radius
        // min(100, 300*0.2)/2 = 30; when width <= height the second term is 0 and the corners are
        // square.
        val r = Math.min(width, height).toFloat() / 2f * 2f
        val radius = Math.min(r, (width.toFloat() - r) * .2f) * .5f

        backRect.left = .0f
        backRect.top = .0f
        backRect.right = width.toFloat()
        backRect.bottom = height.toFloat()

        getGlobalVisibleRect(thisRect)

        if (backgroundBitmap != null) {
            val tv = vvr?.get()

            tv?.let {
                // Moves this view's global rect into texture-view coordinates, then scales it by
                // the bitmap-to-texture ratio to get the source crop. Example: texture 1080 wide,
                // bitmap 128, offset 540 gives a left of 64. Without a view, bmRect keeps its
                // previous value.
                it.getGlobalVisibleRect(textureRect)
                thisRect.left -= textureRect.left
                thisRect.top -= textureRect.top
                thisRect.right -= textureRect.left
                thisRect.bottom -= textureRect.top

                val kx = backgroundBitmap!!.width.toFloat() / textureRect.width()
                val ky = backgroundBitmap!!.height.toFloat() / textureRect.height()

                bmRect.left = (thisRect.left * kx).toInt()
                bmRect.top = (thisRect.top * ky).toInt()
                bmRect.right = (thisRect.right * kx).toInt()
                bmRect.bottom = (thisRect.bottom * ky).toInt()
            }

            // The offscreen bitmap is recreated only when the view size changes, so its size
            // always matches backRect.
            if (proxyBitmap == null || proxyBitmap!!.width != backRect.width().toInt() || proxyBitmap!!.height != backRect.height().toInt()) {
                proxyBitmap =
                    Bitmap.createBitmap(
                        backRect.width().toInt(),
                        backRect.height().toInt(),
                        Bitmap.Config.ARGB_8888
                    )
                proxyCanvas = Canvas(proxyBitmap!!)
            }
            // Blurs in place at most once per frame; below API 17 the frame is drawn unblurred.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (bitmapBlured.not()) {
                    bitmapBlured = true
                    blur(backgroundBitmap!!)
                }
            }

            // Three passes: SRC paints the rounded rectangle as an alpha mask, SRC_IN draws the
            // crop only where that mask is opaque, and SRC_OVER lays the tint on top. The paint
            // colour is then put back to backColor.
            proxyCanvas?.let {
                backgroundPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
                it.drawRoundRect(backRect, radius, radius, backgroundPaint)

                backgroundPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                it.drawBitmap(backgroundBitmap!!, bmRect, backRect, backgroundPaint)

                backgroundPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
                backgroundPaint.color = backTintColor
                it.drawRoundRect(backRect, radius, radius, backgroundPaint)
                backgroundPaint.color = backColor
            }

            if (proxyBitmap != null && cs != null) {
                cs.drawBitmap(proxyBitmap!!, null, backRect, backgroundPaint)
            }
        }
    }

    /**
     * Cancels any earlier loop first so only one runs. Every 33 ms (1000/30 in integer math) it
     * copies the texture's frame when its timestamp has changed, and resets bitmapBlured so that
     * drawBack blurs the new frame.
     */
    fun runUpdatingBitmap() {
        updateBitmapLoop?.cancel()
        updateBitmapLoop = MainScope().launch(Dispatchers.Main) {
            if (!isActive) {
                return@launch
            }
            delay(1000 / 30L)

            while (true) {
                vvr?.get()?.let {tv ->
                    if (tv.isAvailable) {
                        if (textureViewTimestamp != tv.surfaceTexture?.timestamp) {
                            var bm = backgroundBitmap
                            if (bm != null) {
                                try {
                                    // Reuses the existing bitmap, so later frames keep the size
                                    // chosen on the first copy.
                                    tv.getBitmap(bm)
                                    bitmapBlured = false
                                } catch (e: Exception) {
                                    Log.e(TAG, "tv.getBitmap(bm) error $e")
                                }
                            } else {
                                try {
                                    // The first copy is 128 px wide with the view's aspect ratio
                                    // kept, e.g. a 1080x1920 view gives 128x228.
                                    bm = tv.getBitmap(128, (128f * tv.height / tv.width).roundToInt())
                                    bitmapBlured = false
                                } catch (e: Exception) {
                                    Log.e(TAG, "bm = tv.getBitmap(128, 128) error $e")
                                }
                            }
                            // The timestamp is stored even when the copy failed, so a failing
                            // frame is not retried until a new one arrives.
                            textureViewTimestamp = tv.surfaceTexture?.timestamp ?: -1L
                            backgroundBitmap = bm
                        }
                    }
                }
                if (isActive) {
                    delay(1000 / 30L)
                } else {
                    return@launch
                }
            }

        }
    }

    /**
     * Releases the player and cancels the bitmap loop, detaches the listener so later surface
     * callbacks cannot create a new player, destroys the blur helper and recycles the offscreen
     * bitmap.
     */
    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
        stopPulse = true
        updateBitmapLoop?.cancel()
        updateBitmapLoop = null
        textureListener = null
        vvr?.get()?.let { tv ->
            tv.surfaceTextureListener = null
        }
        rs?.destroy()
        rs = null
        bitmapBlured = false
        textureViewTimestamp = -1L
        proxyBitmap?.recycle()
        proxyBitmap = null
        proxyCanvas = null
    }

    private var durationText: String = ""
    /**
     * Position read on the previous pulse; it gates the progress updates below.
     */
    private var ptime = 0
    /**
     * Runs once per frame while a player exists and stopPulse is false, re-posting itself at the
     * end; it syncs the controller with the player and drives auto-hide.
     */
    fun timerPulse() {
        if (stopPulse) return

        val mp = mediaPlayer ?: return

        val ptime: Int
        val duration: Int
        // If the player throws here, the method returns without re-posting, which ends the frame
        // loop.
        try {
            ptime = mp.currentPosition
            duration = mp.duration
        } catch (e: Exception) {
            Log.w(TAG, "tick () " + e.localizedMessage)
            return
        }
        // Keeps isPaused matched to whether the player is actually playing, including after
        // completion or external pauses.
        if (!mp.isPlaying && isPaused.not()) {
            isPaused = true
        } else if (mp.isPlaying && isPaused) {
            isPaused = false
        }
        // While the slider is held, progress is left to the user's drag.
        if (sliderIsDown.not()) {
            // Progress only moves forward, except near the start. After a seek back from 4000 to
            // 1000, that pulse is skipped, but 1000 is stored below, so the next pulse at 1033
            // updates progress.
            if (this.ptime < 100 || this.ptime < ptime)
                progress = Math.min(Math.max(ptime.toFloat() / duration, 0f), 1f)
            if (this.ptime != ptime) {
                Log.w(TAG, "pulse $ptime <- ${this.ptime} (duration: $duration)")
                this.ptime = ptime
            }
        }
        this.ptime = ptime
        // Text is reassigned only when the formatted time changes, not on every frame.
        text.let { oldText ->
            val newText = ptime.msToText()
            if (oldText != newText) {
                text = newText
            }
        }
        durationText.let { oldText ->
            val newText = duration.msToText()
            if (oldText != newText) {
                durationText = newText
            }
        }
        // Auto-hide runs before the next frame is posted; invalidate then redraws with the new
        // progress, text and background.
        liveTimePulse()
        Choreographer.getInstance().postFrameCallback { timerPulse() }
        invalidate()
    }
}
