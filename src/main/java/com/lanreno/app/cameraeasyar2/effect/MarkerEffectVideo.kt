/*
 * Builds the renderers that show content for one AR marker entry, picked from the media table
 * entries that the entry lists. setup first selects a background renderer from the first media
 * entry, with the second entry's type deciding whether mask shaders are used. It then builds an
 * effect renderer from the first effect-type entry and links it to that background. Renderers get
 * their media item resolved to a canonical path under absolutePrefixPath, and each non-null one is
 * initialised and added to the controller's shared renderer list under that list's lock. The
 * background must be chosen first, because the effect's depth test and link id read it.
 */
package com.lanreno.app.cameraeasyar2.effect

import android.util.Log
import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoMaskedRenderer
import cn.garretix.sdk.VideoRenderer
import cn.garretix.sdk.VideoWithAlphaRenderer
import com.lanreno.app.api.IndexModel
import com.lanreno.app.api.MediaTableItem
import com.lanreno.app.api.MediaType
import com.lanreno.app.cameraeasyar2.buttons.MarkerButtons
import com.lanreno.app.cameraeasyar2.ddd.GLObjRenderer
import com.lanreno.app.cameraeasyar2.getMaskPath
import com.lanreno.app.cameraeasyar2.loadMask
import com.lanreno.app.configBGType
import com.lanreno.app.mediaItemAt
import com.lanreno.app.safe
import java.io.File

/*
 This class represents an associated AR target+content+effect as defined in arMapIndex's arMap ("item")
 We have to have a separate configurations where either or both (renderer and effectRenderer) are null
 for any possible combination of configurations - be careful not to crash the app if there is a missing association
 */

