/*
 * Shows a list of image and video entries as ViewPager pages, keeping each page's views and player
 * in a references object stored on its entry. instantiateItem inflates a page with an ImageView
 * and a TextureView, registers the references as the texture listener, and sizes the video view
 * against containerAspectRatio, which page 0 sets. Images are decoded on a worker thread and faded
 * in on the main thread; videos use a reused MediaPlayer that is prepared at once or later through
 * onInstantiatedOnceCallback, then scaled with a Matrix and looped. Integer states per entry order
 * the calls: images go 0 idle, 1 loading, 2 shown, 3 failed; videos go 0 idle, 1 loading, 2
 * playing, 3 paused.
 */
package com.lanreno.app.gallery

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.lanreno.app.TextureLoader
import com.lanreno.app.api.MediaType

import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

import kotlin.random.Random

/**
 * dataSource is shared with callers. Every index-based method below returns silently when the
 * index is out of range or the entry has no viewsReference, so calls for pages that are not
 * instantiated do nothing.
 */
class GalleryItemPagerAdapter(
    private val context: Context,
    val dataSource: ArrayList<ImageVideoData>
) : PagerAdapter() {
    /**
     * Read here only by the page-0 image callback, which starts video 0 only while this is still
     * 0.
     */
    var currentPageIndex = 0
    /**
     * Height divided by width of the pager area. instantiateItem sets it from page 0 and sizes
     * every later page's video view against it.
     */
    var containerAspectRatio = 1.5f
    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    companion object {
        val TAG = "CameraAR-gipa"
    }

    /**
     * The end action is attached through withEndAction only when one is given.
     */
    fun fadeTo(view: View, alph: Float = 0f, delay: Long = 0, dur: Long = 400, endAction: (() -> Any)?) {
        view.animate()
            .alpha(alph)
            .setStartDelay(delay)
            .setDuration(dur)
            .apply{if (endAction != null){ withEndAction { endAction() } }}
            .start()
    }

    /**
     * Releases the page's player and clears the entry's references before removing the view, so
     * later index-based calls on this entry see no references and return.
     */
    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        Log.w(TAG,"destroyItem[$position]")
        if (position >= dataSource.size || position < 0)  return
        if (dataSource[position].viewsReference == null) return

        val viewPage = dataSource[position].viewsReference?.view ?: return
        // Drops the drawable so the decoded bitmap is no longer held by the view.
        dataSource[position].viewsReference?.imageView?.setImageResource(0)

        // isInstantiated false stops a pending completion restart from replaying on this page.
        dataSource[position].viewsReference?.videoIsPreparedState = 0
        dataSource[position].viewsReference?.isInstantiated = false
        // The player is stopped only while it is playing, then reset, released and nulled, so
        // nothing later touches a released player.
        if (dataSource[position].viewsReference?.mediaPLayer != null) {
            val mp = dataSource[position].viewsReference?.mediaPLayer!!
            if (mp.isPlaying) {
                mp.stop()
            }
            mp.reset()
            mp.release()
            dataSource[position].viewsReference?.mediaPLayer = null
        }
        dataSource[position].viewsReference = null
        collection.removeView(viewPage)
    }

    override fun getCount(): Int = dataSource.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val viewPage = inflater.inflate(R.layout.gallery_row_page, container, false)
        val glrImage = viewPage.findViewById<ImageView>(R.id.galleryRowPageImage)
        val glrVideo = viewPage.findViewById<TextureView>(R.id.galleryRowPageVideo)

        // The references receive the TextureView surface callbacks and are stored on the entry.
        // This is how the load, mute, pause and unload methods find this page's views.
        val references = GalleryRowPagerItemReferences(glrImage, glrVideo, viewPage as ViewGroup, dataSource[position])
        glrVideo.surfaceTextureListener = references
        dataSource[position].viewsReference = references

        container.addView(viewPage)
        Log.w(TAG, "instantiate[$position] metaId:${dataSource[position].id} container:${container.hashCode().toString(16)} viewPage:${viewPage.hashCode().toString(16)} ")

        val fullImagePath: String = dataSource[position].imagePath.replace("file://", "")
        // If the size cannot be read, the fallback Point(1,1) gives a ratio of 1.
        val size: Point = TextureLoader.readSize(fullImagePath, Int.MAX_VALUE) ?: Point(1,1)
        // The ratio is height over width. For example, a 1080x1920 image gives 1.78, which
        // clampedRatio caps at 1.5.
        val mURatio = size.y.toFloat()/size.x
        // the container ratio is capped at 1.5, the media ratio is kept as is
        val clampedRatio = if (mURatio > 1.5f) 1.5f else mURatio
        // The pager's measured width is used first; the view was just added to it. The decor view
        // width is the fallback. A result of 0 skips all sizing below.
        var parentWidth = (viewPage.parent as? ViewGroup)?.measuredWidth ?: {
            val activity = context as? Activity
            activity?.window?.decorView?.width ?: 0
        }.invoke()

        // Only page 0 sets the container ratio and resizes the pager. With a width of 1080 and a
        // clamped ratio of 1.5, the pager becomes 1080x1620.
        if (position ==  0) {
            containerAspectRatio = clampedRatio
            if (parentWidth != 0) {
                // make currentpagecontainer layoutparams according to parent container size and media size
                (viewPage.parent as ViewPager).layoutParams = FrameLayout.LayoutParams(
                    parentWidth,
                    (parentWidth * clampedRatio).toInt()
                )
                (viewPage.parent as ViewPager).requestLayout()
            }

            // Page 0's image loads right away. Once the bitmap is shown, video 0 starts only if
            // page 0 is still current.
            loadImage(position) {
                if (currentPageIndex == 0)
                    loadVideo(0,null)
                Unit
            }
        }

        // make new page container layoutparams as current one
        if (parentWidth != 0) {
            // Fits the video view inside the container while keeping the media's ratio. With
            // container 1.5, media 2.0 gives k 1.33 and 810x1620; media 1.0 gives k 0.67 and
            // 1080x1080.
            val k =
                mURatio / containerAspectRatio // media aspect ratio / container aspect ratio
            val params =
                if (mURatio > containerAspectRatio) {
                    FrameLayout.LayoutParams(
                        (parentWidth.toFloat() / k).toInt(),
                        (parentWidth.toFloat() * containerAspectRatio).toInt()
                    )
                } else if (mURatio < containerAspectRatio) {
                    FrameLayout.LayoutParams(
                        parentWidth,
                        (parentWidth * containerAspectRatio * k).toInt()
                    )
                } else {
                    FrameLayout.LayoutParams(
                        parentWidth,
                        (parentWidth * containerAspectRatio).toInt()
                    )
                }
            // The video view is centred in the page, so a narrower view shows equal margins on
            // both sides.
            params.gravity = Gravity.CENTER

            glrVideo.layoutParams = params
            glrVideo.requestLayout()
        }

        return viewPage
    }

    /**
     * instantiateItem returns the page view itself, so the same object yields equal strings.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view.toString() == obj.toString()
    }

    /**
     * Guarded by imageIsPreparedState 0, so repeat calls while the image is loading, shown or
     * failed do nothing until unloadImage resets the state.
     */
    fun loadImage(index: Int, onLoad: ((bitmap: Bitmap) -> Any)?) {
        if (index >= dataSource.size || index < 0) return
        if (dataSource[index].viewsReference == null) return
        if (dataSource[index].viewsReference!!.imageIsPreparedState != 0) return
        dataSource[index].viewsReference!!.imageIsPreparedState = 1
        val fullImagePath = dataSource[index].imagePath.replace("file://", "")
        var image: Bitmap? = null
        // The random suffix only names the thread in logs.
        val snum = Random.nextInt(100, 999)
        val name = "galleryLoadImage_$snum"
        // The thread captures this references object, so it keeps working on it even if
        // destroyItem later clears the entry.
        val viewRef = dataSource[index].viewsReference!!
        val loaderThread = Thread({
            Log.w(TAG, "loading bitmap thread(\"$name\") enter")
            try {
                val url = URL("file://$fullImagePath")
                val conn = url.openStream()
                // use closes the stream. If decodeStream returns null, the state becomes 3 below.
                image = conn.use { BitmapFactory.decodeStream(it) }
            } catch (e: MalformedURLException) {
                Log.e(TAG, "GALLERY-IMAGE-ERROR-url $e")
            } catch (e: IOException) {
                Log.e(TAG, "GALLERY-IMAGE-ERROR-io $e")
            }
            if (image != null) {
                // View changes are posted to the main looper. Alpha is set to 0 first so the
                // bitmap fades in from invisible.
                Handler(Looper.getMainLooper()).post {
                    viewRef.imageIsPreparedState = 2
                    viewRef.imageView.setImageBitmap(image)
                    viewRef.imageView.alpha = 0f
                    fadeTo(viewRef.imageView, 1f, 0, 300, null)
                    onLoad?.invoke(image!!)
                }
            } else {
                // It is an error
                viewRef.imageIsPreparedState = 3
            }
            // Logged on both the success and failure paths before the thread ends.
            Log.w(TAG, "loading bitmap thread(\"$name\") exit")
        }, name)
        loaderThread.start()
    }

    /**
     * markerAspectRatio is only logged. The player is created once per references object and
     * reused. The setup lambda resets it, sets the path, prepares asynchronously and installs
     * listeners, and it runs now or once the references are instantiated.
     */
    fun loadVideo(index: Int, onLoad: ((mp: MediaPlayer) -> Any)?, markerAspectRatio: Point? = null) {
        Log.w(TAG, "loadVideo($index, callback, $markerAspectRatio) enter")
        if (index >= dataSource.size || index < 0) return
        val viewRef = dataSource[index].viewsReference ?: return

        val videoPath = dataSource[index].videoPath
        val videoTexture = viewRef.videoView
        if (viewRef.mediaPLayer == null) {
            viewRef.mediaPLayer = MediaPlayer()
            // A new player is attached to the references' s only when s is already set.
            if (viewRef.s != null) {
                viewRef.mediaPLayer!!.setSurface(viewRef.s)
                Log.w(TAG, "loadVideo($index, callback, $markerAspectRatio) mediaPLayer.setSurface(${viewRef.s})")
            }
        }
        val mainMediaPlayer = viewRef.mediaPLayer!!
        // If setDataSource or prepareAsync throws, the labelled return leaves the lambda with no
        // listeners installed and the state still at 1.
        val onInstantiatedCallback: () -> Unit = onInstantiatedCallback@{
            Log.w(TAG, "playInstructions enter videoPath: \"$videoPath\" ")
            mainMediaPlayer.reset()
            Log.w(TAG, "playInstructions mediaPLayer.reset() videoPath: \"$videoPath\"")
            try {
                mainMediaPlayer.setDataSource(videoPath)
                mainMediaPlayer.prepareAsync()
            } catch (e:Exception) {
                Log.e(TAG, "playInstructions mediaPLayer.setDataSource(\"$videoPath\"), prepareAsync() exception: $e")
                return@onInstantiatedCallback
            }
            Log.w(TAG, "playInstructions mediaPLayer.setDataSource(\"$videoPath\"), prepareAsync() success")
            // The prepared listener fades the view in, starts playback, marks state 2, and only
            // then applies mute, which is ignored below state 2.
            mainMediaPlayer.setOnPreparedListener { mp ->
                Log.w(TAG, "mediaPLayer.setOnPreparedListener enter videoPath: \"$videoPath\"")
                fadeTo(videoTexture, 1f, 0, 400, null)
                mp.start()
                viewRef.videoIsPreparedState = 2
                mute(dataSource[index].isMuted, index)

                val scaleX: Float = mp.videoWidth.toFloat()
                val scaleY: Float = mp.videoHeight.toFloat()
                var vW = scaleX
                var vH = scaleY

                // scaleX, scaleY can became from 0 for first time for some reason.
                // We will use it in VideoView transform
                // Let have some safe defaults
                val screenAspectRatio: Float =
                    videoTexture.width.toFloat() / videoTexture.height.toFloat()
                // Zero video sizes are replaced from the view's ratio. For a 1080x1620 view (ratio
                // 0.67) with both sizes zero, the portrait branch gives 683x1024.
                when {
                    scaleX <= 0 && scaleY > 0 -> {
                        vW = screenAspectRatio * scaleY
                        vH = scaleY
                    }
                    scaleX > 0 && scaleY <= 0 -> {
                        vW = scaleX
                        vH = scaleX / screenAspectRatio
                    }
                    scaleX <= 0 && scaleY <= 0 -> {
                        if (videoTexture.width > videoTexture.height) {
                            vW = 1024f
                            vH = 1024f / screenAspectRatio
                        } else {
                            vW = 1024f * screenAspectRatio
                            vH = 1024f
                        }
                    }
                }
                // Both k and K are width over height here, the inverse of the height-over-width
                // ratios in instantiateItem.
                val k = vW / vH // media aspect ratio
                val K = screenAspectRatio // container aspect ratio
                val matrix = Matrix()
                // The same index selects the dataSource entry and the arMap entry. The first
                // mediaContent id picks the media type that chooses the scaling.
                val fullModel = dataSource[index].fullModel!!
                val mediaIndex = fullModel.arMap!![index].mediaContent[0]
                val mediaItem = fullModel.mediaTable!![mediaIndex]
                // kA doubles the frame's width-to-height ratio. A vertical scale of 2 pivoted at
                // the top edge stretches the top half of the frame over the view.
                if (mediaItem.type == MediaType.AR_ALPHA_V_VIDEO.value || mediaItem.type == MediaType.EFFECT_V.value) {
                    var kA = (mp.videoWidth.toFloat() * 2f / mp.videoHeight.toFloat())
                    if (kA > K) {
                        matrix.setScale(
                            kA / K,
                            2f,
                            kA / K * 0.5f * videoTexture.width,
                            0f
                        )
                    } else {
                        matrix.setScale(1f, K / kA * 2f, 0f, K / kA * 0.5f * videoTexture.height)
                    }
                } else if (mediaItem.type == MediaType.AR_ALPHA_VIDEO.value || mediaItem.type == MediaType.EFFECT_H.value) {
                    // kA halves the width-to-height ratio. In the else branch, a horizontal scale
                    // of 2 pivoted at x 0 stretches the left half of the frame over the view.
                    var kA = (mp.videoWidth.toFloat() * 0.5f / mp.videoHeight.toFloat())
                    if (kA > K) {
                        matrix.setScale(
                            2 * kA / K,
                            1f,
                            kA / K * 0.5f * videoTexture.width,
                            0f
                        )
                    } else {
                        matrix.setScale(2f, K / kA, 0f, K / kA * 0.5f * videoTexture.height)
                    }
                } else {
                    val w = videoTexture.width
                    val h = videoTexture.height
                    // The video is wider than the view, so it is widened about the centre by k/K,
                    // capped at 1920 px. A 1920x1080 video in a 1080x1620 view gives k 1.78 and K
                    // 0.67, so sw is 1920 and sx is 1.78.
                    if (k > K) {// container is taller then media (zoom into height, scroll x)
                        val sw = Math.min(
                            videoTexture.width
                                .toFloat() * (k / K),
                            1920f
                        )
                        val sx = sw / videoTexture.width.toFloat()
                        val sy = 1f // it's scaled already due scaleY for new kS
                        val px = videoTexture.width * 0.5f
                        val py = 0f // it's scaled already due scaleY for new kS
                        Log.w(
                            TAG,
                            "GALLERY-VIDEO-FILL(video.size: ${vW}x${vH}, view.size: ${videoTexture.width}x${videoTexture.height}) k = $k, K = $K\n[sx: $sx, sy: 1, px: $px), py: 0]\nTextureView.width / height: [$w / $h]\nvideo.w / H: [$vW / $vH] scaledVideoWidth: $sw"
                        )
                        matrix.setScale(
                            sx,
                            sy,
                            px,
                            py
                        )
                    } else {// container is wider then media (zoom into width, scroll y)
                        // The video is narrower than or equal to the view, so it is stretched
                        // vertically about the centre. A 1080x1920 video in a 1080x1620 view gives
                        // sy = 0.67 / 0.56 = 1.19.
                        val sx = 1f
                        val sy = K / k
                        val px = videoTexture.width * 0.5f
                        val py = videoTexture.height * 0.5f
                        Log.w(
                            TAG,
                            "GALLERY-VIDEO-FILL2(video.size: ${vW}x${vH}, view.size: ${videoTexture.width}x${videoTexture.height}) k = $k, K = $K\n[sx: 1, sy: ${sy}, px: $px), py: $py]\nTextureView.width / height: [$w / $h]\nvideo.w / H: [$vW / $vH]"
                        )
                        matrix.setScale(
                            sx,
                            sy,
                            px,
                            py
                        )
                    }
                }
                // The caller's callback runs before the transform is applied.
                onLoad?.invoke(mp)
                videoTexture.setTransform(matrix)
                Log.w(TAG, "mediaPLayer.setOnPreparedListener exit videoPath: \"$videoPath\"")
            }
            // Loops playback: fade out, wait 800 ms on a worker thread, then restart on the main
            // thread. A pause (state 3) or unloadVideo/destroyItem (isInstantiated false) during
            // the wait cancels the restart.
            mainMediaPlayer.setOnCompletionListener {
                Log.w(TAG, "mediaPLayer.setOnCompletionListener() enter videoPath: \"$videoPath\"")
                fadeTo(videoTexture, 0f, 0, 400, null)
                val snum2 = Random.nextInt(100, 999)
                val nameSleepThread = "sleepThread_$snum2"
                val sleepingThread = Thread({
                    Log.w(TAG, "mediaPLayer.setOnCompletionListener thread($nameSleepThread) enter")
                    Thread.sleep(800)
                    Log.w(TAG, "mediaPLayer.setOnCompletionListener thread($nameSleepThread) sleep(800) complete")
                    if (viewRef.videoIsPreparedState == 2) { // if it's already prepared from parallel call or whatever
                        Handler(Looper.getMainLooper()).post {
                            Log.w(TAG, "mediaPLayer.setOnCompletionListener thread($nameSleepThread) sleep(800) post enter")
                            if (viewRef.isInstantiated) {
                                it.seekTo(0)
                                fadeTo(videoTexture, 1f, 0, 400, null)
                                viewRef.videoIsPreparedState = 2
                                it.start()
                                mute(dataSource[index].isMuted, index)
                            }
                        }
                    }
                }, nameSleepThread)
                sleepingThread.start()
                Log.w(TAG, "mediaPLayer.setOnCompletionListener() exit videoPath: \"$videoPath\"")
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mainMediaPlayer.setOnErrorListener { mediaPlayer, what, extra ->
                Log.e(TAG, "mediaPLayer.setOnErrorListener, video[$index] (mp:$mediaPlayer, what = $what, extra = $extra)")
                true
            }
            Log.w(TAG, "playInstructions exit videoPath: \"$videoPath\"")
        }

        // State 1 is set before either branch, so mute and pause ignore the page until it is
        // prepared.
        viewRef.videoIsPreparedState = 1 // in any case the video is now loading
        // for this widget is already instantiated with surface
        if (viewRef.isInstantiated) {
            onInstantiatedCallback.invoke()
        } else {
            // if not - will be instantiated by system, set callback
            viewRef.onInstantiatedOnceCallback = onInstantiatedCallback
        }
        // Logs the view size at call time, which may still be 0 before layout.
        Log.i(
            TAG,
            "loadVideo($index, callback, $markerAspectRatio) exit " +
            "(videoPath:\"videoPath\", videoSize: ${videoTexture.width}x${videoTexture.height})"
        )
    }

    /**
     * Called with the entry's isMuted flag: true sets volume 0 and false sets full volume. It does
     * nothing below state 2, which is why the prepared and restart paths call it again.
     */
    fun mute(sound: Boolean, index: Int) {
        if (index >= dataSource.size || index < 0) return
        if (dataSource[index].viewsReference == null) return
        if (dataSource[index].viewsReference!!.videoIsPreparedState < 2) return
        val volume = if (sound) 0f else 1f
        try {
            dataSource[index].viewsReference!!.mediaPLayer?.setVolume(volume, volume)
        } catch (e: Exception) {
            Log.e(TAG, "mediaPlayer setVolume error $e")
        }
    }

    /**
     * Acts only in state 2. It sets state 3 even when the player was not playing, so resumeVideo
     * will start it and the completion loop stops restarting.
     */
    fun pauseVideo(index: Int) {
        if (index >= dataSource.size || index < 0) return
        if (dataSource[index].viewsReference == null) return
        if (dataSource[index].viewsReference!!.videoIsPreparedState != 2) return
        val mp = dataSource[index].viewsReference!!.mediaPLayer ?: return
        if (mp.isPlaying) {
            mp.pause()
            Log.e(TAG, "pauseVideo($index) actually paused")
        } else {
            Log.e(TAG, "pauseVideo($index) already not played")
        }
        dataSource[index].viewsReference!!.videoIsPreparedState = 3
    }

    /**
     * Only a paused page (state 3) is restarted, then marked 2 again.
     */
    fun resumeVideo(index: Int) {
        if (index >= dataSource.size || index < 0) return
        if (dataSource[index].viewsReference == null) return
        if (dataSource[index].viewsReference!!.videoIsPreparedState != 3) return
        dataSource[index].viewsReference!!.mediaPLayer?.start()
        dataSource[index].viewsReference!!.videoIsPreparedState = 2
    }

    /**
     * Clears the bitmap and resets the state to 0, so a later loadImage decodes again.
     */
    fun unloadImage(index: Int) {
        if (index >= dataSource.size || index < 0) return
        if (dataSource[index].viewsReference == null) return
        if (dataSource[index].viewsReference!!.imageIsPreparedState == 0) return
        dataSource[index].viewsReference!!.imageView.setImageResource(0)
        dataSource[index].viewsReference!!.imageIsPreparedState = 0
    }

    /**
     * isInstantiated false stops pending loop restarts. It also makes the next loadVideo store its
     * setup as onInstantiatedOnceCallback instead of running it.
     */
    fun unloadVideo(index: Int) {
        if (index >= dataSource.size || index < 0) return
        if (dataSource[index].viewsReference == null) return
        dataSource[index].viewsReference!!.isInstantiated = false
        if (dataSource[index].viewsReference?.mediaPLayer == null) return
        val mp = dataSource[index].viewsReference!!.mediaPLayer!!
        mp.stop()
        mp.reset()
        mp.release()
        dataSource[index].viewsReference!!.mediaPLayer = null
        // A fresh player is attached to the same s and the state is reset to 0, so loadVideo can
        // prepare again on the existing surface.
        dataSource[index].viewsReference!!.mediaPLayer = MediaPlayer()
        dataSource[index].viewsReference!!.mediaPLayer?.setSurface(dataSource[index].viewsReference!!.s)
        dataSource[index].viewsReference!!.videoIsPreparedState = 0
    }
}
