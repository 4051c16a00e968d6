/*
 * Records what this AR view renders into an MP4 file. Each frame is drawn into an offscreen
 * texture, copied with a watermark onto an H.264 encoder's input surface and shown on screen, and
 * the encoder output is drained into a muxer, optionally shared with an AudioRecorder.
 * startRecording and stopRecording only flip flags under the view's lock; onPreRender snapshots
 * them on the GL thread, runs prepare on the first recording frame and binds the offscreen
 * framebuffer, and onPostRender composites, swaps the codec surface and calls processVideoMuxer.
 * The nested EGL factories publish the chosen config, the context and the window surface through
 * companion fields, which the view reads back to create and switch to a second EGL surface on the
 * encoder's input Surface. Ending a recording drains with end of stream until the encoder's last
 * buffer, after which destroy tears the pipeline down; losing the window surface forces the same
 * ending through extreamFinish.
 */
package com.lanreno.app.cameraeasyar2.mediarecorder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGL14
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.Log
import android.view.Surface
import androidx.lifecycle.Lifecycle
import cn.garretix.sdk.GLView
import cn.garretix.sdk.IGarreTixController
import com.lanreno.app.R
import com.lanreno.app.cameraeasyar2.CameraActivity
import com.lanreno.app.cameraeasyar2.gl.GLH
import com.lanreno.app.cameraeasyar2.videohelp.VideoHelpTimeCollector
import com.lanreno.app.cameraeasyar2.pr
import com.lanreno.app.cameraeasyar2.prFlags
import com.lanreno.app.getNewVideoFileStr
import com.lanreno.app.getReadableFrameBufferStatus
import com.lanreno.app.glPrintError
import com.lanreno.app.eglPrintError
import com.lanreno.app.postValue
import com.lanreno.app.saveAsFile
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface
import javax.microedition.khronos.opengles.GL10

/**
 * With withAudio true, the muxer starts only after the audio track is added as well, audio stops
 * on the finishing frame, and the track observer is marked stopped at end of stream; with false,
 * the video track alone decides when the muxer starts.
 */
class GLViewForVideoRecording(context: Context, arController: IGarreTixController, val withAudio: Boolean = true) : GLView(context, arController) {

