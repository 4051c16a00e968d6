package com.lanreno.app.cameraeasyar2

import android.util.Log

import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoAlbumRenderer

import com.lanreno.app.api.AlbumMarkerModel
import com.lanreno.app.api.IndexModel
import com.lanreno.app.api.MediaTableItem
import com.lanreno.app.cameraeasyar2.buttons.MarkerButtons
import com.lanreno.app.mediaItemAt

import kotlinx.serialization.json.Json

import java.io.File

/**
 * An album page: the LAYOUT file of mediaContent[0] (an AlbumMarkerModel) places several videos on
 * the marker, each in its normalised rect, turned by its angle and cut by its mask. Each video gets
 * its own VideoAlbumRenderer; the one raycast last is the one that plays.
 */
class MarkerAlbumPage(arMapIndex: Int, arController: IGarreTixController, model: IndexModel) :
    MarkerButtons(arMapIndex, arController, model) {

    companion object {
        val TAG = "CameraAR-map"
    }

    var markerMediaTableItem: MediaTableItem? = null
    var markerName: String? = ""
    var absolutePrefixPath: String? = ""

    override fun setup() {
        super.setup()
        val mediaTable = model.mediaTable ?: return
        val arMapItem = model.arMap?.getOrNull(arMapIndex) ?: return
        markerMediaTableItem = mediaTable.getOrNull(arMapItem.marker_i) ?: return
        val layoutItem = arMapItem.mediaItemAt(0, mediaTable) ?: return

        val page = try {
            Json { ignoreUnknownKeys = true }.decodeFromString(
                AlbumMarkerModel.serializer(),
                File(absolutePrefixPath, layoutItem.relativePath).readText()
            )
        } catch (e: Exception) {
            Log.w(TAG, "MarkerAlbumPage.setup() layout \"${layoutItem.relativePath}\" fail: $e")
            return
        }

        page.items?.forEachIndexed { index, item ->
            val mediaItem = mediaTable.getOrNull(item.mediaFileId) ?: return@forEachIndexed
            val renderer = VideoAlbumRenderer(model, arMapIndex)
            // layout is [x, y, w, h, angle]; without a rect the video covers the whole page.
            item.normolizedRect?.let { floatArrayOf(it.x, it.y, it.w, it.h).copyInto(renderer.layout) }
            renderer.layout[4] = item.angle
            // Videos of one page share the marker, so each gets its own player id.
            renderer.extra = "-$index"
            renderer.mediaTableItem = mediaItem
            if (!absolutePrefixPath.isNullOrEmpty()) {
                renderer.storageType = 2
                mediaItem.absolutePath = File(absolutePrefixPath, mediaItem.relativePath).canonicalPath
            }
            renderer.setMarkerName(if (markerName.isNullOrEmpty()) MarkerName() else markerName)

            renderer.init()
            synchronized(arController.videoRenderers) {
                arController.videoRenderers.add(renderer)
            }

            // The mask goes into the texture init made for it.
            val maskItem = mediaTable.getOrNull(item.maskFileId) ?: return@forEachIndexed
            val maskPath = File(absolutePrefixPath, maskItem.relativePath).canonicalPath
            renderer.loadMask(maskPath, renderer.maskSize, renderer.maskId())
        }
    }
}
