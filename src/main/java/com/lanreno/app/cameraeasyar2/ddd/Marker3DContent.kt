/*
 * Builds a GLObjRenderer for one entry of the model's AR map and registers it with the controller.
 * setup reads that entry's first media item and its marker item from the media table. It resolves
 * their absolute paths when absolutePrefixPath is set, picks a marker name and initialises the
 * renderer. markerName and absolutePrefixPath must be set before setup for them to take effect.
 */
package com.lanreno.app.cameraeasyar2.ddd

import cn.garretix.sdk.IGarreTixController

import com.lanreno.app.api.IndexModel
import com.lanreno.app.api.MediaTableItem

import java.io.File
import java.io.IOException

class Marker3DContent constructor(val arMapIndex: Int, val arController: IGarreTixController, val model: IndexModel){
    var markerName: String? = ""
    var renderer: GLObjRenderer? = null
    var markerMediaTableItem: MediaTableItem? = null
    var absolutePrefixPath: String? = ""
    @Throws(IOException::class)
    fun setup() {
        // arMap and mediaTable must be non-null and mediaContent non-empty, or these lookups
        // throw.
        val arMapItemModel = model.arMap!![arMapIndex]
        val mediaIndex = arMapItemModel.mediaContent[0]
        val markerIndex = arMapItemModel.marker_i

        val renderer = GLObjRenderer(model, arMapIndex, useMarker = false).apply {
            mediaTableItem = model.mediaTable!![mediaIndex]
        }
        this.renderer = renderer
        markerMediaTableItem = model.mediaTable!![markerIndex]
        var markerPath = markerMediaTableItem!!.relativePath
        if(!absolutePrefixPath.isNullOrEmpty()){
            // canonicalPath can throw IOException, which setup declares.
            markerPath = File(absolutePrefixPath, markerPath).canonicalPath
            val videoPath = File(absolutePrefixPath, renderer.mediaTableItem?.relativePath).canonicalPath
            renderer.setPath(videoPath)
            renderer.storageType = 2
            renderer.mediaTableItem!!.absolutePath = File(absolutePrefixPath, renderer.mediaTableItem!!.relativePath).canonicalPath
            markerMediaTableItem!!.absolutePath = markerPath
        }else{
            renderer.mediaTableItem!!.absolutePath = ""
            markerMediaTableItem!!.absolutePath = ""
        }
        if(markerName.isNullOrEmpty()){
            // Without an explicit name, the marker path with every dot removed is used, so
            // "m/a.jpg" becomes "m/ajpg".
            renderer.setMarkerName(markerPath.replace(".",""))
        }else{
            renderer.setMarkerName(markerName)
        }
        renderer.init()
        // Locking on the list itself serializes this add with any other code that synchronizes on
        // it.
        synchronized(arController.videoRenderers) {
            arController.videoRenderers.add(renderer)
        }
    }
}
