/*
 * Holds the image view, texture view and container for one gallery pager item, and ties a
 * MediaPlayer to the TextureView's surface as that surface appears and disappears. When the
 * surface becomes available, it is wrapped in a Surface and handed to any player already set, the
 * item is marked instantiated, and a one-shot callback fires. When the surface is destroyed, the
 * player and the Surface are released and the video state is reset. A player assigned after the
 * surface appears is not attached here, so the caller must set it on s itself.
 */
package com.lanreno.app.gallery

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.widget.ImageView
import java.io.IOException

class GalleryRowPagerItemReferences(
    val imageView: ImageView,
    val videoView: TextureView,
    val view: ViewGroup,
    val data: ImageVideoData
) : TextureView.SurfaceTextureListener {

    companion object {
        val TAG = "CameraAR-grpir"
    }

    var imageIsPreparedState = 0
    /**
     * Reset to 0 when the surface is destroyed, because the player this state tracked is released
     * there.
     */
    var videoIsPreparedState = 0
    var s: Surface? = null
    var isInstantiated = false
    /**
     * Runs only on the next available surface after being set. If it is set after the surface
     * already exists, it waits until a new surface appears.
     */
    var onInstantiatedOnceCallback: (() -> Any)? = null

    var mediaPLayer: MediaPlayer? = null

    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        s = Surface(surface)
        Log.w(
            TAG,
            "onSurfaceTextureAvailable(${surface}) mediaPLayer: ${mediaPLayer} isMainThread: ${Looper.myLooper() == Looper.getMainLooper()} width: ${width}, height: ${height}"
        )
        try {
            // If no player exists yet, the surface is only kept in s for later use.
            mediaPLayer?.setSurface(s)
            isInstantiated = true
            // The callback runs only once, on the first available surface
            onInstantiatedOnceCallback?.invoke()
            onInstantiatedOnceCallback = null
            Log.w(
                TAG,
                "onSurfaceTextureAvailable(${surface}) mediaPLayer: ${mediaPLayer} isMainThread: ${Looper.myLooper() == Looper.getMainLooper()}"
            )
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "${e}")
        } catch (e: SecurityException) {
            Log.e(TAG, "${e}")
        } catch (e: IllegalStateException) {
            Log.e(TAG, "${e}")
        } catch (e: IOException) {
            Log.e(TAG, "${e}")
        } catch (e: Exception) {
            Log.e(TAG, "${e}")
        }
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        Log.w(TAG, "onSurfaceTextureSizeChanged ${width}x${height} surface: ${surface}")
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        isInstantiated = false
        // The player is detached and released before the Surface wrapper, so it no longer refers
        // to the surface when s is released.
        mediaPLayer?.setSurface(null)
        mediaPLayer?.release()
        mediaPLayer = null
        videoIsPreparedState = 0
        s?.release()
        s = null
        Log.w(
            TAG,
            "onSurfaceTextureDestroyed(${surface}) mediaPLayer: ${mediaPLayer}  isMainThread: ${Looper.myLooper() == Looper.getMainLooper()}"
        )
        // Returning true lets the TextureView release the SurfaceTexture, since nothing here draws
        // to it any longer.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }
}
