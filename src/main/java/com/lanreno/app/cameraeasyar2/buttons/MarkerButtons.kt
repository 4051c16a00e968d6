/*
 * Builds and registers a button overlay for one AR map entry. setup lays out that entry's buttons
 * using the shared builder config. It hands the layout to a MarkerButtonsRenderer, tags the
 * renderer with the name from MarkerName, and appends it to the controller's video renderer list.
 */
package com.lanreno.app.cameraeasyar2.buttons

import androidx.core.content.res.ResourcesCompat
import cn.garretix.sdk.IGarreTixController
import com.lanreno.app.MyApp
import com.lanreno.app.R
import com.lanreno.app.getIDDirectoryURL
import com.lanreno.app.getIntPartOfQR
import com.lanreno.app.api.IndexModel
import java.io.File

open class MarkerButtons(val arMapIndex: Int, val arController: IGarreTixController, val model: IndexModel) {
    var buttonsRenderer: MarkerButtonsRenderer? = null

    companion object {
        val TAG = "CameraAR-imc"
    }

    // Canonical path of the marker media file with all dots stripped
    fun MarkerName(): String {
        val arButtonsIndex = model.arMap?.get(arMapIndex)?.marker_i
        // Any missing link in this lookup chain returns an empty string instead of throwing.
        val markerIndex = arButtonsIndex?: return ""
        val applicationContext = MyApp.self?.applicationContext?: return ""
        val directory = getIDDirectoryURL(applicationContext, getIntPartOfQR(model.meta.id))
        val relativePath = model.mediaTable?.get(markerIndex)?.relativePath ?: return ""
        // canonicalPath resolves ".." first, so "/a/b/../m.png" becomes "/a/m.png", then dots go:
        // "/a/mpng".
        return File(directory, relativePath).canonicalPath.replace(".", "")
    }

    open fun setup() {
        val activity = MyApp.currentActivity?.get() ?: return
        val displayMetrics = activity.resources.displayMetrics ?: return
        val inputData = LayoutBuilderInputData(model, arMapIndex)

        // With no buttons, no renderer is created and buttonsRenderer stays null.
        if (inputData.buttons.size == 0) return
        val typeFace = ResourcesCompat.getFont(activity, R.font.euclid_circulara_medium) ?: return
        // This mutates the shared companion config, so every later builder reading it gets this
        // typeface.
        MarkerButtonsLayoutBuilder.config.typeFace = typeFace
        val layoutData = MarkerButtonsLayoutBuilder(inputData).designPass(inputData.markerSize, 1f, displayMetrics, MarkerButtonsLayoutBuilder.config)

        val renderer = MarkerButtonsRenderer(model, arMapIndex, false)
        buttonsRenderer = renderer
        val markerName = MarkerName()
        renderer.setupLayoutData(layoutData)
        renderer.init()
        renderer.markerName = markerName

        // The addition is guarded by the list's own monitor, matching any other code that locks
        // the same list.
        synchronized(arController.videoRenderers) { arController.videoRenderers.add(renderer) }
    }

}
