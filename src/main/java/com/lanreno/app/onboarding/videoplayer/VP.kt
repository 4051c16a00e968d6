/*
 * Drives a MediaPlayer that draws into a TextureView. Setters set the url, view, id, strategy and
 * align, and play, pause and seek call open() first, which builds the player lazily. play()
 * installs a size-change listener that scales the view by a matrix, either to the video's ratio or
 * not at all, pivoted at the align point. setId puts the instance in the shared registry that a
 * VideoTimeListener thread polls. close() stops that listener, drops the registry entry and
 * releases the player under the instance's lock.
 */
package com.lanreno.app.onboarding.videoplayer

import android.graphics.Matrix
import android.graphics.PointF
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.view.TextureView

import java.util.HashMap

class VP {

    /**
     * Pivot as fractions of the view's width and height: (0.5, 0.5) is the centre and (0, 0) the
     * top-left corner.
     */
    var align: PointF = PointF(0.5f, 0.5f)

    var id: String? = null
    var isOpen: Boolean = false
    var isResized: Boolean = false
    var listener: VideoTimeListener? = null
    var mediaPLayer: MediaPlayer? = null
    var onEnd: ((vp: VP) -> Void)? = null
    var onPrepare: ((vp: VP) -> Void)? = null
    var resizeStrategy: VPResizeStrategy = VPResizeStrategy.ASPECT
    var textureView: TextureView? = null
    var tvListener: TVListener? = null
    var url: String? = null

    /**
     * Has no effect unless open. Afterwards mediaPLayer and textureView are null, so a later
     * open() needs setView again and builds a new player.
     */
    fun close(): Unit {
        if (!isOpen) return
        Log.w("timer", "mediaPLayer?.stop()")
        listener?.stopListening()
        listener = null
        val i: String? = id
        // Removing the entry lets the polling thread in VideoTimeListener exit. It reads the
        // position under this VP's lock, so it never reads a released player.
        if (i != null) VP.i.remove(i)
        synchronized(this) {
            mediaPLayer?.stop()
            mediaPLayer?.release()
            mediaPLayer = null
        }
        textureView = null
        isOpen = false
    }

    fun extraToString(extra: Int): String {
        return when (extra) {
            MediaPlayer.MEDIA_ERROR_IO -> "$extra (MEDIA_ERROR_IO)"
            MediaPlayer.MEDIA_ERROR_MALFORMED -> "$extra (MEDIA_ERROR_MALFORMED)"
            MediaPlayer.MEDIA_ERROR_TIMED_OUT -> "$extra (MEDIA_ERROR_TIMED_OUT)"
            MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "$extra (MEDIA_ERROR_UNSUPPORTED)"
            else -> extra.toString()
        }
    }

    /**
     * Returns without opening if the view, its context or the player is missing, so callers cannot
     * assume isOpen is true afterwards. MediaPlayer.create returns an already prepared player, or
     * null on failure.
     */
    fun open(): VP {
        if (isOpen) return this
        val textureViewl = textureView ?: return this
        val context = textureViewl.context ?: return this
        val uri: Uri? = Uri.parse(url)
        val mediaPlayer = mediaPLayer ?: MediaPlayer.create(context, uri)
        if (mediaPlayer == null) return this
        mediaPLayer = mediaPlayer

        val tvl = tvListener ?: TVListener(mediaPlayer)
        textureViewl.surfaceTextureListener = tvl

        isOpen = true

        return this
    }

    fun pause(): VP {
        open()

        Log.w("timer", "mediaPLayer?.pause()")
        mediaPLayer?.pause()

        return this
    }

    /**
     * Starts only when not already playing, so repeated calls do not restart playback; each call
     * installs the three listeners again.
     */
    fun play(): VP {

        open()
        if (mediaPLayer?.isPlaying == false) {
            Log.w("timer", "mediaPLayer?.start()")
            mediaPLayer?.start()
        }

        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        mediaPLayer?.setOnErrorListener { mp, what, extra ->
            Log.w("timer", "OnError what: ${whatToString(what)}, extra: ${extraToString(extra)}")
            true
        }

        mediaPLayer?.setOnPreparedListener { mp: MediaPlayer ->
            Log.w("timer", "OnPreparedListener ")
        }

        mediaPLayer?.setOnVideoSizeChangedListener { mp, videoWidth, videoHeight ->
            val widthg: Int = textureView?.width ?: 0
            val heightg: Int = textureView?.height ?: 0
            Log.w("timer", "OnVideoSizeChangedListener ($videoWidth, $videoHeight) TextureView ($widthg, $heightg) " +
                    "isResized: $isResized")

            // isResized is set only when the video and view sizes are all nonzero; with a zero the
            // scaling still runs and the next size change tries again.
            if (!isResized) {
                if (videoWidth != 0 && videoHeight != 0 && widthg != 0 && heightg != 0) {
                    isResized = true
                }

                if (resizeStrategy == VPResizeStrategy.ASPECT) {
                    updateScaleToFit(videoWidth, videoHeight)
                } else {
                    updateScsaleToNone(videoWidth, videoHeight)
                }
            }
        }

        return this
    }

