/*
 * Sets up a plain video marker: the first media item of the marker's arMap entry becomes a
 * VideoRenderer's media. Paths are resolved when absolutePrefixPath is set, then the renderer is
 * named, initialized and registered with the controller.
 */
package com.lanreno.app.cameraeasyar2

import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoRenderer

import com.lanreno.app.api.IndexModel
import com.lanreno.app.api.MediaTableItem
import com.lanreno.app.cameraeasyar2.buttons.MarkerButtons

import java.io.File

open class MarkerVideo(arMapIndex: Int, arController: IGarreTixController, model: IndexModel) :
    MarkerButtons(arMapIndex, arController, model) {

    var renderer: VideoRenderer? = null
    var markerMediaTableItem: MediaTableItem? = null
    var markerName: String? = ""
    var absolutePrefixPath: String? = ""



    override fun setup() {
        super.setup()
        val data = model
        // A missing arMap, mediaContent or mediaTable makes setup return silently, unlike the
        // masked variant, which throws.
        val mediaIndex = data.arMap?.get(arMapIndex)?.mediaContent?.get(0) ?: return
        val markerMediaIndex =
            data.arMap?.get(arMapIndex)?.marker_i ?: return
        renderer = VideoRenderer(data, arMapIndex, false)

        renderer?.layout?.set(4, 0f)

        renderer?.mediaTableItem = data.mediaTable?.get(mediaIndex) ?: return
        markerMediaTableItem = data.mediaTable?.get(markerMediaIndex) ?: return

        val relativePathVideo = markerMediaTableItem?.relativePath ?: return
        // Same path rule as the masked marker: a prefix gives canonical paths and storage type 2,
        // while no prefix clears both paths.
        if (!absolutePrefixPath.isNullOrEmpty()) {
            val absolutePathVideo = File(absolutePrefixPath, relativePathVideo).canonicalPath
            renderer?.storageType = 2
            renderer?.mediaTableItem?.absolutePath =
                File(
                    absolutePrefixPath,
                    renderer?.mediaTableItem!!.relativePath
                ).canonicalPath

            markerMediaTableItem?.absolutePath = absolutePathVideo
        } else {
            renderer?.mediaTableItem?.absolutePath = ""
            markerMediaTableItem?.absolutePath = ""
        }

        if (markerName.isNullOrEmpty()) {
            renderer?.setMarkerName(MarkerName())
        } else {
            renderer?.setMarkerName(markerName)
        }

        // init runs after the marker name is set and before the renderer joins the controller's
        // shared list.
        renderer?.init()

        synchronized(arController.videoRenderers) {
            arController.videoRenderers.add(renderer!!)
        }
    }
}
