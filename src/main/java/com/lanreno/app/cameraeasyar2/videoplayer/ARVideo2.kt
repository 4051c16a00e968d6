/*
 * Connects an AR video slot to a shared VideoPlayer found by a string key, so every playback call
 * goes through VideoPlayer.get(id) and does nothing when that lookup returns null. The constructor
 * registers the player and an event handler that turns ready, complete and error events into
 * setVideoStatus calls with 0, 1 and -1. Opening a file or stream stores the path and marks the
 * slot as opening. Playback starts once the player is ready and the marker is found, whichever
 * comes second. dispose sets a flag that makes later open and tracking calls return early, then
 * releases the player.
 */
package com.lanreno.app.cameraeasyar2.videoplayer

import android.util.Log
import cn.garretix.Vec2I
import cn.garretix.sdk.ARVideo
import com.lanreno.app.MyApp
import com.lanreno.app.SIGNAL_ON_VIDEO_COMPLETED
import com.lanreno.app.api.CategoryType
import com.lanreno.app.api.IndexModel
import com.lanreno.app.getStatParamsMarker
import com.lanreno.app.postValue
import com.lanreno.app.reportEvent
import kotlin.random.Random

class ARVideo2(data: IndexModel?, arMapIndex: Int, extra: String = "") : ARVideo(data, arMapIndex) {

    private var isDisposed = false

    var idRandomPart = 0
    var extra = ""

    val id : String
        get() {
            // The random part is added only for photo album items, so separate instances with the
            // same meta id and map index usually get different keys, for example "42-3-518204"
            // instead of "42-3".
            val isMergeWithForbiddenFolded = data?.meta?.category == CategoryType.PHOTO_ALBUM.value
            return if (isMergeWithForbiddenFolded) "${data?.meta?.id ?: "?"}-$arMapIndex-$idRandomPart$extra" else "${data?.meta?.id ?: "?"}-$arMapIndex$extra"
        }

    init {
        val activity = MyApp.currentActivity?.get()
        activity?.let {
            // These are set before id is first read below, because id is recomputed on every
            // access and the player is registered under that value. Without a current activity,
            // nothing is registered here.
            idRandomPart = Random.nextInt(0, 1_000_000)
            this.extra = extra

            VideoPlayer.get(id, it, 1).init()
                .setAutoGenerateTexture(false)
                .setOnEvent { map ->
                    if (map["isReady"] == true) {
                        // Marking prepared before reporting status 0 lets a later onFound start
                        // playback itself if the marker was not yet found.
                        isOpening = false
                        prepared = true
                        setVideoStatus(0)

                    } else if (map["isComplete"] == true) {
                        setVideoStatus(1)

                    } else if (map["isError"] == true) {
                        isOpening = false
                        setVideoStatus(-1)
                    }
                }

            this.arMapIndex     = arMapIndex
            this.data           = data
        }
    }


    override fun dispose() {
        Log.w(TAG, "ARVideo2($id) dispose()")
        // The flag is set first, so open, onFound and onLost calls that arrive after dispose
        // return early.
        setDisposed(true)

        VideoPlayer.get(id)?.release()

        sendVideoPlayEndSignalIfNeed(this)
    }

    override fun openVideoFile(path: String?, texid: Int) {
        if (isDisposed()) return

        if (path == null) return

        openStreamingVideo(path, texid)
    }

    /**
     * Transparent files take the same streaming path as normal files, with no separate handling.
     */
    override fun openTransparentVideoFile(path: String?, texid: Int) {
        if (isDisposed()) return

        if (path == null) return

        openStreamingVideo(path, texid)
    }

    override fun openStreamingVideo(url: String?, texid: Int) {
        if (isDisposed()) return

        // A null url is stored, and passed to the player, as an empty string.
        this.path = url ?: ""

        isOpening = true
        prepared  = false

        Log.w(TAG, "ARVideo2.openStreamingVideo(url:\"$url\", texid: $texid) VideoPlayer.get($id).setUrl().setTextureId()")

        VideoPlayer.get(id)
            ?.setUrl(url ?: "")
            ?.setTextureId(texid)

        sendVideoOpenSignalIfNeed(this, this.path)
    }