class MarkerEffectVideo(arMapIndex: Int, arController: IGarreTixController, model: IndexModel)
    : MarkerButtons(arMapIndex, arController, model)
{

    var renderer : VideoRenderer? = null //this is selected from arMap[arMapIndex].mediaContent[0]

    var effectRenderer: VideoRenderer? = null //optional effect from mediaContent
    /**
     * Media table item at the entry's marker_i index, filled in by setup.
     */
    var markerMediaTableItem: MediaTableItem? = null
    /**
     * Name handed to every configured renderer; when it is null, MarkerName() is used instead.
     */
    var markerName : String? = null
    /**
     * Base directory that every relative media path is joined to; set it before setup runs so the
     * resolved paths land under it.
     */
    var absolutePrefixPath = ""

    /**
     * Maps a background name to the renderer's integer code, for example "white" gives 1 and
     * "color" gives -1; any unknown name falls back to 0, the same code as "black".
     */
    fun bgstr2int(bgStr : String) = when (bgStr) {
        "white" -> 1
        "black" -> 0
        "color" -> -1
        else -> 0
    }

    /**
     * Does the shared video setup and then also sets the 3D renderer's own path, the same
     * canonical path that is stored on the media item.
     */
    fun configure3DRenderer(videoRenderer: GLObjRenderer, videoMediaItem : MediaTableItem) {
        configureVideoRenderer(videoRenderer, videoMediaItem)
        val mediaItemPath = safe(videoMediaItem.relativePath)
        val absPath = File(absolutePrefixPath, mediaItemPath).canonicalPath
        videoRenderer.path = absPath
    }

    /**
     * Reads the effect settings from the media item's effect. Height, size and rotate are strings
     * in percent: height "50" gives z 0.5 and size "150" gives superScale 1.5. If effect is null,
     * or height, size or rotate does not parse as a number, the method returns at that point.
     * Every assignment after the return, including configureVideoRenderer, is then left undone.
     */
    fun configureEffectRenderer(effectRenderer: VideoWithAlphaRenderer, effectMediaItem: MediaTableItem) {
        val effectConsts = effectMediaItem.effect ?: return
        val translateZ = effectConsts.height.toFloatOrNull() ?: return
        effectRenderer.z = translateZ / 100.0f
        effectRenderer.updateZ = true
        // The depth test is turned on (1) only when the background renderer is 3D content, so the
        // background must be assigned before this runs.
        effectRenderer.zTest = (if (renderer?.tag == VideoRenderer.TAG.DDD) 1 else -1)
        effectRenderer.raycastVisiblity = VideoRenderer.RaycastVisibility.RAY
        val scale = effectConsts.size.toFloatOrNull() ?: return
        effectRenderer.superScale = scale / 100.0f
        val rotateAngle = effectConsts.rotate.toFloatOrNull() ?: return
        // toFloatOrNull accepts "NaN", so NaN is caught here and replaced by 0 before it reaches
        // the rotation.
        val safeRotateAngle: Float = (if (rotateAngle.isNaN()) 0.0f else rotateAngle)
        effectRenderer.setRotateAngle(safeRotateAngle)
        effectRenderer.setCrop(effectConsts.crop)

        effectRenderer.squareAlpha = (if (effectConsts.square) 1.0f else 0.0f)
        effectRenderer.setLoop(effectConsts.loop)
        effectRenderer.setMute(!effectConsts.sound)
        effectRenderer.fitMode = VideoRenderer.FitMode.FILL
        effectRenderer.isEffect = true
        effectRenderer.tag = VideoRenderer.TAG.EFFECT
        // Links the effect to its background through the background's hash code, or 0 when there
        // is no background.
        effectRenderer.connectedRendererId = renderer?.hashCode() ?: 0
        effectRenderer.shouldSendVideoPlayerSignals = false
        // The effect plays on a player of its own, beside the background video of the same marker.
        effectRenderer.extra = "-effect"
        // A type from configBGType for this path takes priority; only when it gives null is the
        // effect's own bg name used.
        val bgtype = configBGType(0, effectMediaItem.relativePath)
        effectRenderer.bg = bgstr2int(bgtype ?: effectConsts.bg)
        configureVideoRenderer(effectRenderer, effectMediaItem)
    }

    /**
     * Reverse of bgstr2int; any code other than 1, 0 or -1 maps to "black".
     */
    fun bgint2str(bgInt : Int) = when (bgInt) {
        1 -> "white"
        0 -> "black"
        -1 -> "color"
        else -> "black"
    }

    /**
     * Resolves the item's relative path against absolutePrefixPath to canonical form. It writes
     * that path back onto the shared media item itself, then attaches the item to the renderer.
     */
    fun configureVideoRenderer(videoRenderer: VideoRenderer, videoMediaItem : MediaTableItem) {
        val mediaItemPath = safe(videoMediaItem.relativePath)
        val absPath = File(absolutePrefixPath, mediaItemPath).canonicalPath
        videoMediaItem.absolutePath = absPath
        videoRenderer.mediaTableItem = videoMediaItem
        videoRenderer.storageType = 2
        videoRenderer.setMarkerName(markerName ?: MarkerName())
    }

    /**
     * Chooses the renderer class from the first media item's type. A MASK_AR second item switches
     * the choice to mask-shader variants. Returns null when the table, the entry or the first item
     * is missing.
     */
    fun selectBackgroundRenderer(model : IndexModel, arMapIndex : Int) : VideoRenderer?  {

        val mediaTable = model.mediaTable ?: return null

        val arMapOne = model.arMap?.getOrNull(arMapIndex) ?: return null
        var mediaItemOne = arMapOne.mediaItemAt(0, mediaTable) ?: return null
        val mediaItemTwo = arMapOne.mediaItemAt(1, mediaTable)

        // Unrecognised type ints become UNQNOWN, which counts as a non-effect type and so gets a
        // plain or masked video renderer.
        var videoBaseType =
            MediaType.fromInt(mediaItemOne.type) ?: MediaType.UNQNOWN
        val effectType =
            MediaType.fromInt(mediaItemTwo?.type ?: 0) ?: MediaType.UNQNOWN
        val effectTypes = listOf(MediaType.EFFECT_V, MediaType.EFFECT_H)
        // CONTENT_3D and the alpha types are also in this list, but the earlier branches catch
        // them first. A first item of EFFECT_V or EFFECT_H matches no branch and yields null.
        val nonEffectTypes = MediaType.values().filter { it !in effectTypes }
        var renderer: VideoRenderer? = null

        if (effectType != MediaType.MASK_AR) {
            if (videoBaseType == MediaType.CONTENT_3D) {
                val _renderer =
                    GLObjRenderer(model, arMapIndex, false)
                configure3DRenderer(_renderer, mediaItemOne)
                return _renderer
            }
            else if (videoBaseType == MediaType.AR_ALPHA_VIDEO || videoBaseType == MediaType.AR_ALPHA_V_VIDEO) {
                val _renderer =
                    VideoWithAlphaRenderer(model, arMapIndex)
                _renderer.shouldUseMaskShaders = false
                // AR_ALPHA_VIDEO is the horizontal layout and AR_ALPHA_V_VIDEO the vertical one.
                _renderer.horizontalLayout = (videoBaseType == MediaType.AR_ALPHA_VIDEO)
                configureVideoRenderer(_renderer, mediaItemOne)
                return _renderer
            }
            else if (videoBaseType in nonEffectTypes) {
                val _renderer =
                    VideoRenderer(model, arMapIndex, false)
                configureVideoRenderer(_renderer, mediaItemOne)
                return _renderer
            }
        } else {
            if (videoBaseType == MediaType.CONTENT_3D) {
                val _renderer =
                    GLObjRenderer(model, arMapIndex, false)
                configure3DRenderer(_renderer, mediaItemOne)
                return _renderer
            }
            else if (videoBaseType == MediaType.AR_ALPHA_VIDEO || videoBaseType == MediaType.AR_ALPHA_V_VIDEO) {
                val _renderer =
                    VideoWithAlphaRenderer(model, arMapIndex)
                _renderer.shouldUseMaskShaders = true
                _renderer.horizontalLayout = (videoBaseType == MediaType.AR_ALPHA_VIDEO)
                configureVideoRenderer(_renderer, mediaItemOne)
                return _renderer
            }
            else if (videoBaseType in nonEffectTypes) {
                val _renderer =
                    VideoMaskedRenderer(model, arMapIndex)
                _renderer.shouldUseMaskShaders = true
                configureVideoRenderer(_renderer, mediaItemOne)
                return _renderer
            }
        }
        return renderer
    }

    /**
     * Scans the entry's mediaContent indexes in order and builds an effect renderer for the first
     * one whose table item is EFFECT_H or EFFECT_V. Returns null if there is none.
     */
    fun selectEffectRenderer(model : IndexModel, arMapIndex : Int) : VideoRenderer?  {

        val mediaTable= model.mediaTable?.toList() ?: return null
        //the first mediaContent entry whose media item is an effect type is used
        val arMapOne = model.arMap?.getOrNull(arMapIndex) ?: return null
        val effectConstIdx = arMapOne.mediaContent.find {
            val eMediaType = MediaType.fromInt(mediaTable.getOrNull(it)?.type ?: 0)
            eMediaType == MediaType.EFFECT_H || eMediaType == MediaType.EFFECT_V
        }
        effectConstIdx ?: return null
        if(effectConstIdx.toInt() !in mediaTable.indices) return null
        val effectMediaItem = mediaTable[effectConstIdx]
        val videoRenderer = EffectRenderer(model, arMapIndex)
        videoRenderer.shouldUseMaskShaders = false
        // EFFECT_H items are laid out horizontally; EFFECT_V items are not.
        videoRenderer.horizontalLayout = (effectMediaItem.type == MediaType.EFFECT_H.value)
        configureEffectRenderer(videoRenderer, effectMediaItem)
        return videoRenderer
    }

    /**
     * Base setup runs first, then the background, then the effect, so the effect configuration can
     * see the background renderer.
     */
    override fun setup() {
        super.setup()

        //TODO: move to configureVideoRenderer( ?? )
        markerMediaTableItem = model.mediaTable?.getOrNull(model.arMap?.getOrNull(arMapIndex)?.marker_i ?: 0)

        // The selected renderer is stored in the field before the null check, so renderer stays
        // null when nothing was selected.
        if(selectBackgroundRenderer(model, arMapIndex).also { renderer = it } != null) {
            renderer!!.init()
            // The controller's renderer list is shared, so additions take its lock.
            synchronized (arController.videoRenderers) {
                arController.videoRenderers.add(renderer!!)
            }
            // The mask is loaded only after init and only for renderers that use mask shaders,
            // into that renderer's mask_texture_id.
            if (renderer!!.shouldUseMaskShaders) {
                val maskPath = renderer!!.getMaskPath()
                val maskSize = renderer!!.maskSize
                Log.w(
                    TAG,
                    "MarkerEffectVideo.loadMask $maskPath, at mask_texture_id: ${renderer!!.mask_texture_id}"
                )
                renderer!!.loadMask(maskPath, maskSize, renderer!!.mask_texture_id)
            }
        }

        // The effect is set up on its own, so a marker can end up with an effect renderer and no
        // background, or the other way round.
        if(selectEffectRenderer(model, arMapIndex).also { effectRenderer = it } != null) {
            effectRenderer?.init()
            synchronized(arController.videoRenderers) {
                arController.videoRenderers.add(effectRenderer!!)
            }
        }
    }


}
