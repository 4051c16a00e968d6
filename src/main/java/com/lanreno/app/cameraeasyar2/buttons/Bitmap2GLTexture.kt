/*
 * Uploads a bitmap into an OpenGL ES 2D texture. It reuses a given texture name if that name is
 * still a texture, and otherwise generates a new one. The chained setters configure the call, and
 * upload must run with a current GL context.
 */
package com.lanreno.app.cameraeasyar2.buttons

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log

class Bitmap2GLTexture(val bitmap: Bitmap) {

    var textureID: Int = 0
    var outputTextureID = intArrayOf(0)
    /**
     * Null or negative becomes 0, which is never a texture name, so upload generates a new one.
     */
    fun InputTextureID(value: Int?): Bitmap2GLTexture {
        textureID = value ?: 0
        if( textureID < 0) textureID=0
        return this
    }
    fun OutputTextureID(value: IntArray): Bitmap2GLTexture {
        outputTextureID = value
        return this
    }

    var recicle = true
    fun RecicleAfterUpload(value: Boolean): Bitmap2GLTexture {
        recicle = value
        return this
    }

    fun upload(): Int {
        // Filtering and wrap parameters are set only on a newly generated name; an existing
        // texture is just rebound.
        if(!GLES20.glIsTexture(textureID)) {
            GLES20.glGenTextures(1, outputTextureID, 0)
            textureID = outputTextureID[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID)
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR
            );
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR
            );
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE
            );
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE
            );
        }
        else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID)
        }
        // Failures are only logged, so the returned id may name a texture that holds no image.
        try {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap, GLES20.GL_UNSIGNED_BYTE, 0)
        }
        catch(e: Exception){
            Log.e(TAG, "GLUtils.texImage2D fail: " + e)
        }
        // Recycled by default; pass false to RecicleAfterUpload to keep using the bitmap
        // afterward.
        if(recicle) {
            bitmap.recycle()
        }
        outputTextureID[0] = textureID
        return outputTextureID[0]
    }


    companion object {
        val TAG = "CameraAR-b2glt"
    }
}
