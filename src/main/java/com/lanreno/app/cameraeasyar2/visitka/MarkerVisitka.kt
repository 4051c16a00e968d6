/*
 * Builds and registers the renderers for one AR map entry: an optional media renderer plus a
 * VisitkaRenderer layout. setup reads the entry's first media index and its marker index, and
 * calls setupVideoRenderer only when they differ; setupLayoutRenderer always runs afterwards. The
 * order matters because setupLayoutRenderer links whatever renderer holds into the
 * VisitkaRenderer, so the media renderer must exist first. Each renderer is initialised, then
 * appended to arController.videoRenderers while holding that list's lock.
 */
package com.lanreno.app.cameraeasyar2.visitka

import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoMaskedRenderer
import cn.garretix.sdk.VideoRenderer
import cn.garretix.sdk.VideoWithAlphaRenderer

import com.lanreno.app.api.IndexModel
import com.lanreno.app.api.MediaType
import com.lanreno.app.cameraeasyar2.MarkerLayout
import com.lanreno.app.cameraeasyar2.getMaskPath
import com.lanreno.app.cameraeasyar2.loadMask
import com.lanreno.app.cameraeasyar2.ddd.GLObjRenderer

import java.io.File
import java.io.IOException

open class MarkerVisitka(
    arMapIndex: Int,
    arController: IGarreTixController,
    model: IndexModel
) : MarkerLayout(arMapIndex, arController, model) {

    /**
     * Set by setupVideoRenderer; stays null when setup skips that call or the tables are missing.
     */
    open var renderer: VideoRenderer? = null

    @Throws(IOException::class)
    override fun setup() {
        // Fails fast with a NullPointerException when there is no media table.
        model.mediaTable!!
        val mapItem = model.arMap!![arMapIndex]
        val mediaIndex = mapItem.mediaContent[0]
        val markerIndex = mapItem.marker_i
        // The video renderer is only needed when the media differs from the marker itself
        if (mediaIndex != markerIndex) {
            setupVideoRenderer(markerIndex, mediaIndex)
        }
        setupLayoutRenderer(markerIndex, mediaIndex)
    }

    @Throws(IOException::class)
    open fun setupLayoutRenderer(markerIndex: Int, mediaIndex: Int) {
        val renderer = VisitkaRenderer(model, arMapIndex)
        layoutRenderer = renderer

        this.renderer?.let {
            renderer.videoLayout = it.layout
            renderer.videoRenderer = it
        }

        // The default name is the marker's relative path, made canonical under absolutePrefixPath
        // when that is set, with every dot removed: markers/card.jpg becomes markers/cardjpg.
        if (markerName.isNullOrEmpty()) {
            markerMediaTableItem = model.mediaTable!![markerIndex]
            renderer.markerName =
                (if (absolutePrefixPath.isNullOrEmpty().not()) File(absolutePrefixPath, markerMediaTableItem!!.relativePath).canonicalPath else markerMediaTableItem!!.relativePath).replace(
                    ".",
                    ""
                )
        } else {
            renderer.markerName = markerName
        }

        renderer.init()
        synchronized(arController.videoRenderers) {
            arController.videoRenderers.add(renderer)
        }
    }

    @Throws(IOException::class)
    open fun setupVideoRenderer(markerIndex: Int, mediaIndex: Int) {
        // Missing tables end this method here with renderer left null, so no media is linked to
        // the layout.
        val mediaTable = model.mediaTable ?: return
        val arMap = model.arMap ?: return
        val mapItem = arMap[arMapIndex]
        val mediaItem = mediaTable[mediaIndex]
        // Both alpha types use VideoWithAlphaRenderer, which is horizontal only for
        // AR_ALPHA_VIDEO; CONTENT_3D uses GLObjRenderer; other media use VideoMaskedRenderer when
        // a second content index exists and is below the table size, and VideoRenderer otherwise.
        val renderer = if (mediaItem.type == MediaType.AR_ALPHA_VIDEO.value ||
            mediaItem.type == MediaType.AR_ALPHA_V_VIDEO.value
        ) {
            VideoWithAlphaRenderer(model, arMapIndex).apply {
                horizontalLayout = mediaItem.type == MediaType.AR_ALPHA_VIDEO.value
            }
        } else if (mediaItem.type == MediaType.CONTENT_3D.value) {
            GLObjRenderer(model, arMapIndex, false)
        } else {
            if (mapItem.mediaContent.size > 1 && mapItem.mediaContent[1] < mediaTable.size) {
                VideoMaskedRenderer(model, arMapIndex)
            } else {
                VideoRenderer(model, arMapIndex, false)
            }
        }
        renderer.alwaysRaycastSuccess = true
        this.renderer = renderer

        renderer.layout[4] = 0f

        renderer.mediaTableItem = model.mediaTable!![mediaIndex]
        markerMediaTableItem = model.mediaTable!![markerIndex]
        var arVideoPath = markerMediaTableItem!!.relativePath
        // With a prefix, both items get canonical absolute paths under it and storageType is set
        // to 2; without one, both absolute paths are blanked.
        if (!absolutePrefixPath.isNullOrEmpty()) {
            arVideoPath =
                File(absolutePrefixPath, markerMediaTableItem!!.relativePath).canonicalPath
            renderer.storageType = 2
            renderer.mediaTableItem!!.absolutePath =
                File(absolutePrefixPath, renderer.mediaTableItem!!.relativePath).canonicalPath
            markerMediaTableItem!!.absolutePath = arVideoPath
        } else {
            renderer.mediaTableItem!!.absolutePath = ""
            markerMediaTableItem!!.absolutePath = ""
        }

        // The default name comes from the marker's path, not the media's, so it matches the name
        // setupLayoutRenderer derives.
        if (markerName.isNullOrEmpty()) {
            renderer.markerName = arVideoPath.replace(".", "")
        } else {
            renderer.markerName = markerName
        }

        renderer.init()
        synchronized(arController.videoRenderers) {
            arController.videoRenderers.add(renderer)
        }

        // The mask loads only after init and registration, and only when the masked-renderer test
        // above held; the safe cast skips alpha and 3D renderers whose entry also has a second
        // index.
        if (mapItem.mediaContent.size > 1 && mapItem.mediaContent[1] < mediaTable.size) {
            (renderer as? VideoMaskedRenderer)?.let { maskedRenderer ->
                maskedRenderer.loadMask(
                    maskedRenderer.getMaskPath(),
                    maskedRenderer.maskSize,
                    maskedRenderer.maskId()
                )
            }
        }
    }
}
