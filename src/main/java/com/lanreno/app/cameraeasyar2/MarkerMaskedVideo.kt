/*
 * Sets up a video marker drawn through a masked renderer, and supplies the helpers that load the
 * mask image into a GL texture. setup reads the video and mask media indices from the marker's
 * arMap entry and resolves absolute paths when a prefix is set. It then names, initializes and
 * registers the renderer, and only after that uploads the mask. absolutePrefixPath and markerName
 * only take effect if they are set before setup runs.
 */
package com.lanreno.app.cameraeasyar2

import android.graphics.BitmapFactory
import android.graphics.Rect
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log

import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoMaskedRenderer
import cn.garretix.sdk.VideoRenderer

import com.lanreno.app.api.IndexModel
import com.lanreno.app.api.MediaTableItem
import com.lanreno.app.cameraeasyar2.buttons.MarkerButtons
import com.lanreno.app.getIDDirectoryURL
import com.lanreno.app.getIntPartOfQR
import com.lanreno.app.glPrintError

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class MarkerMaskedVideo(arMapIndex: Int, arController: IGarreTixController, model: IndexModel) :
    MarkerButtons(arMapIndex, arController, model) {

    var renderer: VideoMaskedRenderer? = null
    var markerMediaTableItem: MediaTableItem? = null
    var markerName: String? = ""
    var absolutePrefixPath: String? = ""



    override fun setup() {
        super.setup()
        val data = model
        // mediaContent needs at least two entries: index 0 is the renderer's media and index 1 the
        // mask. arMap and mediaTable are dereferenced with !!, so if either is missing this throws
        // rather than returning.
        val mediaIndex = data.arMap!![arMapIndex].mediaContent[0]
        val markerMediaIndex = data.arMap!![arMapIndex].marker_i
        val mediaMaskIndex = data.arMap!![arMapIndex].mediaContent[1]

        renderer = VideoMaskedRenderer(data, arMapIndex)
        renderer?.layout?.set(4, 0f)

        renderer?.mediaTableItem = data.mediaTable!![mediaIndex]
        markerMediaTableItem = data.mediaTable!![markerMediaIndex]

        val relativePathVideo = markerMediaTableItem!!.relativePath
        val relativePathMask = data.mediaTable!![mediaMaskIndex].relativePath

        // With a prefix, both items get canonical paths under it and the renderer's storage type
        // becomes 2. Without one, both absolute paths are cleared to empty strings.
        if (!absolutePrefixPath.isNullOrEmpty()) {
            val absolutePathVideo = File(absolutePrefixPath, relativePathVideo).canonicalPath
            renderer?.storageType = 2
            renderer?.mediaTableItem!!.absolutePath =
                File(
                    absolutePrefixPath,
                    renderer?.mediaTableItem!!.relativePath
                ).canonicalPath
            markerMediaTableItem!!.absolutePath = absolutePathVideo
            val absolutePathMask = File(absolutePrefixPath, relativePathMask).canonicalPath
        } else {
            renderer?.mediaTableItem!!.absolutePath = ""
            markerMediaTableItem!!.absolutePath = ""
        }

        if (markerName.isNullOrEmpty()) {
            renderer?.setMarkerName(MarkerName())
        } else {
            renderer?.setMarkerName(markerName)
        }

        renderer?.init()

        // The renderer joins the controller's list only after init. The add holds the list's lock,
        // so it cannot interleave with other code that locks the same list.
        synchronized(arController.videoRenderers) {
            arController.videoRenderers.add(renderer!!)
        }

        // Add mask loading after initialization
        val maskPath = renderer?.getMaskPath() ?: ""
        // Uses the renderer's own maskSize and maskId. An empty maskPath makes opening the file
        // fail, which loadMask logs and swallows.
        renderer?.let { videoRenderer ->
            videoRenderer.loadMask(maskPath, videoRenderer.maskSize, videoRenderer.maskId())
        }
    }

}

// Extension functions
fun VideoRenderer.getMaskPath(): String {
    // The mask path is always resolved under the QR-id directory, independent of
    // absolutePrefixPath. Any missing link returns an empty string: no arMap, an index out of
    // range, no table item or no shared controller.
    val mediaIndex = data.arMap?.getOrNull(arMapIndex)?.mediaContent?.getOrNull(1) ?: return ""
    val relativePath = data.mediaTable?.getOrNull(mediaIndex)?.relativePath ?: return ""
    val context = IGarreTixController.sharedInstance?.ct ?: return ""
    val directoryURL = getIDDirectoryURL(context, getIntPartOfQR(data.meta.id))
    return File(directoryURL, relativePath).canonicalPath
}

fun VideoRenderer.loadMask(maskPath: String, maskSize: FloatArray, maskId: Int) {
    // inScaled = false keeps the bitmap at the file's pixel size, so maskSize matches the image.
    val options = BitmapFactory.Options().apply {
        inScaled = false
    }

    var inputStream: InputStream? = null
    try {
        inputStream = FileInputStream(File(maskPath))
        val bitmap = BitmapFactory.decodeStream(inputStream, Rect(0, 0, 0, 0), options)
            ?: throw Exception("Mask bitmap input stream is null ($maskPath)")
        if (bitmap.byteCount == 0) {
            throw Exception("Mask bitmap input stream is empty ($maskPath)")
        }

        maskSize[0] = bitmap.width.toFloat()
        maskSize[1] = bitmap.height.toFloat()
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskId)
        ("beefor texImage2D video_renderer.maskId() = " + maskId).glPrintError(MarkerAlbumPage.TAG)
        try {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap, GLES20.GL_UNSIGNED_BYTE, 0)
        } catch (e: Exception) {
            Log.e(MarkerAlbumPage.TAG, "MarkerMaskedVideo.loadMask GLUtils.texImage2D fail " + e)
        }
        ("after texImage2D video_renderer.maskId() = " + maskId).glPrintError(MarkerAlbumPage.TAG)
        // texImage2D copies the pixels into the bound texture, so the bitmap can be freed here. An
        // exception thrown by the upload is logged and does not skip this step.
        bitmap.recycle()

    } catch (e: Exception) {
        Log.e(VideoRenderer.TAAG, e.localizedMessage ?: "")
    } finally {
        inputStream?.close()
    }
}

// Function forms, as MarkerAlphaVideo, MarkerVisitka and ZodiakMarker call them
@JvmName("getMaskPathOf") fun getMaskPath(renderer: VideoRenderer) = renderer.getMaskPath()
@JvmName("loadMaskOf") fun loadMask(renderer: VideoRenderer, maskPath: String, maskSize: FloatArray, maskId: Int) = renderer.loadMask(maskPath, maskSize, maskId)
