/*
 * Implements IPlayerImpl around a GLTextureHolder, whose SurfaceTexture feeds frames into a GL
 * texture, and tracks whether a first frame has been consumed. build binds the instance to the
 * main looper; before that, and after release, the looper-gated calls return early. updateFrame,
 * called with a GL context current, links the given texture or, when none is linked, generates an
 * OES texture, then latches pending frames. A link requested off the main looper is posted to a
 * Handler on it, so linking itself runs on the main thread.
 */
package com.lanreno.app.cameraeasyar2.videoplayer

import android.content.Context
import android.opengl.GLES20
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceView
import com.lanreno.app.cameraeasyar2.gl.glPrintError

class ExoPlayerImpl : IPlayerImpl
{
    override fun getTextureId(): Int? =
        textureHolder?.glTextureName

    // Used until a holder is linked; read column-major, it maps texture coordinate v to 1 - v and
    // leaves u unchanged, so v = 0 samples row 1 and v = 1 samples row 0.
    override fun getUVMatrix(): FloatArray =
        textureHolder?.uvmatrix ?: floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, -1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 1f, 0f, 1f
        )

    // Interface: IPlayerImpl
    // -------------------------------------------------------------------------------------
    override fun setUrl(url: String)
    {
        // Resets readiness so getFirstFrameReady reports false until updateFrame consumes a frame
        // from the linked texture.
        isFirstFrameReady = false

        // Before build or after release looper is null and the call does nothing.
        val looper = this.looper ?: return
        if (looper != Looper.myLooper())
            Handler(looper).post {  }
    }

    override fun setVideoSurfaceView(c: SurfaceView)
    {
        val looper = this.looper ?: return
        if (looper != Looper.myLooper())
            Handler(looper).post {  }
    }

    override fun setAutoGenerateTexture(value: Boolean) {
        needAutoGenerateTexture = value
    }

    override fun getFirstFrameReady(): Boolean =
        isFirstFrameReady

    // Reports the same flag as getFirstFrameReady; no separate second-frame state is kept.
    override fun getSecondFrameReady(): Boolean =
        isFirstFrameReady

    override fun getLoop(): Boolean = true
    override fun setLoop(v: Boolean) {  }

    override fun play()
    {
        val looper = this.looper ?: return
        if (looper != Looper.myLooper())
            Handler(looper).post {  }
    }

    override fun pause()
    {
        val looper = this.looper ?: return
        if (looper != Looper.myLooper())
        {
            Log.w(TAG, "pause called from non main Thread")
            Handler(looper).post {  }
        }
    }

    override fun getCurrentPosition(): Long
        {
            val looper = this.looper ?: return 0
            if (looper != Looper.myLooper())
            {
                Log.w(TAG, "getCurrentPosition called from non main Thread")
                Handler(looper).post {  }
            }
            return 0
        }

    override fun seekTo(ms: Long)
    {
        val looper = this.looper ?: return
        if (looper != Looper.myLooper())
        {
            Log.w(TAG, "seekTo called from non main Thread")
            Handler(looper).post {  }
        }
    }

    // From another thread the cleanup is posted to the main looper, so the fields stay set until
    // that message runs; on the main thread it happens at once.
    override fun release() {
        val looper = this.looper ?: return
        if (looper != Looper.myLooper())
        {
            Handler(looper).post {
                errorCallback = null
                isFirstFrameReady = false
                // With looper null every looper-gated method returns early until build is called
                // again.
                this.looper = null
                this.releaseTexture()
            }
        }
        else
        {
            errorCallback = null
            isFirstFrameReady = false
            this.looper = null
            this.releaseTexture()
        }
    }

    // Not gated on looper, so it runs on the calling thread and also works after release.
    override fun releaseTexture()
    {
        textureHolder?.release()
        textureHolder = null
    }

    override fun prepare()
    {
        val looper = this.looper ?: return
        if (looper != Looper.myLooper())
        {
            Handler(looper).post {  }
        }
    }

    // Example: glTexture null and no holder gives old = -1 and new = -1, so with auto-generation
    // on a fresh OES texture is created and linked; glTexture 5 with a holder already on 5 skips
    // relinking.
    override fun updateFrame(glTexture: Int?)
    {
        val oldGlTexture = textureHolder?.glTextureName ?: -1
        var newGlTexture = glTexture ?: oldGlTexture
        // Sin textura previa ni nueva: se genera una propia si está permitido
        if (needAutoGenerateTexture && oldGlTexture < 0 && newGlTexture < 0)
            newGlTexture = generateTextureId()
        // Relink only on a change, since linking releases the current holder and builds a new
        // SurfaceTexture; off the main looper the link is posted, so textureHolder keeps its
        // previous value for the rest of this call.
        if (newGlTexture != oldGlTexture)
            linkToGlTexture(newGlTexture)
        textureHolder?.let {
            // Frames are pulled only when the listener has counted more arrivals than were
            // consumed; updateFrame(true) then drains every pending frame.
            if (it.hasNextFrame()) {
                isFirstFrameReady = true
                it.updateFrame(true)
                glPrintError(TAG, "after updateFrame updateTexImage (glTexture: $glTexture, oldGlTexture: ${textureHolder?.glTextureName})")
            }
        }
    }

    // IPlayerImpl_events
    // -------------------------------------------------------------------------------------
    override fun onError(callback: (Exception) -> Unit) {  }
    override fun onEvent(callback: ((Map<String, Any?>) -> Unit)?) {  }

    var errorCallback: ((Exception) -> Unit)? = null

    /*
     * Binds the player to the main looper
     */
    override fun build(c: Context): IPlayerImpl {
        // Each looper-gated method compares this looper with Looper.myLooper() to choose between
        // running inline and posting; returning this lets the call be chained.
        looper = Looper.getMainLooper() ?: throw Exception("The ExoPlayer build thread has no looper")
        return this
    }

    override fun width(): Int = 0
    override fun height(): Int = 0

    override fun setMute(v: Boolean) {
    }

    override fun getDuration(): Long? {
        val looper = this.looper ?: return null
        if (looper != Looper.myLooper())
        {
            Log.w(TAG, "getDuration call from non main Thread")
            Handler(looper).post {  }
        }
        return null
    }


    override fun linkToGlTexture(glTexName: Int?) {
        // Null maps to -1, the same marker used for an unlinked holder, so null unlinks and a
        // repeated id returns before any work.
        val newGlTexture = glTexName ?: -1
        val oldGlTexture = textureHolder?.glTextureName ?: -1
        if (newGlTexture == oldGlTexture)
            return
        val looper = this.looper ?: return
        if (looper != Looper.myLooper()) {
            Handler(looper).post {
                internalLinkToGlTexture(
                    newGlTexture,
                    oldGlTexture,
                    glTexName
                )
            }

        }
        else
            internalLinkToGlTexture(newGlTexture, oldGlTexture, glTexName)
    }


    private fun internalLinkToGlTexture(newGlTexture: Int, oldGlTexture: Int, glTexture: Int?) {
        // The current holder is released first, so an unlink or a failed link leaves textureHolder
        // null.
        textureHolder?.release()
        val oldGlTextureStr = textureHolder?.glTextureName.toString()
        textureHolder = null
        if (newGlTexture < 0) {
            Log.w(TAG, "linkToGlTexture($glTexture) newGlTexture: $glTexture, oldGlTexture: ${oldGlTextureStr} exit newGlTexture: $newGlTexture")
            return
        }
        val newTextureHolder = GLTextureHolder(newGlTexture)
        if (newTextureHolder.surface?.get() == null)
            return
        textureHolder = newTextureHolder
        Log.w(TAG, "linkToGlTexture($glTexture) newGlTexture: $glTexture, oldGlTexture: ${oldGlTextureStr}")
    }


    var needAutoGenerateTexture: Boolean = true
    // Set by updateFrame on the first consumed frame; cleared by setUrl and release.
    var isFirstFrameReady = false
    var textureHolder: GLTextureHolder? = null
    // Set by build and cleared by release; gates the playback and linking calls.
    var looper: Looper? = null

    /*
     * generateTextureId genera una textura externa (OES) nueva
     * y restaura despues el binding anterior de GL_TEXTURE_2D
     */
    fun generateTextureId(): Int {
        glPrintError(TAG, "befor generateTextureId")
        val textures = intArrayOf(0)
        GLES20.glGenTextures(1, textures, 0)
        glPrintError(TAG, "after generateTextureId glGenTextures")
        val newTextId = textures[0]

        val oldBoundTexture = intArrayOf(0)
        // Only the GL_TEXTURE_2D binding is saved; the external OES binding made below is left in
        // place after return.
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, oldBoundTexture, 0)
        glPrintError(TAG, "after generateTextureId glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, $oldBoundTexture, 0)")
        val oldBoundTextureId = oldBoundTexture[0]

        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, newTextId)
        glPrintError(TAG, "after generateTextureId GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, $newTextId)")
        // External OES textures allow only linear or nearest filtering without mipmaps and
        // clamp-to-edge wrapping, which is what these four parameters set.
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        glPrintError(TAG, "after generateTextureId GLES20.glTexParameteri 1")
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        glPrintError(TAG, "after generateTextureId GLES20.glTexParameteri 2")
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        glPrintError(TAG, "after generateTextureId GLES20.glTexParameteri 3")
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        glPrintError(TAG, "after generateTextureId GLES20.glTexParameteri 4")

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, oldBoundTextureId)
        glPrintError(TAG, "after generateTextureId GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, $oldBoundTextureId)")

        Log.w(TAG, "generateTextureId() -> $newTextId oldBinding: $oldBoundTextureId")

        return newTextId
    }

    companion object
    {
        const val TAG = "ExoPlayerImpl"
        const val GL_TEXTURE_EXTERNAL_OES = 0x8D65
    }
}
