/*
 * Sets up the AR content for one entry of the model's arMap. setup reads the entry's first media
 * index and its marker index. It adds a content renderer, picked by media type, only when those
 * two indexes differ, and it always adds a ZodiakRenderer layout renderer. Each renderer gets a
 * marker name built from the marker media path unless markerName is already set. Each is then
 * initialised and appended to the controller's shared videoRenderers list while holding that
 * list's lock.
 */
package com.lanreno.app.cameraeasyar2.zodiak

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

class ZodiakMarker(arMapIndex: Int, arController: IGarreTixController, model: IndexModel) : MarkerLayout(arMapIndex, arController, model) {

    @Throws(IOException::class)
    override fun setup() {
        val media = model.mediaTable!!
        val arMapItem = model.arMap!![arMapIndex]
        val mediaIndex = arMapItem.mediaContent[0]
        val markerIndex = arMapItem.marker_i

        // When both indexes are equal, for example mediaContent=[3] and marker_i=3, only the
        // layout renderer is created and the renderer field stays null.
        if (mediaIndex != markerIndex) {
            setupVideRenderer(markerIndex, mediaIndex)
        }
        setupLayoutRenderer(markerIndex, mediaIndex)
    }

    @Throws(IOException::class)
    fun setupLayoutRenderer(markerIndex: Int, mediaIndex: Int) {

        val renderer = ZodiakRenderer(model, arMapIndex)

        layoutRenderer = renderer
        if (markerName.isNullOrEmpty()) {
            markerMediaTableItem = model.mediaTable!![markerIndex]
            val markerMediaPath = markerMediaTableItem!!.relativePath

            // canonicalPath can throw IOException, which is why these methods declare @Throws.
            val fqn = if (absolutePrefixPath.isNullOrEmpty().not()) File(absolutePrefixPath, markerMediaPath).canonicalPath else markerMediaPath

            // Dots are stripped, so "img/leo.png" becomes "img/leopng"; setupVideRenderer derives
            // the name from the same marker path, so both renderers end up with the same name.
            renderer.markerName = fqn.replace(".", "")
        } else {
            renderer.markerName = markerName
        }

        renderer.init()
        // Additions lock the list itself, so they are serialised with any other code that
        // synchronises on it.
        synchronized(arController.videoRenderers) {
            arController.videoRenderers.add(renderer)
        }
    }


    /**
     * Holds the content renderer most recently built by setupVideRenderer.
     */
    var renderer: VideoRenderer? = null

    @Throws(IOException::class)
    fun setupVideRenderer(markerIndex: Int, mediaIndex: Int) {
        val media = model.mediaTable!!
        val arMapItem = model.arMap!![arMapIndex]

        // Checks run in order: alpha video types, then 3D, then masked. For example, with
        // mediaContent=[5,6], a media table of size 10 and a plain video type, the result is
        // VideoMaskedRenderer.
        val renderer = when {
            media[mediaIndex].type == MediaType.AR_ALPHA_VIDEO.value || media[mediaIndex].type == MediaType.AR_ALPHA_V_VIDEO.value -> VideoWithAlphaRenderer(model, arMapIndex).apply {
                // Only AR_ALPHA_VIDEO gets a horizontal layout; AR_ALPHA_V_VIDEO gets false.
                horizontalLayout = (media[mediaIndex].type == MediaType.AR_ALPHA_VIDEO.value)
            }
            media[mediaIndex].type == MediaType.CONTENT_3D.value -> GLObjRenderer(model, arMapIndex, false)
            arMapItem.mediaContent.size > 1 && arMapItem.mediaContent[1] < media.size -> VideoMaskedRenderer(model, arMapIndex)
            else -> VideoRenderer(model, arMapIndex, false)
        }
        renderer.alwaysRaycastSuccess = true

        this.renderer = renderer

        renderer.layout[4] = 0f

        renderer.mediaTableItem = media[mediaIndex]
        markerMediaTableItem = media[markerIndex]

        var mediaPath = markerMediaTableItem!!.relativePath

        if (absolutePrefixPath.isNullOrEmpty().not()) {
            mediaPath = File(absolutePrefixPath, mediaPath).canonicalPath

            // Пути медиа заданы абсолютно
            renderer.storageType = 2
            // The content item's path comes from its own relative path, while mediaPath is the
            // marker's.
            renderer.mediaTableItem!!.absolutePath = File(absolutePrefixPath, renderer.mediaTableItem!!.relativePath).canonicalPath

            markerMediaTableItem!!.absolutePath = mediaPath
        } else {
            // Without a prefix, both items get empty absolute paths.
            renderer.mediaTableItem!!.absolutePath = ""


            markerMediaTableItem!!.absolutePath = ""

        }
        if (markerName.isNullOrEmpty()) {
            renderer.markerName = mediaPath.replace(".", "")
        } else {
            renderer.markerName = markerName
        }

        // init runs only after the media item, paths and marker name are assigned.
        renderer.init()
        synchronized(arController.videoRenderers) {
            arController.videoRenderers.add(renderer)
        }

        // Если у набора медиа есть второй элемент, то создаем маску на готовый рендер
        if (arMapItem.mediaContent.size > 1 && arMapItem.mediaContent[1] < media.size) {
            (renderer as? VideoMaskedRenderer)?.also { rendererMasked ->
                val maskPath = getMaskPath(rendererMasked)
                // The mask is loaded after registration, and only for a masked renderer; alpha or
                // 3D renderers with a second media item get no mask.
                val maskSize = rendererMasked.maskSize
                loadMask(rendererMasked, maskPath, maskSize, rendererMasked.maskId())
            }
        }
    }
}
