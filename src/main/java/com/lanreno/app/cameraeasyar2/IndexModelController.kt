/*
 * Loads the AR markers described by an IndexModel. prepareMarkers queues a block on the controller
 * that walks the arMap, resolves each marker image path, loads it into the image tracker and
 * builds a marker object chosen by the first content's media type and the model's category. After
 * all entries are handled, the block sorts the controller's shared videoRenderers list and logs
 * it. Adding, sorting and logging all lock the list itself.
 */
package com.lanreno.app.cameraeasyar2

import android.util.Log
import cn.garretix.ImageTracker
import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoRenderer
import com.lanreno.app.markerMediaItem
import com.lanreno.app.mediaItemAt
import com.lanreno.app.api.CategoryType
import com.lanreno.app.api.IndexModel
import com.lanreno.app.api.MediaType
import com.lanreno.app.cameraeasyar2.effect.MarkerEffectVideo
import com.lanreno.app.cameraeasyar2.flaer.MarkerFlaer
import com.lanreno.app.cameraeasyar2.visitka.MarkerVisitka
import com.lanreno.app.cameraeasyar2.zodiak.ZodiakMarker
import java.io.File
import kotlin.comparisons.compareBy

class IndexModelController(val model: IndexModel, val imageTracker: ImageTracker, val arController: IGarreTixController) {
    companion object {
        val TAG = "CameraAR-imc"
    }

    fun logRenderers() {
        // p is the digit count of the renderer count and sets the zero padding; with 12 renderers
        // p = 2, so lines run from "01/12-[00]." to "12/12-[11].".
        val p = arController.videoRenderers.size.toString().length
        var s = "------videoRenderers[${arController.videoRenderers.size}]-----prepareMarkersComplete-------"
        synchronized(arController.videoRenderers) {
            arController.videoRenderers.forEachIndexed { index, vr ->
                s += "\n" + "${index + 1}".padStart(p, '0') + "/${arController.videoRenderers.size}" +
                        "-[" + "$index".padStart(p, '0') + "]." +
                        " tag: " + "${vr.tag}".padEnd(7) + ", " +
                        "markerName-md5: ${vr.markerNameMd5 ?: ""}, " +
                        vr + ", markerName: ${vr.markerName}"
            }
        }
        Log.w(TAG, s)
    }

    /***
     * @param idPath prefix directory ("" = relative path as is)
     */
    fun prepareMarkers(idPath: String): Boolean {
        // The block runs whenever the controller invokes it, so prepareMarkers returns true at
        // once, whatever the block later finds.
        arController.addOnceICall {
            // Without an arMap or media table, nothing is loaded, sorted or logged.
            val arMap = model.arMap ?: return@addOnceICall
            val mediaTable = model.mediaTable ?: return@addOnceICall
            // markerId is the arMap position and becomes the marker's arMapIndex. Entries without
            // a marker item, a first content item or a known media type are skipped.
            arMap.forEachIndexed { markerId, arMapItem ->
                val markerMediaTableItem = arMapItem.markerMediaItem(mediaTable) ?: return@forEachIndexed
                val firstContentMediaTableItem = arMapItem.mediaItemAt(0, mediaTable) ?: return@forEachIndexed
                val mediaType = MediaType.fromInt(firstContentMediaTableItem.type) ?: return@forEachIndexed
                val secondContentMediaTableItem = arMapItem.mediaItemAt(1, mediaTable)
                val thirdContentMediaTableItem = arMapItem.mediaItemAt(2, mediaTable)
                // With idPath "" File resolves the child against the root, so "m/a.jpg"
                // canonicalises to "/m/a.jpg", and trim('/') turns it back into "m/a.jpg".
                var path = File(idPath, markerMediaTableItem.relativePath).let {
                    var res = it.canonicalPath
                    // without a prefix the marker path stays relative
                    if (idPath == "") {
                        res = res
                            .trim('/')
                    }
                    res
                }
                when (mediaType) {
                    MediaType.LAYOUT -> {
                        // Layout pages load the marker image and set up their marker directly,
                        // without unloading first.
                        arController.loadFromImage(imageTracker, path)
                        val m = MarkerAlbumPage(markerId, arController, model)
                        m.absolutePrefixPath = idPath
                        m.setup()
                    }

                    else -> run {
                        // Any marker loaded for this path is unloaded before loading again. A
                        // marker object is built only when unloadMarker returns 0; otherwise the
                        // image is reloaded but nothing is set up.
                        val r = arController.unloadMarker(path)
                        arController.loadFromImage(imageTracker, path)
                        if (r == 0) {
                            // An unknown category value gives null, so no marker is set up. Every
                            // branch assigns absolutePrefixPath before setup.
                            CategoryType.fromInt(model.meta.category)?.let {
                                when (it) {
                                    CategoryType.FLAER -> {
                                        print("Видео без маски но с прозрачностью")
                                        val f = MarkerFlaer(markerId, arController, model)
                                        f.absolutePrefixPath = idPath
                                        f.setup()
                                    }

                                    CategoryType.CARD -> {
                                        print("Видео без маски но с прозрачностью")
                                        val f = MarkerVisitka(markerId, arController, model)
                                        f.absolutePrefixPath = idPath
                                        f.setup()
                                    }

                                    CategoryType.CALENDAR_CIRCLE,
                                    CategoryType.CALENDAR_DESKTOP,
                                    CategoryType.CALENDAR_A3 ->
                                    {
                                        print("Видео без маски но с прозрачностью")
                                        val f = ZodiakMarker(markerId, arController, model)
                                        f.absolutePrefixPath = idPath
                                        f.setup()
                                    }

                                    else ->
                                    {
                                        val m = MarkerEffectVideo(markerId, arController, model)
                                        m.absolutePrefixPath = idPath
                                        m.setup()
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // sort renderers by markerNameMd5, then by tag
            synchronized(arController.videoRenderers) {
                // compareBy puts null md5 values first, then orders by tag, so the renderers of
                // one marker sit next to each other.
                arController.videoRenderers.sortWith(compareBy<VideoRenderer>(
                    { it.markerNameMd5 },
                    { it.tag }
                ))
            }
            logRenderers()
        }
        return true
    }
}
