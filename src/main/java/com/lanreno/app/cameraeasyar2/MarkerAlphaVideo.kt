/*
 * Builds one marker's alpha-video renderer. After the base setup, it takes the content and marker
 * items from the model and fills the renderer's item, layout flag, paths and marker name. It then
 * initialises the renderer, adds it to the controller's shared videoRenderers list and loads its
 * mask if one exists.
 */
package com.lanreno.app.cameraeasyar2

import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoRenderer
import cn.garretix.sdk.VideoWithAlphaRenderer
import com.lanreno.app.api.IndexModel
import com.lanreno.app.api.MediaTableItem
import com.lanreno.app.api.MediaType
import com.lanreno.app.cameraeasyar2.buttons.MarkerButtons
import java.io.File
import java.io.IOException

open class MarkerAlphaVideo(arMapIndex: Int, arController: IGarreTixController, model: IndexModel): MarkerButtons(arMapIndex, arController, model)
{
    var markerMediaTableItem: MediaTableItem? = null
    /**
     * Picks which mediaContent entry of the arMap item becomes the video; 0 is the first.
     */
    var arMapMediaContentIndex = 0
    var renderer: VideoRenderer? = null
    var z = 0f
    var markerName: String? = ""
    var absolutePrefixPath: String? = ""

    @Throws(IOException::class)
    override fun setup() {

        super.setup()

        val arMapMediaContentIndex = arMapMediaContentIndex
        val arMapIndex = arMapIndex

        val arMap = model.arMap
        val mediaTable = model.mediaTable

        val contentId = arMap?.get(arMapIndex)?.mediaContent?.get(arMapMediaContentIndex) ?: return
        val markerId = arMap?.get(arMapIndex)?.marker_i ?: return

        val renderer = VideoWithAlphaRenderer(model, arMapIndex)

        // The renderer is stored before the media table lookups, so if a lookup below returns
        // early, it stays assigned but is never initialised or listed.
        this.renderer = renderer
        renderer.z = z
        renderer.layout[4] = 0.00f
        val item = mediaTable?.get(contentId) ?: return
        renderer.mediaTableItem = item

        renderer.horizontalLayout = (renderer.mediaTableItem.type == MediaType.AR_ALPHA_VIDEO.value)

        val markerItem = mediaTable?.get(markerId) ?: return
        this.markerMediaTableItem = markerItem
        val absoluteMarkerPath = markerItem.relativePath


        // With a prefix, both items get canonical absolute paths under it. With a null or empty
        // prefix, both absolute paths become "".
        if (!absolutePrefixPath.isNullOrEmpty()) {
            val f = File(absolutePrefixPath, absoluteMarkerPath).canonicalPath
            renderer.storageType = 2
            val fE = File(absolutePrefixPath, renderer.mediaTableItem!!.relativePath).canonicalPath
            renderer.mediaTableItem.absolutePath = fE
            markerItem.absolutePath = f
        } else {
            renderer.mediaTableItem.absolutePath = ""
            markerItem.absolutePath = ""
        }

        if (markerName.isNullOrEmpty())
            renderer.markerName = MarkerName()
        else renderer.markerName = markerName


        renderer.init()
        synchronized(arController.videoRenderers) {
            arController.videoRenderers.add(renderer)
        }
        // The condition is the same as renderer.isMaskExist; the mask loads only after the
        // renderer is in the list.
        if ((!renderer.isMaskExist)==false) {
            val maskPath  = getMaskPath(renderer)
            val maskSize = renderer.maskSize
            loadMask(renderer, maskPath, maskSize, renderer.mask_texture_id)
        }
    }

}
