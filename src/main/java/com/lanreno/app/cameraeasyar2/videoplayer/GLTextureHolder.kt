/*
 * Wraps a SurfaceTexture created on a given GL texture name, plus the Surface built on it, so a
 * producer can draw into the Surface and a caller holding the GL context can latch those frames
 * into the texture. The frame-available listener counts arrivals and copies the transform matrix
 * into uvmatrix, while updateFrame calls updateTexImage once per counted frame until the consumed
 * count catches up. release drops both objects and zeroes the counters; recreate rebinds to a new
 * texture name.
 */
package com.lanreno.app.cameraeasyar2.videoplayer

import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import com.lanreno.app.isMain
import java.lang.ref.WeakReference

class GLTextureHolder(glTexName: Int) {
    var glTextureName: Int? = null
    var surface: WeakReference<Surface>? = null
    private var surfaceTexture : WeakReference<SurfaceTexture>? = null
    var uvmatrix: FloatArray =
        floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, -1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 1f, 0f, 1f
        )
    var frameAvailableNumber = 0
    /**
     * Count of frames already latched by updateFrame; hasNextFrame compares it with
     * frameAvailableNumber.
     */
    private var lastUpdateFrameNumber : Int = 0
    private var availableTimeStamp = 0L

    /**
     * Strong references that keep the Surface and SurfaceTexture alive while the weak references
     * above are handed out; release drops them.
     */
    private var ssurfaceTexture: SurfaceTexture? = null
    private var ssurface: Surface? = null
    private var attemptCount : Int = 0

    init {
        create(glTexName)
    }

    private fun create(glTexName: Int)
    {
        val st = SurfaceTexture(glTexName)
        st.setOnFrameAvailableListener { surfaceTexture ->
            frameAvailableNumber++
            surfaceTexture.getTransformMatrix(uvmatrix)
            availableTimeStamp = surfaceTexture.timestamp
            // Throttles logging to callbacks 1 through 5 and then 61, 121 and so on.
            if (frameAvailableNumber < 6 || (frameAvailableNumber % 60) == 1)
                Log.w(TAG, "GLTextureHolder" + "gl.OnFrameAvailableListener, thread: ${Thread.currentThread().id} (isMain: ${
                    isMain(
                        Thread.currentThread()
                    )
                }), TexName: $glTexName, frameAvailable ${frameAvailableNumber}, timestamp: ${surfaceTexture.timestamp}")
        }

        val s = Surface(st)

        glTextureName = glTexName
        surface = WeakReference(s)
        surfaceTexture = WeakReference(st)

        ssurface = s
        ssurfaceTexture = st
        Log.w(TAG, "GLTextureHolder" + "gl.create() thread: ${Thread.currentThread().id} (isMain: ${
            isMain(
                Thread.currentThread()
            )
        })")
    }

    /**
     * Stays false until a frame-available callback reports a nonzero timestamp; release does not
     * reset it.
     */
    fun hasValidTimeStamp(): Boolean {
        return availableTimeStamp != 0L
    }

    fun hasNextFrame(): Boolean { return frameAvailableNumber > lastUpdateFrameNumber }

    fun recreate(glTexName: Int)
    {
        release()
        create(glTexName)
    }

    fun release(): Unit
    {
        surface?.get()?.release()
        surface = null
        surfaceTexture?.get()?.release()
        surfaceTexture = null
        glTextureName = null
        lastUpdateFrameNumber = 0

        frameAvailableNumber = 0

        ssurface = null
        ssurfaceTexture = null
    }

    /**
     * force only bypasses the outer gate; the inner check still needs pending frames, so force
     * with nothing pending does nothing. With 3 available and 1 consumed the loop latches twice
     * and logs multiple(2) on the first pass.
     */
    fun updateFrame(force: Boolean)
    {
        if (force || hasNextFrame())
        {
            if (lastUpdateFrameNumber < frameAvailableNumber)
            {
                while (lastUpdateFrameNumber < frameAvailableNumber)
                {
                    if (frameAvailableNumber - lastUpdateFrameNumber > 1)
                        Log.w(
                            TAG, "GLTextureHolder(texName: $glTextureName)" + ".updateFrame multiple(" + (frameAvailableNumber - lastUpdateFrameNumber) + ") updateTexImage in one updateFrame"
                        )
                    try
                    {
                        ssurfaceTexture?.updateTexImage()
                        ssurfaceTexture?.getTransformMatrix(uvmatrix)
                        lastUpdateFrameNumber++
                    }
                    catch (e: Exception)
                    {
                        Log.w(TAG, "GLTextureHolder" + ".updateFrame error: $e")
                        // After release the counters are 0 and the name is null, so later calls do
                        // nothing until recreate.
                        release()
                        return // unrecoverable exception
                    }
                }
            }
        }
    }

    companion object
    {
        val TAG = "CameraAR-glth"
    }
}
