/*
 * Wraps one MediaMuxer and mirrors its lifecycle in the Int state field. Each method forwards to
 * the muxer and, on success, sets state to match that step: 0 after addTrack or
 * setOrientationHint, 1 after start or writeSampleData, 2 after stop, and -1 after release. If an
 * IllegalStateException's message contains the phrase checked for that call, state is reset to the
 * expected prior value or to null, meaning unknown.
 */
package com.lanreno.app.cameraeasyar2.mediarecorder

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer

/**
 * Wraps a MediaMuxer and tracks its state across calls.
 * States: 0 = initialized, 1 = started, 2 = stopped, -1 = released.
 */
class MediaMuxerWithState(outputPath: String, outputFormat: Int) {
    var state: Int? = 0
    private var muxer: MediaMuxer = MediaMuxer(outputPath, outputFormat)

    fun addTrack(format: MediaFormat): Int {
        // prevState stays 0 only if the muxer was already initialized; any other state becomes
        // null. For example, a failing addTrack from state 1 leaves state null.
        val prevState = if (state == 0) state else null
        return try {
            val index: Int = muxer.addTrack(format)
            state = 0
            index
        } catch (iState: IllegalStateException) {
            // If the message is missing or does not match, state is left unchanged. The exception
            // is rethrown in every case, so callers still see the failure.
            iState.message?.let {
                if (it.contains("initialized")) {
                    state = prevState
                }
            }
            throw iState
        }
    }

    fun writeSampleData(
            trackIndex: Int,
            buffer: ByteBuffer,
            bufferInfo: MediaCodec.BufferInfo
    ) {
        val prevState = if (state == 1) state else null
        try {
            muxer.writeSampleData(trackIndex, buffer, bufferInfo)
            state = 1
        } catch (iState: IllegalStateException) {
            iState.message?.let {
                if (it.contains("is not started")) {
                    state = prevState
                }
            }
            throw iState
        }
    }

    fun setOrientationHint(deg: Int) {
        muxer.setOrientationHint(deg)
        state = 0
    }

    fun start() {
        val prevState = if (state == 0) state else null
        try {
            muxer.start()
            state = 1
        } catch (iState: IllegalStateException) {
            iState.message?.let {
                if (it.contains("wrong state")) {
                    state = prevState
                }
            }
            throw iState
        }
    }

    fun stop() {
        val prevState = if (state == 1) state else null
        try {
            muxer.stop()
            state = 2
        } catch (iState: IllegalStateException) {
            iState.message?.let {
                if (it.contains("wrong state")) {
                    state = prevState
                }
            }
            throw iState
        }
    }

    fun release() {
        muxer.release()
        state = -1
    }
}
