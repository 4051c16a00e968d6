/*
 * Attaches a TextureView's surface to a MediaPlayer and tracks its state. When the texture becomes
 * available, it is wrapped in a Surface and handed to the player. When the texture is destroyed,
 * the player is detached and the Surface is released. Counters and flags record sizes and frame
 * updates, and deinit resets them.
 */
package com.lanreno.app.onboarding.videoplayer

import android.graphics.Point
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import java.io.IOException

class TVListener (val mediaPLayer: MediaPlayer): TextureView.SurfaceTextureListener
{
    var surface: Surface? = null
    var surfaceTex: SurfaceTexture? = null
    var size: Point? = null
    var surfaceChangedCount = 0
    var sizeChangedCount = 0
    var isDestroyed = false
    var isAvailable = false
    // Resets fields only; the player and any existing Surface are left untouched.
    fun deinit()
    {
        surface = null
        surfaceTex = null
        size = null
        surfaceChangedCount = 0
        sizeChangedCount = 0
        isDestroyed = false
        isAvailable = false
    }
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int)
    {
        isAvailable = true
        // The first size counts as a change, so sizeChangedCount is 1 after this callback.
        sizeChangedCount++
        size = Point(width,height)
        this.surface = Surface(surface)
        // Player errors are printed and swallowed, so isAvailable stays true even if attaching
        // failed.
        try {
            mediaPLayer.setSurface(this.surface)
        }
        catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
        }
        catch (ex: SecurityException) {
            ex.printStackTrace()
        }
        catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }
        catch (ex: IOException) {
            ex.printStackTrace()
        }
    }
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean
    {
        try {
            // The player is detached first, so it no longer holds the Surface when it is released
            // below.
            mediaPLayer.setSurface(null)
        }
        catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }
        this.surface?.release()
        this.surface = null
        isAvailable = false
        isDestroyed = true
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int)
    {
        sizeChangedCount++
        size = Point(width,height)
    }
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture)
    {
        // Runs once per new frame, keeping the latest texture and counting frames.
        surfaceTex = surface
        surfaceChangedCount++
    }
}
