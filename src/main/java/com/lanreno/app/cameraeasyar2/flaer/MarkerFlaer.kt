/*
 * Builds a FlaerRenderer for one marker, gives it the existing video renderer and its layout when
 * there is one, names it, initialises it and registers it with the controller's shared renderer
 * list.
 */
package com.lanreno.app.cameraeasyar2.flaer

import cn.garretix.sdk.IGarreTixController

import com.lanreno.app.api.IndexModel
import com.lanreno.app.cameraeasyar2.visitka.MarkerVisitka

import java.io.File
import java.io.IOException

class MarkerFlaer(arMapIndex: Int, arController: IGarreTixController, model: IndexModel)
    : MarkerVisitka(arMapIndex, arController, model) {

    @Throws(IOException::class)
    override fun setupLayoutRenderer(markerIndex: Int, mediaIndex: Int) {
        val layoutRenderer_ = FlaerRenderer(model, arMapIndex)
        layoutRenderer = layoutRenderer_
        renderer?.let {
            layoutRenderer_.videoLayout = it.layout
            layoutRenderer_.videoRenderer = it
        }
        // Uses the marker name when set; otherwise it reads the media table entry at markerIndex,
        // resolves it under absolutePrefixPath and strips every dot from the canonical path, e.g.
        // /x/a.png becomes /x/apng.
        if (!markerName.isNullOrEmpty()) {
            layoutRenderer_.setMarkerName(markerName)
        } else {
            markerMediaTableItem = model.mediaTable!![markerIndex]
            val iff = File(absolutePrefixPath, markerMediaTableItem!!.relativePath)
            val ifcp = iff.canonicalPath
            layoutRenderer_.setMarkerName( ifcp.replace(".","") )
        }
        layoutRenderer_.init()
        // The add locks on the list itself, so it stays consistent with any other code that
        // synchronizes on it.
        arController.videoRenderers.apply {
            synchronized(this) { add(layoutRenderer_) }
        }
    }
}