    override fun onFound() {
        if (isDisposed()) {
            Log.w(TAG, "ARVideo2($id) onFound() Early exit (is disposed)")
            return
        }

        // found is set before the prepared check, so the later ready event (status 0) can start
        // playback.
        found = true
        if (!prepared) {
            Log.w(TAG, "ARVideo2($id) onFound() Early exit (not prepared)")
            return
        }

        Log.w(TAG, "ARVideo2($id) .onFound() Play()")
        play()

        sendVideoResumeSignalIfNeed(this, path)
    }

    override fun onLost() {
        if (isDisposed()) return
        Log.w(TAG, "ARVideo2($id) onLost")

        found = false
        pause()

        sendVideoPauseSignalIfNeed(this)
    }

    override fun setVideoStatus(status: Int) {
        when (status) {
            1 -> {
                // Completion while the marker is lost is ignored entirely, so there is no loop
                // restart, VIDEO_VIEWED report or completion signal.
                if (!found) return

                Log.w(TAG, "ARVideo2($id) status become COMPLETED. getLoop(): ${getLoop()}")
                // If no player is registered, getLoop reports true, but play then does nothing.
                if (getLoop()) play()

                sendVideoPlayLoopSignalIfNeed(this)

                reportEvent("VIDEO_VIEWED", data.getStatParamsMarker(arMapIndex))
                SIGNAL_ON_VIDEO_COMPLETED.postValue(path)
            }
            -1 -> {
                Log.w(TAG, "ARVideo2($id) status become ERROR")
            }
            0 -> {
                // Ready while the marker is lost only logs; onFound starts playback later because
                // prepared is already true.
                if (!found) {
                    Log.w(TAG, "ARVideo2($id) status become READY. Early exit (not found)")
                    return
                }

                Log.w(TAG, "ARVideo2($id) status become READY. Play()")
                play()

                sendVideoPlayStartSignalIfNeed(this, path)

                reportEvent("VIDEO_VIEW", data.getStatParamsMarker(arMapIndex))
            }
            else -> Log.w(TAG, "ARVideo2($id) status become UNDEFINED")
        }
    }

    override fun isRenderTextureAvailable(): Boolean {
        // With no registered player, this returns false. The size, duration and position getters
        // below fall back to 0x0 and 0 in the same way.
        return VideoPlayer.get(id)?.isTextureAvailable ?: false
    }

    override fun getSize(): Vec2I = VideoPlayer.get(id)?.let { Vec2I(it.videoWidth(), it.videoHeight()) } ?: Vec2I(0, 0)

    override fun update() {
        VideoPlayer.get(id)?.updateFrame()
    }

    override fun play() {
        VideoPlayer.get(id)?.play()
    }

    override fun pause() {
        VideoPlayer.get(id)?.pause()
    }

    override fun duration(): Int = (VideoPlayer.get(id)?.durationMS?.toInt()) ?: 0

    fun getUVMatrix(): FloatArray? = VideoPlayer.get(id)?.UVMatrix

    override fun currentPosition() = (VideoPlayer.get(id)?.currentPositionMS?.toInt()) ?: 0

    override fun setMute(value: Boolean) {
        VideoPlayer.get(id)?.setMute(value)
    }

    override fun setLoop(value: Boolean) {
        Log.w(TAG, "ARVideo2.setLoop(${getLoop()}) ")
        VideoPlayer.get(id)?.setLoop(value)
    }

    override fun seekTo(value: Int) {
        VideoPlayer.get(id)?.seekTo(value.toLong())
    }

    fun getLoop(): Boolean {
        // Defaults to true when no player is registered under the current id.
        return VideoPlayer.get(id)?.getLoop() ?: true
    }

    override fun setDisposed(isDisposed: Boolean) {
        this.isDisposed = isDisposed
    }

    override fun isDisposed(): Boolean {
        return isDisposed
    }

    override fun firstFrameReady(): Boolean = VideoPlayer.get(id)?.player?.getFirstFrameReady() ?: false

    override fun secondFrameReady(): Boolean = VideoPlayer.get(id)?.player?.getSecondFrameReady() ?: false
}
