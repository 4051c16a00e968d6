/*
 * Declares the contract a video player backend offers its renderer: playback control and
 * callbacks, plus linking to a GL texture, per-frame updates and the UV matrix used to sample it.
 * build binds an instance and returns it for chaining.
 */
package com.lanreno.app.cameraeasyar2.videoplayer

import android.content.Context
import android.view.SurfaceView

interface IPlayerImpl {
    fun setUrl(url: String)
    fun setVideoSurfaceView(c: SurfaceView)
    fun setAutoGenerateTexture(value: Boolean)
    fun onError(callback: (Exception) -> Unit)
    fun onEvent(callback: ((Map<String, Any?>) -> Unit)?)

    fun build(c: Context): IPlayerImpl
    fun play()
    fun pause()
    fun prepare()
    fun release()
    fun releaseTexture()
    fun updateFrame(glTexture: Int? = null)
    fun linkToGlTexture(glTexName: Int?)
    fun setMute(v: Boolean)
    fun seekTo(ms: Long)
    fun width(): Int
    fun height(): Int

    fun getLoop(): Boolean
    fun setLoop(v: Boolean)
    fun getCurrentPosition(): Long
    fun getDuration(): Long?

    fun getTextureId(): Int?
    fun getUVMatrix(): FloatArray?
    fun getFirstFrameReady(): Boolean
    fun getSecondFrameReady(): Boolean
}