    override fun OnSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        super.OnSurfaceChanged(gl, w, h)
        if(VERBOSE) Log.w(TAG, "OnSurfaceChanged gl: $gl, w: $w, h: $h")
    }

    override fun OnSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        super.OnSurfaceCreated(gl, config)
        // WindowSurfaceFactory.destroySurface and extreamFinish reach the view through these
        // companion references, so they point at the view whose GL surface was created last.
        instance = WeakReference(this)
        weakContext = WeakReference(context)
        if(VERBOSE) Log.w(TAG, "OnSurfaceCreated gl: $gl, config: $config")
    }

    /**
     * Installed by setupConfigShooser; the picked config is kept in the companion so the encoder's
     * EGL surface is created with the same config as the window surface, letting the one context
     * be made current on both.
     */
    open class ConfigChooser : GLSurfaceView.EGLConfigChooser {
        companion object {
            var config: EGLConfig? = null
        }

        override fun chooseConfig(egl: EGL10, display: EGLDisplay): EGLConfig {
            val num_config = IntArray(1)
            val attribs = attributes
            // This first call passes a null array and only counts the matching configs; the second
            // call fills an array of that size.
            egl.eglChooseConfig(display, attribs, null, 0, num_config)

            val numConfigs = num_config[0]

            // require throws IllegalArgumentException when no config matches attributes, so the GL
            // thread cannot go on.
            require(!(numConfigs <= 0)) { "fail to choose EGL configs" }

            val configs = arrayOfNulls<EGLConfig>(numConfigs)
            egl.eglChooseConfig(display, attribs, configs, numConfigs, num_config)

            // configs[0] is the fallback returned when no config passes the test below.
            var choosedConfig: EGLConfig? = configs[0]
            var choosedIndex: Int = 0
            var choosedValue = intArrayOf(0, 0, 0, 0, 0, 0)

            val value = IntArray(1)

            for (i in 0 until numConfigs) {
                val config = configs[i]
                val d = if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, value)) value[0] else 0
                val r = if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, value)) value[0] else 0
                val g = if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, value)) value[0] else 0
                val b = if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, value)) value[0] else 0
                val a = if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, value)) value[0] else 0
                val s = if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE, value)) value[0] else 0
                // Keeps the config with exactly 8-bit red, green and blue and the deepest depth
                // buffer above 8 bits; ties keep the earlier one. For depths 16, 24, 24 the first
                // 24-bit config wins, and if every depth is 8 or less the result stays configs[0].
                if (r == 8 && g == 8 && b == 8 && d > choosedValue[4] && d > 8) {
                    choosedValue[0] = r
                    choosedValue[1] = g
                    choosedValue[2] = b
                    choosedValue[3] = a
                    choosedValue[4] = d
                    choosedValue[5] = s

                    if(VERBOSE) Log.w(TAG, "+Config[${i + 1}/$numConfigs]: RGBAD:[$r, $g, $b, $a, $d, $s]")
                    choosedConfig = config
                    choosedIndex = i
                } else {
                    if(VERBOSE) Log.w(TAG, "-Config[${i + 1}/$numConfigs]: RGBAD:[$r, $g, $b, $a, $d, $s]")
                }
            }
            if(VERBOSE) Log.w(TAG, "Choosed Config[${choosedIndex + 1}/$numConfigs]: RGBAD:[${choosedValue[0]}, ${choosedValue[1]}, ${choosedValue[2]}, ${choosedValue[3]}, ${choosedValue[4]}, ${choosedValue[5]}]")

            // Published for createCodecEGLSurface and the view's config getter.
            config = choosedConfig
            if(VERBOSE) Log.w(TAG, "CONFIG CHOOSED $config ")
            return choosedConfig!!
        }
    }

    /**
     * Creates the rendering context and records it in the companion so switchToEGLSurface can make
     * this same context current on the codec surface and on the window surface in turn.
     */
    class ContextFactory : GLSurfaceView.EGLContextFactory {
        companion object {
            val EGL_CONTEXT_CLIENT_VERSION = 12440
            var eglContext : EGLContext? = null
        }
        override fun createContext(egl: EGL10, display: EGLDisplay, eglConfig: EGLConfig): EGLContext {
            // Requests client version 2 with no shared context.
            val attrib_list = intArrayOf(EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE)
            val context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list)
            eglContext = context
            if(VERBOSE) Log.w(TAG, "EGL_CONTEXT CREATE $context")
            return context
        }

        override fun destroyContext(egl: EGL10, display: EGLDisplay, context : EGLContext) {
            egl.eglDestroyContext(display, context)
            if(VERBOSE) Log.w(TAG, "EGL_CONTEXT DESTROY ($context)")
        }
    }

    /**
     * Records the EGL instance and window surface in the companion when GLSurfaceView builds or
     * drops its window surface; the view reads them through egl and defaultEGLSurface and switches
     * back to this surface after each frame is sent to the encoder.
     */
    open class WindowSurfaceFactory(val view : GLViewForVideoRecording) : GLSurfaceView.EGLWindowSurfaceFactory {
        companion object {
            var egl10 : EGL10? = null
            var eglsurface : EGLSurface? = null
        }
        override  fun createWindowSurface(egl: EGL10?, display: EGLDisplay?, config: EGLConfig?, surfaceHolder: Any?) : EGLSurface {
            val attribs = attributes
            // The non-null assertion throws NullPointerException if no EGL instance is passed.
            val surface = egl?.eglCreateWindowSurface(display, config, surfaceHolder, null)!!
            egl10 = egl
            eglsurface = surface
            if(VERBOSE) Log.w(TAG, "EGL_SURFACE CREATED $eglsurface")
            return surface
        }

        override  fun destroySurface(egl: EGL10?, display: EGLDisplay?, surface: EGLSurface?) {
            egl?.eglDestroySurface(display, surface)
            if(VERBOSE) Log.w(TAG, "EGL_SURFACE DESTROYED $eglsurface")
            eglsurface = null
            egl10 = null
            // Losing the window surface ends any active recording at once through extreamFinish on
            // the last created view, so the file is closed without waiting for another frame.
            instance?.get()?.extreamFinish()
        }
    }

    /**
     * Output path of the current session: startRecording fills it, stopRecording and extreamFinish
     * clear it, and outputFile falls back to a generated name while it is null.
     */
    var predefinedOutputFile : String? = null
    /**
     * Set by stopRecording, invoked by onPostRender on the finishing frame after the final drain,
     * then cleared so it runs once.
     */
    var onStopComplete : (() -> Unit)? = null

    /**
     * Both flags are written under the view's lock by startRecording, stopRecording and
     * onPreRender, and are copied into the loop fields once per frame.
     */
    var recordingStarted = false
    var recordingJustFinished = false

    /**
     * Committed only at the end of a successful prepare and cleared by destroy; processVideoMuxer
     * returns at once while codec or muxer is null.
     */
    var muxer : MediaMuxerWithState? = null
    var codec : MediaCodec? = null
    var bufferInfo : MediaCodec.BufferInfo? = null

    var timeInNanoSecondsUntilStart = 0L
    /**
     * The getter turns elapsed nanoseconds into microseconds, the unit of MediaCodec presentation
     * times: 2_500_000_000 ns gives 2_500_000.
     */
    var presentationTime : Long = 0L
        get() = timeInNanoSecondsUntilStart / 1000

    /**
     * Per-frame snapshot taken in onPreRender, so onPostRender acts on the same decision even if
     * another thread calls stopRecording in between.
     */
    var loopRecordingStarted = false
    var loopRecordingJustFinished = false

    /**
     * Starts at 0, which binds the default framebuffer of whichever EGL surface is current.
     */
    var mainFrameBuffer : Int = 0
    var offscreenFrameBuffer : Int? = null
    var offscreenColorBuffer : Int? = null
    var offscreenDepthBuffer : Int? = null
    /**
     * Counts recording frames for log lines; incremented in onPreRender and reset to 0 by
     * destroyMuxer.
     */
    var frameIndex = 0

    /**
     * Scratch pixel buffer kept between copyFrameBuffferToFile calls and reallocated only when a
     * larger frame needs it.
     */
    var pboBuffer :  ByteBuffer? = null
    /**
     * Backed by the companion flag, so the allocation state is shared by every instance of this
     * view.
     */
    private var isNotAllocatedFBO : Boolean
        get() = needNewOffscrenFrameBuffer
        private set(value) { needNewOffscrenFrameBuffer = value}


    /**
     * Raised by startRecording and cleared at the start of prepare, so a prepare that fails is not
     * retried on later frames.
     */
    var needPreparing = false
    /**
     * Index of the encoder format attempt, 0 to 2; viewportWidth and viewportHeight read it so the
     * composited frame matches the size the encoder was configured with.
     */
    private var internalAttempt = 0
    var codecSurface : Surface? = null
    /**
     * Created on read from codecSurface; while the factories have not run or codecSurface is null
     * it stays null and creation is tried again on the next read.
     */
    var codecEGLSurface : EGLSurface? = null
        get() {
            if(field == null) field = createCodecEGLSurface()
            return field
        }
    /**
     * Start of the recording clock in System.nanoTime units, latched by the first
     * updatePresentationTime after prepare or destroy set it to null.
     */
    var absoluteNanoTime : Long? = null

    /**
     * The getters of these four properties always read the companion fields filled by the EGL
     * factories; assigning them does not change what is read.
     */
    var config : EGLConfig? = null
        get() = ConfigChooser.config

    var defaultEGLSurface : EGLSurface? = null
        get() = WindowSurfaceFactory.eglsurface

    var egl : EGL10? = null
        get() = WindowSurfaceFactory.egl10

    var eglContext : EGLContext? = null
        get() = ContextFactory.eglContext


    /**
     * True only after muxer.start() succeeded in waitAudioTrackThenMuxerStart; a further output
     * format change while it is true throws.
     */
    var muxerStarted = false

    /**
     * Set to -1 by prepare until the encoder's first format change adds the video track.
     */
    var videoTrackIndex : Int? = null



    /**
     * Shared with AudioRecorder: the index of each added track is stored in lastTrackIndex, which
     * muxerReadyToStart compares with the expected track count. The default is one companion
     * object shared by all views.
     */
    var muxerTrackObserver : MediaMuxerTrackIndexObserver = defaultMuxerTrackIndexObserver
    /**
     * Dequeue timeouts in microseconds: each drain begins with 5 ms and drops to 0.5 ms after a
     * non-final buffer is written.
     */
    val INITIAL_TIMEOUT = 5_000L
    var currentTimeout = INITIAL_TIMEOUT
    var deltaTimout = 500L
    /**
     * Cleared after the first encoder output buffer of a session and set again by destroy.
     */
    var isFirstPacket : Boolean = true
    var successTimeouts : ArrayList<Pair<Int, Int>> = arrayListOf()
    /**
     * With audio, ready means both tracks exist (indices 0 and 1, so lastTrackIndex is at least
     * 1); without audio one track (0) is enough. Each read calls setOrientationHint(0) on an
     * unstarted muxer, so it also sets orientation 0.
     */
    var muxerReadyToStart : Boolean = false
        get() {
            val mullteplexer = muxer ?: return false
            val trackIndex = muxerTrackObserver.lastTrackIndex
            var orientationResult = -1
            // setOrientationHint throws once the muxer is started, so it doubles as a state probe
            try {
                mullteplexer.setOrientationHint(0)
                orientationResult = 0
            } catch (ex: Exception) { }
            val isReadyToStart = trackIndex >= (if(withAudio) 1 else 0) && orientationResult == 0
            return  isReadyToStart
        }

    /**
     * Read-and-clear: a true value is returned once and the field resets, so each request is acted
     * on one time only.
     */
    var needCopyToFile : Boolean = false
        get() {
            val result = field
            if(result) field = false
            return result
        }

    /**
     * Drains encoder output into the muxer after a frame was submitted. Without endOfStream it
     * stops at the first INFO_TRY_AGAIN_LATER once a buffer was written, or after 11 such results
     * when none was; with endOfStream it waits until the buffer flagged end of stream arrives and
     * then destroys everything with force. The first format change adds the video track and blocks
     * until the muxer can start.
     */
    private fun processVideoMuxer(endOfStream : Boolean, presentationTime : Long) {
        val _encoder = codec ?: return
        val muxer = muxer ?: return
        val frameIndex = frameIndex

        if(VERBOSE) Log.w(TAG, "processVideoMuxer(frameIndex: $frameIndex, endOfStream: $endOfStream, presentationTime: $presentationTime) enter")

        // Publishes the frame time in microseconds to VIDEO_RECORDER_TICK on every drain, the
        // final one included.
        VIDEO_RECORDER_TICK.postValue(presentationTime)
        val startTime = System.nanoTime()

        val bufferInfo = MediaCodec.BufferInfo()


        // handle EOS if need
        if(endOfStream) {
            if(VERBOSE) Log.w(TAG, "processVideoMuxer(frameIndex: $frameIndex) sended EOS to encoder")
            // Tells AudioRecorder, through the shared observer, that the video side has reached
            // end of stream.
            if(withAudio) muxerTrackObserver.isStopped = true
            try {
                // A failure is only logged; the loop still waits for the end-of-stream buffer.
                _encoder.signalEndOfInputStream();
            } catch (ex : Exception) {
                if(VERBOSE) Log.w(TAG, "processVideoMuxer(frameIndex: $frameIndex) signalEndOfInputStream error:\n$ex")
            }
        }

        // Starts at -2 and gains 2 per written buffer, so it becomes non-negative only once this
        // call has written at least one buffer.
        var successCredit = -2
        var loops = 0
        var tryAgainLaterCount = 0

        val times = ArrayList<Double>()


        // dequeueOutputBuffer takes microseconds, so the first wait is 5 ms.
        currentTimeout = INITIAL_TIMEOUT

        loop@ while(true) {
            // get encoder output buffer while it will be empty
            loops++
            val deqeueBufferStartTime = System.nanoTime()
            val encoderStatus = _encoder.dequeueOutputBuffer(bufferInfo, currentTimeout)
            val elapcedTime = System.nanoTime() - deqeueBufferStartTime
            times.add(elapcedTime / 1000L / 1e+3)
            // The flags are only used on the path with a real buffer index, where
            // dequeueOutputBuffer has just filled bufferInfo.
            val isKeyFrame: Int = bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME
            val isEndOfStream: Int = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM
            when (encoderStatus) {
                MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if(VERBOSE) Log.w(TAG, "processVideoMuxer(frameIndex: $frameIndex) INFO_TRY_AGAIN_LATER loops:$loops enter")
                    // no output available yet
                    if (!endOfStream){
                        if(successCredit >= 0) {
                            if(VERBOSE) Log.w(TAG, "processVideoMuxer(frameIndex: $frameIndex) INFO_TRY_AGAIN_LATER loops:$loops successAccired: $successCredit (elapcedTime: ${elapcedTime / 1000} mks) -> break")
                            break@loop
                        }
                        tryAgainLaterCount++
                        if(VERBOSE) Log.w(TAG, "processVideoMuxer(frameIndex: $frameIndex) INFO_TRY_AGAIN_LATER loops:$loops (elapcedTime: ${elapcedTime / 1000} mks) -> continue")
                        // After ten retries the when falls through to the break at the bottom of
                        // the loop, ending this drain with no output.
                        if(tryAgainLaterCount <= 10) continue@loop
                    } else {
                        if(VERBOSE) Log.w(TAG, "processVideoMuxer(frameIndex: $frameIndex) INFO_TRY_AGAIN_LATER loops:$loops endOfStream (elapcedTime: ${elapcedTime / 1000} mks) -> continue")
                        // At end of stream there is no retry limit; the loop keeps waiting for the
                        // encoder's final buffer.
                        continue@loop
                    }

                }
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    if(VERBOSE) Log.w(TAG, "processVideoMuxer(frameIndex: $frameIndex) INFO_OUTPUT_FORMAT_CHANGED loops:$loops enter")
                    if (muxerStarted) {
                        throw RuntimeException("processVideoMuxer(frameIndex: $frameIndex)  INFO_OUTPUT_FORMAT_CHANGED loops:$loops format changed twice (muxerStarted: $muxerStarted)")
                    }
                    val newFormat = _encoder.outputFormat

                    // Every muxer call in this class locks the muxer object, so they do not
                    // interleave with other code locking the same object.
                    synchronized(muxer) {
                        val startTime = System.nanoTime()
                        val trackId = muxer.addTrack(newFormat)
                        val elapsedTime = System.nanoTime() - startTime
                        if (VERBOSE) Log.w(TAG, "processVideoMuxer(frameIndex: $frameIndex) INFO_OUTPUT_FORMAT_CHANGED loops:$loops VIDEO TRACK ADDED (index: $trackId) elapcedTime: ${elapsedTime / 1000} mks\n(format: ${newFormat.pr()}) " )
                        videoTrackIndex = trackId
                        muxerTrackObserver.lastTrackIndex = trackId

                    }

                    // Blocks the GL thread in 1 ms steps until the audio track is added too, then
                    // starts the muxer.
                    waitAudioTrackThenMuxerStart(endOfStream)
                    Log.w(TAG, "processVideoMuxer(frameIndex: $frameIndex) INFO_OUTPUT_FORMAT_CHANGED loops:$loops waitAudioTrackThenMuxerStart complete")
                    continue@loop

                }
                else -> {
                    if(VERBOSE) Log.w(TAG, "processVideoMuxer(frameIndex: $frameIndex) ELSE loops:$loops enter")
                    // Other negative statuses, such as output buffers changed, end the drain.
                    if (encoderStatus < 0) {
                        if(VERBOSE) Log.w(TAG, "processVideoMuxer(frameIndex: $frameIndex) ELSE loops:$loops (encoderStatus: $encoderStatus) -> break")
                        break@loop
                    }
                    else {
                        val getOutputBufferStartTime = System.nanoTime()
                        val encodedData = _encoder.getOutputBuffer(encoderStatus) ?: return
                        val getOutputBufferElapcedTime = System.nanoTime() - getOutputBufferStartTime

                        // Rebases the encoder's own timestamp onto this recording's clock, so
                        // samples follow updatePresentationTime().
                        bufferInfo.presentationTimeUs -= (absoluteNanoTime ?: 0L) / 1000L

                        // After prepare the index is -1, not null, so this only returns when
                        // prepare has not run.
                        val videoTrackIndex = videoTrackIndex ?: return
                        var writeSampleElapsedTime = 0L
                        val writeSampleDataStartTime = System.nanoTime()
                        synchronized(muxer) {
                            try {
                                // the first packet is skipped unless it is a key frame
                                if (isFirstPacket && (!isFirstPacket || isKeyFrame <= 0))
                                {
                                    Log.w(
                                        TAG,
                                        "processVideoMuxer(frameIndex: $frameIndex) ELSE loops:$loops skip writeSampleData first packet  (bufferIndex: $encoderStatus), dequeueTime: $times ms, currentTimeout: ${currentTimeout}, bufferInfo: (packetSize: ${bufferInfo.size} bytes, packetFlags: ${bufferInfo.prFlags()}, time: ${bufferInfo.presentationTimeUs})"
                                    )
                                } else {

                                    Log.w(
                                        TAG,
                                        "capture frame $frameIndex writeSampleData (bufferIndex: $encoderStatus) loops:$loops, dequeueTime: $times ms, currentTimeout: ${currentTimeout}, packetSize: ${bufferInfo.size} bytes, packetFlags: ${bufferInfo.prFlags()}, time: ${bufferInfo.presentationTimeUs}"
                                    )

                                    // MediaMuxer throws while it is not started; the catch below
                                    // logs that and the buffer is still released, so such frames
                                    // do not reach the file.
                                    muxer.writeSampleData(videoTrackIndex, encodedData, bufferInfo)
                                    if (VERBOSE)
                                        Log.w(
                                            TAG,
                                            "capture frame $frameIndex writeSampleData complete"
                                        )
                                }
                                // Cleared after the first buffer whether it was written or
                                // skipped, so at most one leading non-key buffer is dropped.
                                isFirstPacket = false
                            } catch (ex: Exception) {
                                Log.e(
                                    TAG,
                                    "processVideoMuxer(frameIndex: $frameIndex) ELSE loops:$loops  writeSampleData(videoTrackIndex: $videoTrackIndex, encodedData: $encodedData. bufferInfo: $bufferInfo) Error $ex"
                                )
                            }
                        }
                        writeSampleElapsedTime = System.nanoTime() - writeSampleDataStartTime

                        if(VERBOSE) Log.w(TAG, "processVideoMuxer(frameIndex: $frameIndex) ELSE (loops:$loops, bufferInfo.size: ${bufferInfo.size}, time: ${presentationTime / 1000000}.${presentationTime / 1000} sec, buffer.offset: ${bufferInfo.offset}, elapcedTimes for: (dequeueOutputBufffer: ${elapcedTime / 1000L} mks, getOutputBuffer: ${getOutputBufferElapcedTime / 1000} mks, writeSampleData: ${writeSampleElapsedTime / 1000} mks))" )

                        // Returns the buffer to the encoder so it can reuse it for later output.
                        _encoder.releaseOutputBuffer(encoderStatus, false)
                        if(VERBOSE) Log.w(TAG, "processVideoMuxer(frameIndex: $frameIndex) ELSE (loops:$loops, codec.releaseOutputBuffer(encoderStatus: $encoderStatus, false) complete)")
                        successCredit += 2

                        if(isEndOfStream == 0) {
                            // After a normal buffer the next wait is 0.5 ms, so remaining output
                            // is collected quickly and an empty queue ends the drain soon.
                            currentTimeout = 500L
                            continue@loop
                        }
                        if (!endOfStream) {
                            if(VERBOSE) Log.w(TAG, "processVideoMuxer(frameIndex: $frameIndex) ELSE (loops:$loops reached end of stream unexpectedly)")
                        } else {
                            if(VERBOSE) Log.w(TAG, "processVideoMuxer(frameIndex: $frameIndex) ELSE (loops:$loops end of stream reached)")
                        }
                        // The end-of-stream buffer, expected or not, closes the muxer, releases
                        // the encoder and frees the offscreen buffers, GL helpers and audio
                        // recorder.
                        destroy(1, true)
                    }
                }
            }
            // Reached after ten empty retries, after a break-free INFO_TRY_AGAIN_LATER path and
            // after the end-of-stream teardown.
            break@loop
        }
        val elapcedTime = System.nanoTime() - startTime
        if(VERBOSE) Log.w(TAG, "processVideoMuxer(frameIndex: $frameIndex, endOfStream: $endOfStream, presentationTime: $presentationTime) (loops: $loops, elapcedTime: ${elapcedTime / 1000000} ms) -> exit")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if(VERBOSE) Log.w(TAG, "onAttachedToWindow")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The codec EGL surface is destroyed here; the next read builds a new one.
        destroyCodecEGLSurface()
        if(VERBOSE) Log.w(TAG, "onDetachedFromWindow")
    }

    /**
     * These three GLView hooks install the factories that publish the EGL config, context and
     * window surface into their companions.
     */
    override fun setupConfigShooser() {
        setEGLConfigChooser(ConfigChooser())
    }

    override fun setupContextFactory() {
        setEGLContextFactory(ContextFactory())
    }

    /**
     * The parent's factory is set first and then replaced by this one.
     */
    override fun setupWindowSurfaceFactory() {
        super.setupWindowSurfaceFactory()
        setEGLWindowSurfaceFactory(WindowSurfaceFactory(this))
    }

    /**
     * Companion state is shared by all instances: the last created view, its context and the
     * offscreen allocation flag.
     */
    companion object {
        val TAGPrefix = "CameraAR-MediaCodec"
        /**
         * Rewritten by updateTagName on each recording frame so log lines carry the GL thread's
         * name.
         */
        var TAG = TAGPrefix
        var VERBOSE = false
        var instance : WeakReference<GLViewForVideoRecording>? = null
        var weakContext : WeakReference<Context>? = null
        /**
         * When raised, the next onPreRender turns it into a stop: recording drops and that frame
         * finishes the recording.
         */
        var extreamStop = false
        var needNewOffscrenFrameBuffer = true
        val EGL_RECORDABLE_ANDROID = 12610
        /**
         * Built anew on each read; asks for 8-bit RGB, no alpha, ES 2 rendering and the recordable
         * flag that lets the config draw to a video encoder's input surface.
         */
        val attributes : IntArray
            get() = intArrayOf(
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 0,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL10.EGL_NONE)
        val defaultMuxerTrackIndexObserver = MediaMuxerTrackIndexObserver()
    }

    override fun onPreRender() {
        super.onPreRender()
        if(VERBOSE) TAG.glPrintError("onPreRender(frameIndex: $frameIndex) beefor ")

        // set initial state of frame starting


        synchronized(this) {
            // A pending forced stop is consumed and turned into the same state stopRecording
            // produces.
            if(extreamStop) {
                extreamStop = false
                recordingStarted = false
                recordingJustFinished = true
            }
            // Taken under the same lock that startRecording and stopRecording use.
            loopRecordingStarted = recordingStarted
            loopRecordingJustFinished = recordingJustFinished
        }

        // preapre or allocate FBO if need
        if (loopRecordingStarted || loopRecordingJustFinished) {

            // update tag name with index thread view info
            updateTagName()

            frameIndex++

            if (loopRecordingJustFinished) {
                // With audio, the recorder stops on the finishing frame before the final drain
                // sends end of stream to the encoder.
                if(withAudio) {
                    Log.w(TAG, "--STOP--VIDEO--RECORDING-- 3.5  audioRecorder will stop()")
                    audioRecorder?.stop()
                    Log.w(TAG, "--STOP--VIDEO--RECORDING-- 3.5  audioRecorder did stop()")
                }
            }
            // prepare runs here on the GL thread on the first recording frame, before the
            // offscreen framebuffer is bound.
            if (needPreparing) prepare()

            // With the offscreen framebuffer bound, drawing after this hook lands in the offscreen
            // color texture rather than on screen.
            switchToOffscreenFramebuffer()
        }
    }

    override fun onPostRender() {
        super.onPostRender()
        if (loopRecordingStarted || loopRecordingJustFinished) {
            if(VERBOSE) Log.w(TAG, "onPostRender(frameIndex: $frameIndex) start loopRecordingStarted: $loopRecordingStarted, loopRecordingJustFinished: $loopRecordingJustFinished")
            // The finishing state is consumed here, so only this one frame sends end of stream and
            // later frames skip recording.
            val recordingFinished = if(loopRecordingJustFinished) {
                recordingJustFinished = false
                loopRecordingJustFinished
            } else false
            if(VERBOSE && recordingFinished) Log.w(TAG, "onPostRender(frameIndex: $frameIndex) recordingJustFinished: $recordingFinished")


            // Updated before compositing so the first recorded frame has time 0. Example: a start
            // at 1_000_000_000 ns and a frame at 1_033_000_000 ns give 33_000_000 ns, so
            // presentationTime is 33_000 µs.
            updatePresentationTime()

            // compositRender also puts the frame on screen, so the display keeps updating even if
            // the drain below fails.
            compositRender()

            if(VERBOSE) Log.w(TAG, "onPostRender(frameIndex: $frameIndex) compositRender complete")


            // Errors are logged and swallowed so a failing encoder does not stop the render loop.
            try {
                processVideoMuxer(recordingFinished, presentationTime)
            } catch (e: Exception) {
                Log.e(TAG, "onPostRender(frameIndex: $frameIndex) processVideoMuxer error: $e")
            }

            if(VERBOSE) TAG.glPrintError("onPostRender(frameIndex: $frameIndex) after ")

            val onStopCompleteCallback = onStopComplete

            if(VERBOSE) Log.w(TAG, "onPostRender(frameIndex: $frameIndex) complete (loopRecordingJustFinished: $loopRecordingJustFinished && onCompleteExist: ${onStopCompleteCallback != null}" +
                    ")")

            // Runs the stop callback only on the finishing frame and drops it, so it fires once.
            if(loopRecordingJustFinished && onStopCompleteCallback != null) {
                onStopCompleteCallback()
                onStopComplete = null
            }
        }
    }

    /**
     * Swapping the codec surface hands the drawn frame to the encoder's input Surface.
     */
    fun swapBuffersForCodecSurface() {
        if(egl == null) return
        val display = egl?.eglGetCurrentDisplay() ?: return
        val surface = codecEGLSurface ?: return
        egl?.eglSwapBuffers(display, surface)
    }

    fun switchToCodecInputSurface() {
        switchToEGLSurface(codecEGLSurface)
    }

    fun switchToDefaultSurface() {
        switchToEGLSurface(WindowSurfaceFactory.eglsurface)
    }

    /**
     * Does nothing if the EGL instance, the current display, the target surface or the context is
     * missing; otherwise the shared context draws to and reads from that surface.
     */
    fun switchToEGLSurface(eglSurface: EGLSurface?) {
        if(egl == null) return
        val display = egl?.eglGetCurrentDisplay() ?: return
        val surface = eglSurface ?: return
        val context = eglContext ?: return
        egl?.eglMakeCurrent(display, surface, surface, context)
        if(VERBOSE) TAG.glPrintError("switchToEGLSurface() after eglMakeCurrent")
    }

    /**
     * Allocates on first use; an incomplete framebuffer is still used for this frame and rebuilt
     * on the next call.
     */
    fun switchToOffscreenFramebuffer() {
        allocateOffScreenFBOIfNeed()
        val frameBuffer = offscreenFrameBuffer ?: return
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer)
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if(status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            needNewOffscrenFrameBuffer = true
        }
        if(VERBOSE) TAG.glPrintError("switchToOffscreen after glBindFramebuffer")
    }

    fun switchToMainFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mainFrameBuffer)
        if(VERBOSE) TAG.glPrintError("switchToMainScreen after glBindFramebuffer")
    }

    fun updateTagName() {
        val currentThread = Thread.currentThread()
        TAG = "$TAGPrefix-${currentThread.name}"
    }

    /**
     * The first call after a reset latches now as the start and gives 0; later calls measure from
     * that start.
     */
    fun updatePresentationTime() {
        val now = System.nanoTime()
        val startNanoTime = absoluteNanoTime ?: now
        absoluteNanoTime = startNanoTime
        timeInNanoSecondsUntilStart = now - startNanoTime
    }

    fun allocateOffScreenFBOIfNeed() {
        if(isNotAllocatedFBO) allocateOffscreenPBO()
    }

    /**
     * Deletes any previous attachments, then builds a framebuffer with an RGBA texture and a
     * 16-bit depth renderbuffer, both at the view's size rather than the video size. The flag is
     * cleared before allocating, so an incomplete result is only logged here and rebuilt when
     * switchToOffscreenFramebuffer detects it.
     */
    fun allocateOffscreenPBO() {
        deallocateOffscreenPBO(true)
        isNotAllocatedFBO = false
        val pboWidth = offscreenPBOWidth
        val pboHeight = offscreenPBOHeight

        val frameBuffers = intArrayOf(0)
        if(VERBOSE) TAG.glPrintError("allocateOffscreenPBO befor glGenFramebuffers")
        GLES20.glGenFramebuffers(1, frameBuffers, 0)
        if(VERBOSE) TAG.glPrintError("allocateOffscreenPBO after glGenFramebuffers (${frameBuffers[0]})")
        offscreenFrameBuffer = frameBuffers[0]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0])
        if(VERBOSE) TAG.glPrintError("allocateOffscreenPBO after glBindFramebuffer (${frameBuffers[0]})")

        // color attachment
        val colorTextures = intArrayOf(0)
        GLES20.glGenTextures(1, colorTextures, 0)
        if(VERBOSE) TAG.glPrintError("allocateOffscreenPBO after glGenTextures (${colorTextures[0]})")
        offscreenColorBuffer = colorTextures[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, colorTextures[0])
        if(VERBOSE) TAG.glPrintError("allocateOffscreenPBO after glBindTexture (${colorTextures[0]})")
        // Null data reserves texture storage without uploading pixels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, pboWidth, pboHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        if(VERBOSE) TAG.glPrintError("allocateOffscreenPBO after glTexImage2D")
        // Edge clamping and linear filtering let the texture be drawn scaled to the video
        // viewport.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        if(VERBOSE) TAG.glPrintError("allocateOffscreenPBO after glTexParameteri")
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, colorTextures[0], 0)
        if(VERBOSE) TAG.glPrintError("allocateOffscreenPBO after glFramebufferTexture2D")
        val colorStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if(VERBOSE) TAG.glPrintError("allocateOffscreenPBO after glCheckFramebufferStatus 1")
        if(colorStatus != GLES20.GL_FRAMEBUFFER_COMPLETE && VERBOSE) {
            Log.w(TAG, "after color attached ${getReadableFrameBufferStatus(colorStatus)}")
        }

        // depth attachment
        val depthBuffers = intArrayOf(0)
        GLES20.glGenRenderbuffers(1, depthBuffers, 0)
        if(VERBOSE) TAG.glPrintError("allocateOffscreenPBO after glGenRenderbuffers")
        offscreenDepthBuffer = depthBuffers[0]
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffers[0])
        if(VERBOSE) TAG.glPrintError("allocateOffscreenPBO after glBindRenderbuffer")
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, pboWidth, pboHeight)
        if(VERBOSE) TAG.glPrintError("allocateOffscreenPBO after glRenderbufferStorage")
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthBuffers[0])
        if(VERBOSE) TAG.glPrintError("allocateOffscreenPBO after glFramebufferRenderbuffer")
        val depthStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if(VERBOSE) TAG.glPrintError("allocateOffscreenPBO after glCheckFramebufferStatus 2")
        if(depthStatus != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            if(VERBOSE) Log.w(TAG, "ALLOCATE OFFSCREEN FRAMEBUFFER FAIL after depth attached ${getReadableFrameBufferStatus(depthStatus)}")
        } else {
            if(VERBOSE) Log.w(TAG, "ALLOCATE OFFSCREEN FRAMEBUFFER SUCCESS (offscreenFrameBuffer: $offscreenFrameBuffer, colorBuffer: $offscreenColorBuffer($pboWidth, $pboHeight), depthBuffer: $offscreenDepthBuffer")
        }
    }

    /**
     * Without force nothing is freed, so a non-forced destroy keeps the offscreen buffers for the
     * next recording. Deletion runs texture, depth renderbuffer, then framebuffer, and marks the
     * buffers for reallocation.
     */
    fun deallocateOffscreenPBO(force: Boolean = false) {
        if(force) {
            offscreenColorBuffer?.let {
                val textures = intArrayOf(it)
                GLES20.glDeleteTextures(1, textures, 0)
                offscreenColorBuffer = null
                if(VERBOSE) TAG.glPrintError("$id deallocateOffscreenPBO after GLES20.glDeleteFramebuffers(1, ${textures[0]}, 0)")
            }
            offscreenDepthBuffer?.let {
                val renderBuffers = intArrayOf(it)
                GLES20.glDeleteRenderbuffers(1, renderBuffers, 0)
                offscreenDepthBuffer = null
                if(VERBOSE) TAG.glPrintError("$id deallocateOffscreenPBO after GLES20.glDeleteFramebuffers(1, ${renderBuffers[0]}, 0)")
            }
            offscreenFrameBuffer?.let {
                val frameBuffers = intArrayOf(it)
                GLES20.glDeleteFramebuffers(1, frameBuffers, 0)
                offscreenFrameBuffer = null
                TAG.glPrintError("$id deallocateOffscreenPBO after GLES20.glDeleteFramebuffers(1, ${frameBuffers[0]}, 0)")
            }
            isNotAllocatedFBO = true
            if(VERBOSE) Log.w(TAG, "DEALLOCATE OFFSCREEN FRAMEBUFFER COMPLETE")
        }
    }

    /**
     * Draws the finished frame twice: onto the encoder surface at the video size with the
     * watermark, then onto the window surface at the view size without it.
     */
    fun compositRender() {

        switchToCodecInputSurface()

        // With the codec surface current, binding framebuffer 0 targets that surface instead of
        // the offscreen buffer bound since onPreRender.
        switchToMainFramebuffer()

        renderOffScreenTexture(true, viewportWidth, viewportHeight)

        renderLogo(false)

        // The swap submits the frame to the encoder before switching back to the window surface.
        swapBuffersForCodecSurface()

        switchToDefaultSurface()

        // The screen copy clears and redraws the same texture, so the watermark appears only in
        // the video.
        renderOffScreenTexture( true, width, height)
    }

    /**
     * Draws a texture through the shared "offscreen" helper with blending off, over a viewport
     * starting at the origin.
     */
    fun renderTexture(texture: Int, clear: Boolean = true, viewportWidth: Int, viewportHeight: Int) {
        GLH.get("offscreen").setTag(TAG)
            .setTextureId(texture)
            .setBlendingDisabled(true)
            .setClearEnabled(clear)
            .setViewport(true, 0, 0, viewportWidth, viewportHeight)
            .draw()
    }

    /**
     * Falls back to texture name 0 when no offscreen texture exists.
     */
    fun renderOffScreenTexture(clear: Boolean = true, viewportWidth: Int, viewportHeight: Int) {
        val textureId = offscreenColorBuffer ?: 0
        renderTexture(textureId, clear, viewportWidth, viewportHeight)
    }

    /**
     * Saves the current viewport area of the bound framebuffer as a PNG named after the output
     * file; predefinedOutputFile must be set. For "clip.mp4" and suffix "_a" the image is
     * "clip_a.png". A viewport (0, 0, 720, 1280) gives 720×1280 and a 3,686,400-byte buffer.
     */
    fun copyFrameBuffferToFile(suffix : String) {
        val viewport = intArrayOf(0,0,0,0)
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
        val width = viewport[2] - Math.abs(viewport[0])
        val height = viewport[3] - Math.abs(viewport[1])

        val bufferDataSize = width * height * 4
        val buffer = pboBuffer?.takeIf { it.capacity() >= bufferDataSize } ?: ByteBuffer.allocate(bufferDataSize)
        pboBuffer = buffer
        // clear resets the position so glReadPixels writes from the start of a reused buffer.
        buffer.clear()

        GLES20.glReadPixels(0,0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(buffer)

        val copyFileName = File(predefinedOutputFile).name.replace(".mp4", "$suffix.png")
        bitmap.saveAsFile(copyFileName)
    }

    /**
     * Draws the watermark quad in the lower-right part of clip space at 0.3 opacity, blended with
     * source alpha and a destination factor of 1, so it adds to the frame.
     */
    fun renderLogo(clear: Boolean = false) {
        GLH.get("logo").setTag(TAG)
            .setBuffer(convertToLogoArray(floatArrayOf(
                0.5f,-0.5f,0.0f,
                0.0f,0.0f,
                0.9f, -0.5f, 0.0f,
                1.0f,0.0f,
                0.9f, -0.9f, 0.0f,
                1.0f,1.0f,

                0.5f, -0.5f,0.0f,
                0.0f,0.0f,
                0.9f, -0.9f, 0.0f,
                1.0f,1.0f,
                0.5f, -0.9f, 0.0f,
                0.0f,1.0f
            ), PointF(1f, 0f)))
            .setTextureResource(context, R.drawable.watermark)
            .setShaderVar(GLH.SHADER_VAR_NAME_OPACITY, 0.3f)
            .setBlending(true, GLES20.GL_SRC_ALPHA, 1)
            .setClearEnabled(clear)
            .draw()

    }

    /**
     * Reshapes the watermark quad in place to the 256×256 logo's aspect on the current viewport
     * and returns the same array. Each vertex is 5 floats (x, y, z, u, v), so vertex i starts at
     * a[i*5]; the names below refer to vertices 0, 1, 2 and 5.
     */
    fun convertToLogoArray(a : FloatArray, align: PointF = PointF(1f, 0f)) : FloatArray {
        val screenRatio = viewportWidth.toFloat() / viewportHeight.toFloat()
        // Logo width over height in clip units; for a square logo this is 1/screenRatio, so
        // 720×1280 gives 1.78.
        val logoRatio = (logoWidth.toFloat() / screenRatio) / logoHeight.toFloat()

        val topLeftI = 0
        val topLeft = PointF(a[topLeftI * 5], a[topLeftI * 5 + 1])

        val topRightI = 1
        val topRight = PointF(a[topRightI * 5], a[topRightI * 5 + 1])

        val bottomRightI = 5
        val bottomRight = PointF(a[bottomRightI * 5], a[bottomRightI * 5 + 1])

        val bottomLeftI = 2
        val bottomLeft = PointF(a[bottomLeftI * 5], a[bottomLeftI * 5 + 1])

        // For the default quad both are 0.4, so widthDivHeight is 1.
        val width = topRight.x - topLeft.x
        val height = topLeft.y - bottomRight.y

        val widthDivHeight = width / height

        // Portrait example 720×1280: logoRatio 1.78 exceeds 1, so the height shrinks to 0.4 / 1.78
        // = 0.225, sits at y -0.9 because align.y is 0, and the top edge moves to -0.675, giving
        // 144 by 144 pixels.
        if(logoRatio > widthDivHeight) {
            var yBottonOffset = 0f
            val diffWidth = width / logoRatio

            yBottonOffset = bottomRight.y + (height - diffWidth) * align.y

            bottomRight.y = yBottonOffset
            bottomLeft.y = yBottonOffset

            topRight.y = yBottonOffset + diffWidth
            topLeft.y = yBottonOffset + diffWidth
        } else {
            var xRightOffset = 0f
            val diffHeight = height * logoRatio

            xRightOffset = bottomRight.x + (width - diffHeight) * align.x

            bottomRight.x = xRightOffset
            topLeft.x = xRightOffset

            topRight.x = xRightOffset + diffHeight
            bottomLeft.x = xRightOffset + diffHeight
        }


        // first triangle
        a[topLeftI * 5] = topLeft.x
        a[topLeftI * 5 + 1] = topLeft.y

        a[topRightI * 5] = topRight.x
        a[topRightI * 5 + 1] = topRight.y

        a[bottomLeftI * 5] = bottomLeft.x
        a[bottomLeftI * 5 + 1] = bottomLeft.y

        // second triange
        a[topLeftI * 5 + 15] = a[topLeftI * 5]
        // Vertex 3 repeats vertex 0 and vertex 4 (offset 20) repeats vertex 2, so both triangles
        // share that diagonal.
        a[topLeftI * 5 + 16] = a[topLeftI * 5 + 1]

        a[bottomLeftI * 5 + 10] = a[bottomLeftI * 5]
        a[bottomLeftI * 5 + 11] = a[bottomLeftI * 5 + 1]

        // Vertex 5 is written last; texture coordinates at offsets 3 and 4 are never changed.
        a[bottomRightI * 5] = bottomRight.x
        a[bottomRightI * 5 + 1] = bottomRight.y

        return a
    }


    /**
     * Checks whichever framebuffer is currently bound; the frameBuffer argument only labels the
     * log. Without a message only an incomplete status is logged.
     */
    fun checkFrameBufferStatus(frameBuffer: Int? = null, mess: String = "") : Boolean {
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if(mess.isEmpty()) {
            if(status != GLES20.GL_FRAMEBUFFER_COMPLETE) if(VERBOSE) Log.w(TAG, "FRAMEBUFFER[${frameBuffer ?:-1}] STATUS: ${getReadableFrameBufferStatus(status)}")
        } else {
            if(VERBOSE) Log.w(TAG, "$mess FRAMEBUFFER[${frameBuffer ?:-1}] STATUS: ${getReadableFrameBufferStatus(status)}")
        }
        return status == GLES20.GL_FRAMEBUFFER_COMPLETE
    }

    /**
     * Polls every 1 ms on the calling thread until muxerReadyToStart or recording stops; with
     * endOfStream it gives up after one sleep. It then calls muxer.start() however the wait ended;
     * if that throws, muxerStarted stays false and later writes fail and are logged.
     */
    fun waitAudioTrackThenMuxerStart(endOfStream : Boolean = false) {
        val muxer = muxer ?: return

        val startTime = System.nanoTime()


        var i = 0

        try {
            // Also exits once recordingStarted drops, so a stop during the wait does not hold the
            // GL thread.
            while (!muxerReadyToStart && recordingStarted) {
                i++
                if(VERBOSE) Log.w(TAG, "video muxer wait audio track... $i")
                Thread.sleep(1)
                if(endOfStream) {
                    if(VERBOSE) Log.w(TAG, "video muxer wait audio track... $i exit because endOfStream")
                    break
                }
            }
        } catch (e : Exception) {
            Log.e(TAG, "waitAudioTrackThenMuxerStart(frameIndex: $frameIndex) video muxer wait audio track... $i FAIL\n$e")
        }

        synchronized(muxer) {
            val muxerStartTime = System.nanoTime()
            if(VERBOSE) Log.w(TAG, "waitAudioTrackThenMuxerStart(frameIndex: $frameIndex) muxer.start() ...")
            try {
                muxer.start()
                muxerStarted = true
            } catch (e : Exception) {
                Log.e(TAG, "waitAudioTrackThenMuxerStart(frameIndex: $frameIndex) muxer.start() ERROR $e")
                return
            }
            val elapsedTime = System.nanoTime() - startTime
            val elapsedTimeMuxerStart = System.nanoTime() - muxerStartTime

            if (VERBOSE) Log.w(TAG, "waitAudioTrackThenMuxerStart(frameIndex: $frameIndex) muxer.start() OK (elapcedTime: ${elapsedTimeMuxerStart / 1000} mks / ${elapsedTime / 1000000} ms)")
        }
    }

    /**
     * Attempts 0 and 1 use the 720-wide size, attempt 2 the 1280-high size, matching
     * createMediaFormat; only attempt 0 adds the max-bframes key, so a failure with it retries the
     * same size without it.
     */
    fun configureMediaFormat(format: MediaFormat, attempt: Int) {
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat) // COLOR_FormatSurface
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameIntervalSec)
        val videoWidth = if(attempt <= 1) videoWidth else videoWidthHD
        val videoHeight = if(attempt <= 1) videoHeight else videoHeightHD
        format.setInteger(MediaFormat.KEY_WIDTH, videoWidth)
        format.setInteger(MediaFormat.KEY_HEIGHT, videoHeight)

        if(attempt == 0) {
            format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 1000000)
        }
        Log.w(TAG, "configureMediaFormat with parameters (attempt: $attempt):\n" +
                "KEY_COLOR_FORMAT: $colorFormat\n" +
                "KEY_BIT_RATE: $bitrate\n" +
                "KEY_FRAME_RATE: $frameRate\n" +
                "KEY_I_FRAME_INTERVAL: $iFrameIntervalSec\n" +
                "KEY_WIDTH: $videoWidth\n" +
                "KEY_HEIGHT: $videoHeight" +
                if(attempt == 0) "\nmax-bframes: 1000000" else "")
    }

    /**
     * Uses the null surface and crypto properties, so the encoder gets no output surface; its
     * input surface is created afterwards in prepare.
     */
    fun configureMediaEncoder(encoder: MediaCodec?, format : MediaFormat?) {
        configureMediaEncoder(encoder, format, surfaceForMediaEncoderConfigure, cryptoForMediaEncoderConfigure)
    }

    /**
     * Rethrows after logging so prepare can move to the next format attempt.
     */
    fun configureMediaEncoder(encoder: MediaCodec?, format : MediaFormat?, surface: Surface? = null, crypto : MediaCrypto? = null) {
        encoder ?: return
        try {
            encoder.configure(format, surface, crypto, MediaCodec.CONFIGURE_FLAG_ENCODE)
        } catch (e: Exception) {
            Log.e(TAG, "configureMediaEncoder error $e")
            throw e
        }
    }

    fun createMediaFormat(attempt : Int) : MediaFormat {
        val format = if(attempt <= 1)
            MediaFormat.createVideoFormat(mimeType, videoWidth, videoHeight)
            else
            MediaFormat.createVideoFormat(mimeType, videoWidthHD, videoHeightHD)


        return format
    }

    /**
     * Wraps the encoder's input Surface in an EGL window surface with the recordable config chosen
     * for the window. Returns null until the factories have run and prepare has set codecSurface.
     */
    fun createCodecEGLSurface() : EGLSurface? {
        val eglInstance = WindowSurfaceFactory.egl10 ?: return null
        val eglConfig = ConfigChooser.config ?: return null
        val eglDisplay = eglInstance.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)

        val surface = codecSurface ?: return null
        val eglSurface = eglInstance.eglCreateWindowSurface(eglDisplay, eglConfig, surface, null)
        if(VERBOSE) eglPrintError(TAG, eglInstance, "createCodecEGLSurface() after eglCreateWindowSurface")

        return eglSurface
    }

    /**
     * Reuses a codec kept and reset by a non-forced destroy; otherwise creates an H.264 encoder.
     */
    fun createMediaEncoder() : MediaCodec {
        val encoder = this.codec ?: MediaCodec.createEncoderByType(mimeType)
        return encoder
    }

    /**
     * Returns the muxer still stored, if any; otherwise opens a new one on outputFile, whose name
     * is generated here if none was set.
     */
    fun createMediaMuxer() : MediaMuxerWithState {

        val outputFile = outputFile

        val outputFormat = mediaMuxerOutputFormat

        Log.w(TAG, "MediaMuxer creationing \"$outputFile\", outputFormat: \"$outputFormat\"")
        return muxer ?: MediaMuxerWithState(outputFile, outputFormat)
    }

    /**
     * Ends a recording without the render loop: clears every flag so frames stop recording, stops
     * audio, drains synchronously with end of stream (which destroys the pipeline when the final
     * buffer arrives), then clears the file name and notifies the activity and
     * VIDEO_RECORDER_FINISHED. Does nothing when no recording is active or ending.
     */
    fun extreamFinish() {
        if(recordingStarted || recordingJustFinished) {
            Log.w(TAG, "EXTREAM FINISH START")
            extreamStop = false
            loopRecordingStarted = false
            loopRecordingJustFinished = false
            recordingStarted = false
            recordingJustFinished = false

            if (withAudio) audioRecorder?.stop()
            processVideoMuxer(true, presentationTime)
            // Captured before the name is cleared so observers receive the finished file.
            val path =   predefinedOutputFile
            invalidateOutputFileForOneRecordSession()
            val activity = weakContext?.get() as? CameraActivity
            activity?.setRecordStarted(false)
            VIDEO_RECORDER_FINISHED.postValue(path, Lifecycle.State.CREATED)
            Log.w(TAG, "EXTREAM FINISH END (activity: $activity)")
        }
    }

    /**
     * Builds the encoder, its input surface, the muxer and, with audio, the audio recorder, trying
     * up to three formats. Fields are committed only after every step succeeded; on failure an
     * encoder not yet stored is released and codec, muxer and bufferInfo keep their earlier
     * values.
     */
    fun prepare() {
        internalAttempt = 0
        if(VERBOSE) TAG.glPrintError("prepare() beefor prepare()")
        needPreparing = false
        val bufferInfo = MediaCodec.BufferInfo()

        if(VERBOSE) Log.w(TAG, "prepare(), createMediaEncoder() ...")
        val encoder : MediaCodec = try {
            createMediaEncoder()
        } catch(ex: Exception) {
            Log.e(TAG, "createMediaEncoder FAILED $ex")
            return
        }

        // Attempts 0 and 1 differ only by the B-frame key, attempt 2 switches to the HD size, and
        // after attempt 2 fails the method gives up.
        while(internalAttempt >= 0 && internalAttempt < 3) {
            val mediaFormat = createMediaFormat(internalAttempt)
            if(VERBOSE) Log.w(TAG, "prepare(), configureMediaFormat(format) ...")
            try {
                configureMediaFormat(mediaFormat, internalAttempt)
            } catch (ex: Exception) {
                Log.e(TAG, "configureMediaFormat FAILED $ex")
                releaseUnstoredEncoder(encoder)
                return
            }

            if(VERBOSE) Log.w(TAG, "prepare(), configureMediaEncoder() ...")
            try {
                configureMediaEncoder(encoder, mediaFormat)
                break
            } catch (ex: Exception) {
                Log.e(TAG, "configureMediaEncoder FAILED (internalAttempt: $internalAttempt) $ex")
                if(internalAttempt < 2) {
                    internalAttempt++
                    continue
                } else {
                    releaseUnstoredEncoder(encoder)
                    return
                }
            }
        }
        if(VERBOSE) Log.w(TAG, "prepare(), createInputSurface() ...")

        try {
            // A failure here is only logged; the encoder is still started, and
            // createCodecEGLSurface returns null while codecSurface is null.
            codecSurface = codecSurface ?: encoder.createInputSurface()
        } catch (ex: Exception) {
            Log.e(TAG, "encoder.setInputSurface() FAILED $ex")
        }

        if(VERBOSE) TAG.glPrintError("prepare() after createInputSurface()")

        if(VERBOSE) Log.w(TAG, "prepare(), encoder.start() ...")
        try {
            encoder.start()
        } catch (ex: Exception) {
            Log.e(TAG, "encoder.start() FAILED $ex")
            releaseUnstoredEncoder(encoder)
            return
        }

        if(VERBOSE) Log.w(TAG, "prepare(), createMediaMuxer() ...")
        val muxer : MediaMuxerWithState = try {
            createMediaMuxer()
        } catch (ex : Exception) {
            Log.e(TAG, "createMediaMuxer() FAILED ex: $ex")
            releaseUnstoredEncoder(encoder)
            return
        }
        if(VERBOSE) TAG.glPrintError("prepare() after createMediaMuxer()")

        if (withAudio) {
            if (VERBOSE) Log.w(TAG, "prepare(), audioRecorder.start() ...")

            // Reuses a recorder kept by a non-forced destroy and points it at the new muxer; a new
            // one is built with the shared track observer.
            val audioRecorder = audioRecorder ?: AudioRecorder(muxer, muxerTrackObserver, 0, false)

            audioRecorder.muxer = muxer
            AudioRecorder.TAGPrefix = TAGPrefix
            AudioRecorder.VERBOSE = VERBOSE

            try {
                audioRecorder.start()
            } catch (e: Exception) {
                Log.e(TAG, "audioRecorder.start() FAILED ${e.localizedMessage} ")
                // Only a muxer created by this call is released; one already stored in this.muxer
                // is left alone.
                if(muxer !== this.muxer) try { muxer.release() } catch (ex: Exception) { Log.w(TAG, "prepare() -> muxer.release() ${ex.message}") }
                releaseUnstoredEncoder(encoder)
                return
            }

            this.audioRecorder = audioRecorder
        }

        this.bufferInfo = bufferInfo
        this.codec = encoder
        this.muxer = muxer
        muxerStarted = false
        // -1 means no track yet; the first output format change sets the real index.
        videoTrackIndex = -1
        timeInNanoSecondsUntilStart = 0L
        // Null makes the next updatePresentationTime restart the clock at 0.
        absoluteNanoTime = null


        if(VERBOSE) Log.w(TAG, "PREPARE COMPLETE")
    }

    /**
     * Only encoders not yet stored in codec are released, so a reused codec survives a failed
     * prepare.
     */
    private fun releaseUnstoredEncoder(encoder: MediaCodec) {
        if(encoder === codec) return
        try {
            encoder.release()
        } catch (e: Exception) {
            if(VERBOSE) Log.w(TAG, "releaseUnstoredEncoder() -> encoder.release() ${e.message}")
        }
    }


    /**
     * Only sets flags and names the session's file; the encoder is built on the next onPreRender
     * on the GL thread.
     */
    fun startRecording() {
        VideoHelpTimeCollector.dieForever()

        synchronized(this) {
            needPreparing = true
            recordingStarted = true
            recordingJustFinished = false
            // outputFile keeps a name set before the start or generates one, and that name is then
            // fixed for the session.
            defineOutputFileForOneRecordSession(outputFile)
        }
    }

    /**
     * No-op when not recording. onComplete runs in onPostRender after the final drain, then the
     * activity and VIDEO_RECORDER_FINISHED are notified with the file, as extreamFinish does. The
     * output name is cleared now; the open muxer already owns the file.
     */
    fun stopRecording(onComplete: (() -> Unit)? = null) {
        if(!recordingStarted) {
            return
        }
        // Captured before the name is cleared at the end of this method.
        val path = predefinedOutputFile
        onStopComplete = {
            onComplete?.invoke()
            (context as? CameraActivity)?.setRecordStarted(false)
            VIDEO_RECORDER_FINISHED.postValue(path, Lifecycle.State.CREATED)
        }
        synchronized(this) {
            Log.w(CameraActivity.TAG, "--STOP--VIDEO--RECORDING-- 3.2 ")
            recordingStarted = false
            recordingJustFinished = true
            Log.w(CameraActivity.TAG, "--STOP--VIDEO--RECORDING-- 3.3 ")
        }
        invalidateOutputFileForOneRecordSession()


    }

    /**
     * Calls destroy(force) the given number of times; 0 or less does nothing.
     */
    fun destroy(times: Int, force: Boolean = false) {
        for (i in 1..times) {
            destroy(force)
        }
    }

    /**
     * Tears down in dependency order: the muxer is stopped to finish the file before the encoder,
     * and the EGL surface on the encoder's input Surface is destroyed before that Surface is
     * released. force also releases the codec and audio recorder and frees the offscreen buffers
     * and GL helpers; without it the codec is only reset and kept.
     */
    fun destroy(force: Boolean = false) {
        absoluteNanoTime = null
        isFirstPacket = true
        if(VERBOSE) TAG.glPrintError("destroy() beefor")
        destroyMuxer(force)
        if(VERBOSE) TAG.glPrintError("destroy() after destroyMuxer()")
        destroyEncoder(force)
        if(VERBOSE) TAG.glPrintError("destroy() after destroyEncoder()")
        destroyCodecEGLSurface(force)
        if(VERBOSE) TAG.glPrintError("destroy() after destroyCodecEGLSurface()")
        destroyInputSurface(force)
        if(VERBOSE) TAG.glPrintError("destroy() after destroyInputSurface()")
        deallocateOffscreenPBO(force)
        if(VERBOSE) TAG.glPrintError("destroy() after deallocateOffscreenPBO()")
        destroyRenderers(force)
        if(VERBOSE) TAG.glPrintError("destroy() after destroyRenderers()")
        destroyAudioRecorder(force)
        if(VERBOSE) TAG.glPrintError("destroy() after destroyAudioRecorder()")
        resetMuxerTrackObserver(force)
        if(VERBOSE) TAG.glPrintError("destroy() after resetMuxerTrackObserver()")
        if(VERBOSE) Log.w(TAG, "DESTROY COMPLETE (${if(force) "FORCE" else "EASY"})")
    }

    /**
     * force has no effect here; the muxer is always stopped and released, and errors from a muxer
     * that never started are only logged.
     */
    private fun destroyMuxer(force: Boolean = false) {
        try {
            muxer?.stop()
        } catch (e: Exception) {
            if(VERBOSE) Log.w(TAG, "destroyMuxer() -> muxer?.stop() ${e.message}")
        }
        try {
            muxer?.release()
        } catch (e: Exception) {
            if(VERBOSE) Log.w(TAG, "destroyMuxer() -> muxer?.release() ${e.message}")
        }
        muxer = null
        muxerStarted = false
        frameIndex = 0
    }

    /**
     * Non-forced calls reset the codec and keep it, so createMediaEncoder reuses it; forced calls
     * release it and clear codec and bufferInfo.
     */
    fun destroyEncoder(force: Boolean = false) {
        try {
            codec?.stop()
        } catch (e: Exception) {
            if(VERBOSE) Log.w(TAG, "destroyEncoder() -> encoder?.stop() ${e.message}")
        }
        if(force) {
            try {
                codec?.release()
            } catch (e: Exception) {
                if(VERBOSE) Log.w(TAG, "destroyEncoder() -> encoder?.stop() ${e.message}")
            }
            codec = null
            bufferInfo = null
        } else {
            try {
                codec?.reset()
            } catch (e: Exception) {
                if(VERBOSE) Log.w(TAG, "destroyEncoder() -> encoder?.reset() ${e.message}")
            }
        }
    }

    /**
     * Reading codecEGLSurface goes through its getter, which creates a surface when none exists
     * and codecSurface is set; that one is destroyed too. Setting null makes the next read build a
     * new one.
     */
    fun destroyCodecEGLSurface(force: Boolean = false) {
        val surface = codecEGLSurface
        if(surface != null && surface != EGL10.EGL_NO_SURFACE) {
            val eglInstance = EGLContext.getEGL() as EGL10
            eglInstance.eglDestroySurface(eglInstance.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), surface)
        }
        codecEGLSurface = null
    }

    fun destroyInputSurface(force: Boolean = false) {
        codecSurface?.release()
        codecSurface = null
    }

    fun destroyRenderers(force: Boolean = false) {
        if(force) {
            GLH.get("logo").setTag(TAG).destroy()
            GLH.get("offscreen").setTag(TAG).destroy()
        }
    }

    /**
     * Without force the recorder object is kept and reused by the next prepare.
     */
    fun destroyAudioRecorder(force: Boolean = false) {
        audioRecorder?.destroy(force)
        if(force) audioRecorder = null
    }

    /**
     * Back to -1 and not stopped, so muxerReadyToStart waits for fresh track indices in the next
     * session.
     */
    fun resetMuxerTrackObserver(force: Boolean = false) {
        muxerTrackObserver.isStopped = false
        muxerTrackObserver.lastTrackIndex = -1
    }


    /**
     * Set by a successful prepare with audio; stopped in onPreRender and extreamFinish.
     */
    var audioRecorder : AudioRecorder? = null

    fun invalidateOutputFileForOneRecordSession() {
        predefinedOutputFile = null
    }

    fun defineOutputFileForOneRecordSession(value : String) {
        predefinedOutputFile = value
    }



    // =================== PROPERTIES =================== //

    val mediaMuxerOutputFormat : Int
        get() = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4

    val outputFile : String
        get() {
            return "${predefinedOutputFile ?: "video".getNewVideoFileStr()}"
        }



    /**
     * The offscreen buffers follow the view size, not the video size.
     */
    val offscreenPBOWidth: Int
        get() = width
    val offscreenPBOHeight: Int
        get() = height

    val videoWidth: Int
        get() {
            return 720
        }
    /**
     * Keeps the view's aspect at a height of 1280, rounded down to even: a 1080×2340 view gives
     * 590.77, so 590.
     */
    val videoWidthHD: Int
        get() {
            var w = (width.toFloat() / height * videoHeightHD).toInt()
            w -= w % 2
            return w
        }

    val videoHeight: Int
        get() {
            // Keeps the view's aspect at a width of 720, rounded down to even: a 1000×1777 view
            // gives 1279.44, then 1279, then 1278.
            var h = (height.toFloat() / width * videoWidth).toInt()
            h -= h % 2
            return h
        }
    val videoHeightHD: Int
        get() {
            return 1280
        }

    /**
     * Both viewport sizes follow internalAttempt so compositRender draws at the size the encoder
     * was configured with.
     */
    val viewportHeight: Int
        get() {
            return if(internalAttempt <= 1) videoHeight else videoHeightHD
        }

    val viewportWidth: Int
        get() {
            return if(internalAttempt <= 1) videoWidth else videoWidthHD
        }


    val logoWidth : Int
        get() = 256
    val logoHeight : Int
        get() = 256

    /**
     * JvmName keeps the Java getter named getIsMediaCodecInitialized. True only between a
     * successful prepare and destroy, since every destroy clears the muxer.
     */
    @get:JvmName("getIsMediaCodecInitialized")
    val isMediaCodecInitialized : Boolean
        get() = bufferInfo != null && codec != null && muxer != null

    /**
     * Target bitrate of 8 Mbit/s.
     */
    val bitrate : Int
        get() {
            return 8_000_000
        }

    /**
     * Surface color format means the encoder takes its input from the input Surface, not from byte
     * buffers.
     */
    val colorFormat : Int
        get() {
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        }

    /**
     * With 30 fps and a 1-second interval the encoder is asked for a key frame about every 30
     * frames.
     */
    val iFrameIntervalSec : Int
        get() = 1
    val frameRate : Int
        get() = 30

    val logoFile : File
        get() {
            return File("android.resource://com.lanreno.app/raw/${context.getString(R.string.watermark_file)}")
        }

    val mimeType : String
        get() {
            return "video/avc"
        }

    /**
     * Both are null, so the short configureMediaEncoder overload configures with no output surface
     * and no crypto.
     */
    val surfaceForMediaEncoderConfigure : Surface?
        get() = null

    val cryptoForMediaEncoderConfigure : MediaCrypto?
        get() = null


    // =================== PROPERTIES =================== //


}
