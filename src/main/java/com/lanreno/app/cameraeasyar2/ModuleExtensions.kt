/*
 * Debug and coordinate helpers. Two build readable strings from MediaCodec formats and buffer
 * flags; the rest map screen pixels to viewport-scaled GL coordinates using GLView's size and the
 * shared controller's viewport.
 */
package com.lanreno.app.cameraeasyar2

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log

import cn.garretix.sdk.GLView
import cn.garretix.sdk.IGarreTixController

import com.lanreno.app.accessField
import com.lanreno.app.hexDump

import java.nio.ByteBuffer

fun MediaFormat.pr():String {
    // Reads the private mMap by reflection and falls back to toString if it is not a map.
    // ByteBuffer values also get a hex dump from position to limit.
    val map = accessField(this, "mMap") as? Map<String?, Any?> ?: return toString()
    var rv = "MediaFormat:"
    for(entry in map) {
        val buff = entry.value as? ByteBuffer
        rv += "\n" + entry.key + ": " + entry.value + if (buff != null) "\n" + buff.hexDump(
            buff.position(),
            buff.limit() - buff.position()
        ) else ""
    }
    return rv
}
fun MediaCodec.BufferInfo.prFlags():String {
    val isEndOfStream: Boolean = (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0
    val isCodecConfig: Boolean = (flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > 0
    val isKeyFrame: Boolean = (flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0
    val isPartialFrame: Boolean = (flags and MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) > 0
    val isMuxerData: Boolean = (flags and 16) > 0
    var prStr = ""
    prStr += if (isEndOfStream) "END_OF_STREAM(4), " else ""
    prStr += if (isCodecConfig) "CODEC_CONFIG(2), " else ""
    prStr += if (isKeyFrame) "KEY_FRAME(1), " else ""
    prStr += if (isPartialFrame) "PARTIAL_FRAME(8), " else ""
    prStr += if (isMuxerData) "MUXER_DATA(16), " else ""
    // For example, flags 5 gives [END_OF_STREAM(4), KEY_FRAME(1)]. trimEnd drops the trailing
    // separator, and flags 0 gives [].
    return "[" + prStr.trimEnd(' ', ',') + "]"
}
fun Float.viewportToUIXK(): Float {
    // The receiver is returned only when no shared controller exists. Otherwise the result is
    // GLView.Width over the viewport width, e.g. 1080/540 = 2.
    val s = IGarreTixController.sharedInstance ?: return this
    val ar = GLView.Width.toFloat() / s.viewport.data[2]
    Log.w(IGarreTixController.TAG, "viewportToUIXK($this): $ar (GLView.Width: ${GLView.Width}, s.viewport.data[2]: ${s.viewport.data[2]})")
    return ar
}
fun Float.viewportToUIYK(): Float {
    val s = IGarreTixController.sharedInstance ?: return this
    val ar = GLView.Height.toFloat() / s.viewport.data[3]
    Log.w(IGarreTixController.TAG, "viewportToUIYK($this): $ar (GLView.Height: ${GLView.Height}, s.viewport.data[3]: ${s.viewport.data[3]})")
    return ar
}
fun Float.viewportX(): Float {
    // For example, with Width 1080 and x 810, (810-540)/540 = 0.5, which is then multiplied by the
    // ratio. viewportY negates its result because screen y grows downward.
    return 1f.viewportToUIXK() * (this - GLView.Width / 2f) / (GLView.Width / 2f)
}
fun Float.viewportY(): Float {
    return -1f.viewportToUIYK() * (this - GLView.Height / 2f)  / (GLView.Height / 2f)
}