    fun seek(time: Double): VP {
        open()

        // Seconds to truncated milliseconds: 2.5 gives 2500 and 1.0009 gives 1000.
        val duration = (time * 1000.0).toInt()

        Log.w("timer", "mediaPLayer?.seekTo($duration)")
        mediaPLayer?.seekTo(duration)

        return this
    }

    fun setAlign(alignX: Float, alignY: Float): VP {
        this.align = PointF(alignX, alignY)

        return this
    }
    /**
     * TextureView stretches the video to fill the view, so this shrinks one axis back to the
     * video's ratio. For a 1080x1920 view and a 1920x1080 video, the view ratio 0.5625 is below
     * the video ratio 1.78, so scaleX is 1 and scaleY is 0.316, giving a 1080x607 picture about
     * the align point.
     */
    fun updateScaleToFit(videoWidth: Int, videoHeight: Int) {
        // Returns only when both sizes are zero; a single zero becomes 1 through the max calls,
        // which keeps the ratios finite.
        if (videoWidth == 0 && videoHeight == 0) return
        val matrix = Matrix()

        val viewWidth: Float = Math.max(1f, textureView?.width?.toFloat() ?: 1f)
        val viewHeight: Float = Math.max(1f, textureView?.height?.toFloat() ?: 1f)

        val viewAspectRatio = viewWidth / viewHeight
        val videoAspectRatio = Math.max(1f, videoWidth.toFloat()) / Math.max(1f, videoHeight.toFloat())

        val scaleX =
            if (viewAspectRatio > videoAspectRatio) videoAspectRatio / viewAspectRatio
            else 1f

        val scaleY =
            if (viewAspectRatio > videoAspectRatio) 1f
            else viewAspectRatio / videoAspectRatio

        matrix.setScale(scaleX, scaleY, viewWidth * align.x, viewHeight * align.y)
        textureView?.setTransform(matrix)
    }

    /**
     * A scale of 1 is the identity about any pivot, so this clears an earlier transform and leaves
     * the video stretched over the whole view.
     */
    fun updateScsaleToNone(videoWidth: Int, videoHeight: Int) {
        if (videoWidth == 0 && videoHeight == 0) return
        val matrix = Matrix()
        val viewWidth: Float = Math.max(1f, textureView?.width?.toFloat() ?: 1f)
        val viewHeight: Float = Math.max(1f, textureView?.height?.toFloat() ?: 1f)
        matrix.setScale(1f, 1f, viewWidth * align.x, viewHeight * align.y)
        textureView?.setTransform(matrix)
    }

    fun whatToString(what: Int): String {
        return when (what) {
            MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> "$what (MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK)"
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "$what (MEDIA_ERROR_SERVER_DIED)"
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> "$what (MEDIA_ERROR_UNKNOWN)"
            else -> what.toString()
        }
    }

    /**
     * Replaces any VP already stored under this id; call it before setListener, which only starts
     * polling when an id is set.
     */
    fun setId(id: String): VP {
        this.id = id
        i[id] = this

        return this
    }

    fun setListener(listener: VideoTimeListener): VP {
        this.listener = listener

        val i = id ?: return this
        listener.startListen(i)

        return this
    }

    fun setMediaPLayer(mp: MediaPlayer): VP {
        mediaPLayer = mp

        return this
    }

    fun setOnEnd(onEnd: (VP) -> Void): VP {
        this.onEnd = onEnd
        return this
    }

    fun setOnPrepare(onPrepare: (VP) -> Void): VP {
        this.onPrepare = onPrepare
        return this
    }

    fun setResizeStrategy(resizeStrategy: VPResizeStrategy): VP {
        this.resizeStrategy = resizeStrategy

        return this
    }

    fun setUrl(url: String): VP {
        this.url = url

        return this
    }

    fun setView(textureView: TextureView): VP {
        this.textureView = textureView

        return this
    }

    companion object {
        /**
         * Registry of id to VP, read by VideoTimeListener threads to find the player to poll.
         */
        var i: HashMap<String, VP> = HashMap<String, VP>()
    }
}
