/*
 * Captures stereo 16-bit PCM from the microphone, encodes it to AAC with a MediaCodec encoder and
 * writes the encoded samples into a shared muxer as one audio track. start() opens the AudioRecord
 * and the encoder under the instance lock, then starts a worker thread. Each pass of that thread
 * feeds one microphone buffer to the encoder and then drains all ready encoder output into the
 * muxer. The track is added only once the observer's lastTrackIndex reaches minimumTrackIndex, and
 * the muxer is started here only when canCallMuxerStart is set. stop() asks for end of stream,
 * waits for the worker to finish, then stops both devices; destroy(force) can also release them.
 */
package com.lanreno.app.cameraeasyar2.mediarecorder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.util.Log
import com.lanreno.app.cameraeasyar2.pr
import com.lanreno.app.cameraeasyar2.prFlags
import com.lanreno.app.hexDump
import kotlin.concurrent.thread

/**
 * minimumTrackIndex sets how far the observer's lastTrackIndex must get before this recorder adds
 * its track. canCallMuxerStart decides whether this recorder may call muxer.start() itself.
 */
class AudioRecorder(
	var muxer: MediaMuxerWithState,
	val muxerTrackObserver: MediaMuxerTrackIndexObserver,
	val minimumTrackIndex: Int = -1,
	val canCallMuxerStart: Boolean = true
) {

	var audioRecord: AudioRecord? = null
	var audioCodec: MediaCodec? = null
	var isDestroyed = false
	var frameIndex = 0
	/**
	 * Set to 1 at the top of every worker pass and back to 0 only when the worker exits; endsLoop
	 * polls it to learn whether a worker is still running.
	 */
	var loopState = 0

	/**
	 * Any exception is only logged, not rethrown. If startAudioCodec throws, no worker is started,
	 * but the AudioRecord may already be recording.
	 */
	fun start() {
		synchronized(this) {
			try {
				startAudioRecording()
				startAudioCodec()
				startLoop()
			}
			catch (e: Exception) {
				Log.e(TAG, "AudioRecorder start() error $e")
			}
		}
	}

	/**
	 * endsLoop runs outside the lock so the worker can still take it while finishing. When the
	 * caller is the worker itself (processAudioMuxer passes its own thread id), the wait is
	 * skipped, because the loop cannot progress while its own thread waits on it.
	 */
	fun stop(threadId: Long = 0L) {
		try {
			endsLoop(Thread.currentThread().id == threadId)
			synchronized(this) {
				stopAudioRecording()
				stopAudioCodec()
			}
		}
		catch (e: Exception) {
			Log.e(TAG, "AudioRecorder stop() error $e")
		}
	}

	/**
	 * A failing stop is tolerated. The codec is released and dropped only when force is true, so a
	 * later start can reconfigure the same instance.
	 */
	private fun destroyAudioCodec(force: Boolean = false) {
		try {
			audioCodec?.stop()
		}
		catch (e: Exception) {
			Log.w(TAG, " destroyAudioCodec() -> audioCodec?.stop() ${e.message}")
		}
		if (force) {
			audioCodec?.release()
			audioCodec = null
		}
	}

	private fun destroyAudioRecord(force: Boolean = false) {
		try {
			audioRecord?.stop()
		}
		catch (e: Exception) {
			Log.w(TAG, " destroyAudioRecord() -> audioRecord?.stop() ${e.message}")
		}
		if (force) {
			audioRecord?.release()
			audioRecord = null
		}
	}

	/**
	 * Setting isDestroyed makes a still-running worker treat its next pass as end of stream. It
	 * also makes endsLoop stop waiting.
	 */
	fun destroy(force: Boolean = false) {
		synchronized(this) {
			if (VERBOSE) Log.w(TAG, " AudioRecorder.destroy(force: $force, frameIndex:$frameIndex, needEndOfStream: $needEndOfStream, isDestroyed: $isDestroyed) $this")
			needEndOfStream = false
			frameIndex =  0
			isDestroyed = true
			destroyAudioCodec(force)
			destroyAudioRecord(force)
		}
	}

	/**
	 * Polls every 2 ms until the worker has cleared continueLoop or loopState, or the recorder is
	 * destroyed. When called from the worker thread, the first check is false, so the wait loop
	 * never runs.
	 */
	private fun endsLoop(fromAudioThread: Boolean = false) {
		needEndOfStream = true
		var waitLoop = false
		var loops = 0
		synchronized(this) {
			waitLoop = loopState > 0 && !isDestroyed && continueLoop && !fromAudioThread
		}
		while (waitLoop) {
			loops++
			if (loops % 60 == 1 && VERBOSE) {
				Log.w(TAG, "AudioRecorder endsLoop(frameIndex: $frameIndex}) wait loopState: $loopState, needEndOfStream: $needEndOfStream, loopDestroyed: $isDestroyed, continueLoop: $continueLoop $loops, $this")
			}
			Thread.sleep(2)
			synchronized(this) {
				waitLoop = loopState > 0 && !isDestroyed && continueLoop
			}
		}
		if (VERBOSE) Log.w(TAG, " AudioRecorder endsLoop(frameIndex: $frameIndex})")
	}

	var needEndOfStream = false
	/**
	 * Time origin for presentation times. It is taken on the first pass and cleared in startLoop,
	 * so each start begins again at 0.
	 */
	var absoluteNanoTime: Long? = null
	var continueLoop = false

	/**
	 * Flags are reset before the thread is spawned so the new worker does not see a stale
	 * end-of-stream request left by an earlier stop.
	 */
	private fun startLoop() {
		continueLoop = true
		needEndOfStream = false
		absoluteNanoTime = null
		if (VERBOSE) Log.w(TAG, "AudioRecorder.startLoop $this")
		if (isDestroyed && VERBOSE)
			Log.w(TAG, "AudioRecorder.startLoop after isDestroyed: true $this")
		isDestroyed = false
		thread { loop() }
	}

	/**
	 * Example: the first pass runs at nanoTime 5_000_000_000 and becomes the origin, giving 0. A
	 * pass 23 ms later gives 23_000_000 ns, which processAudioCodec queues as 23000 µs.
	 */
	private fun updatePresentationTime() {
		if (VERBOSE) Log.w(TAG, "AudioRecorder.updatePresentationTime (frameIndex: $frameIndex, loopState: $loopState)")
		val systemNanoTime = System.nanoTime()
		val absNanoTime = absoluteNanoTime ?: systemNanoTime
		absoluteNanoTime = absNanoTime
		timeInNanoSecondsUntilStart = systemNanoTime - absNanoTime
	}

	private fun finish() {

	}

	/**
	 * Each pass runs in a fixed order: sample the end-of-stream request, stamp the time, feed
	 * input, then drain output. An exception from either step ends the thread.
	 */
	private fun loop() {

		synchronized(this) {
			continueLoop = true
		}

		updateTagName()

		while (continueLoop) {
			if (VERBOSE) Log.w(TAG, "AudioRecorder.loop while(continueLoop) begin ")
			// The request is read under the lock before input is fed, so the buffer carrying the
			// end-of-stream flag is the last one queued. The loop exits after that pass's drain.
			val endOfStream = synchronized(this) {
				val eof = needEndOfStream || isDestroyed
				loopState = 1
				frameIndex++
				eof
			}
			if (VERBOSE) Log.w(TAG, "AudioRecorder.loop while begin (frameIndex: $frameIndex, loopState: $loopState, endOfStream: $endOfStream, needEndOfStream: $needEndOfStream)")
			updatePresentationTime()
			try {
				processAudioCodec(endOfStream)
			}
			catch (e: Exception) {
				Log.e(TAG, "AudioRecorder.processAudioCodec error $e,\n${e.stackTrace} ")
				break
			}
			try {
				processAudioMuxer()
			}
			catch (e: Exception) {
				Log.e(TAG, "AudioRecorder.processAudioMuxer error $e,\n${e.stackTrace}")
				break
			}
			if (endOfStream) {
				synchronized(this) {
					continueLoop = false
					loopState = 0
				}
				if (VERBOSE) Log.w(TAG, "AudioRecorder.loop(frameIndex: $frameIndex}) exit because endOfStream ")
				break
			}
			// While the observer reports a pause, the worker polls every 100 ms and feeds nothing,
			// so no microphone data is encoded for that stretch.
			while (muxerTrackObserver.isPaused) {
				Thread.sleep(100)
				if (VERBOSE) Log.w(TAG, "AudioRecorder.loop pause (frameIndex: $frameIndex, loopState: $loopState, continueLoop: $continueLoop, needEndOfStream: $needEndOfStream, muxerTrackObserver.isPaused: ${muxerTrackObserver.isPaused})")
			}
			if (VERBOSE) Log.w(TAG, "AudioRecorder.loop while end (frameIndex: $frameIndex, loopState: $loopState, needEndOfStream: $needEndOfStream, isDestroyed: $isDestroyed, continueLoop: $continueLoop)")
		}
		synchronized(this) {
			loopState = 0
		}
		if (VERBOSE) Log.w(TAG, "AudioRecorder.loop THREAD EXIT (frameIndex: $frameIndex, loopState: $loopState, continueLoop: $continueLoop, needEndOfStream: $needEndOfStream)")
	}

	/**
	 * parameter endOfStream is false in normal case,
	 * and is true when stop() is called
	 */
	private fun processAudioCodec(endOfStream: Boolean = false) {
		val functionEnterNanoTime = System.nanoTime()
		if (VERBOSE) Log.w(TAG, "processAudioCodec(frameIndex: $frameIndex}) enter")
		val audioCodec = this.audioCodec ?: return
		val audioRecord = this.audioRecord ?: return
		var startNanoTime = System.nanoTime()
		if (VERBOSE) Log.w(TAG, "processAudioCodec(frameIndex: $frameIndex}) dequeueInputBuffer(timeout: 5000) ... ")
		// Waits at most 5 ms for a free input buffer. If none is free, this pass queues nothing
		// and only the drain runs.
		val inputBufferIndex = audioCodec.dequeueInputBuffer(5000L)
		val dequeueInputUS = (System.nanoTime() - startNanoTime) / 1000
		if (VERBOSE) Log.w(TAG, "processAudioCodec(frameIndex: $frameIndex) dequeueInputBuffer(timeout: 5000) OK (elapcedTime: ${dequeueInputUS/1000} ms) ")
		if (inputBufferIndex < 0) {
			if (VERBOSE) Log.e(TAG, "processAudioCodec(frameIndex: $frameIndex) dequeueInputBuffer FAIL inputBufferIndex: $inputBufferIndex")
			return
		}
		if (VERBOSE) Log.w(TAG, "processAudioCodec(frameIndex: $frameIndex) audioCodec.getInputBuffer ...")
		val buffer = audioCodec.getInputBuffer(inputBufferIndex) ?: return
		if (VERBOSE) Log.w(TAG, "processAudioCodec(frameIndex: $frameIndex) audioCodec.getInputBuffer OK")
		val hexBefore = buffer.hexDump(0, 8)
		if (VERBOSE) Log.w(TAG, "processAudioCodec(frameIndex: $frameIndex) hexDump OK")
		startNanoTime = System.nanoTime()
		// Reads at most buffer.limit() bytes. A negative error code from read is clamped to 0, so
		// an empty buffer is still queued, with its time and flags.
		val readBytes = audioRecord.read(buffer, buffer.limit()).coerceAtLeast(0)
		val readS = (System.nanoTime() - startNanoTime) / 1000
		val presentationUS = timeInNanoSecondsUntilStart / 1000
		// When the flag is set, the encoder is told that no more input follows, so it can emit its
		// last output with the end-of-stream flag.
		val flags = if (endOfStream) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
		startNanoTime = System.nanoTime()
		if (VERBOSE) Log.w(TAG, "processAudioCodec(frameIndex: $frameIndex}) audioCodec.queueInputBuffer(inputBufferIndex: $inputBufferIndex, offset: 0, buffer.limit: ${buffer.limit()}, presentationTime: $presentationUS, flags: $flags) ...")
		audioCodec.queueInputBuffer(inputBufferIndex, 0, readBytes, presentationUS, flags)
		val queueInputBufferS = (System.nanoTime() - startNanoTime) / 1000
		val elapcedTimeMS = (System.nanoTime() - functionEnterNanoTime) / 1000000
		if (VERBOSE) Log.w(TAG, "processAudioCodec(frameIndex: $frameIndex}) at: ${presentationUS/1000000}.${presentationUS/1000} sec (${elapcedTimeMS} ms)\n" +
								"buffer-befor: $hexBefore\n" +
								"buffer-after: ${buffer.hexDump(0, 8)}\n" +
								"dequeueInputBuffer(5000): $dequeueInputUS mks\n" +
								"audioRecord.read: $readS mks\n" +
								"queueInputBuffer($inputBufferIndex, ...): $queueInputBufferS mks\n" +
								"flags: $flags (${if (endOfStream) "BUFFER_FLAG_END_OF_STREAM" else "none"})")
	}

	/**
	 * Drains in a loop, with each dequeue waiting up to 1 ms, until the encoder has nothing ready,
	 * a stop condition appears, or an output buffer carries end of stream.
	 */
	private fun processAudioMuxer() {

		val functionEnterNanoTime = System.nanoTime()
		if (VERBOSE) Log.w(TAG, "processAudioMuxer(frameIndex: $frameIndex}) enter")

		val audioCodec = this.audioCodec ?: return
		var flagEndOfStream = false
		val muxer = this.muxer

		val bufferInfo = MediaCodec.BufferInfo()
		var bufferIteration = 0
		var outputBufferIndex = 0
		var pTime = ""
		var pFlags = ""

		loop@while (true) {
			bufferIteration++
			outputBufferIndex = audioCodec.dequeueOutputBuffer(bufferInfo, 1000L)
			// The flags are read right after the dequeue, but they only matter for a real buffer
			// index; for INFO_ codes bufferInfo may still hold earlier values.
			flagEndOfStream = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0
			pFlags = bufferInfo.prFlags()
			pTime = "${bufferInfo.presentationTimeUs / 1000000L}.${bufferInfo.presentationTimeUs / 1000} sec"
			when (outputBufferIndex) {
				MediaCodec.INFO_TRY_AGAIN_LATER -> {
					if (VERBOSE) Log.w(TAG, "processAudioMuxer(frameIndex: $frameIndex, loops: $bufferIteration) INFO_TRY_AGAIN_LATER $pFlags")
					Thread.sleep(1)
					break@loop
				}
				MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
					if (VERBOSE) Log.w(TAG, "processAudioMuxer(frameIndex: $frameIndex, loops: $bufferIteration) INFO_OUTPUT_FORMAT_CHANGED enter")
					val audioTrackFormat = audioCodec.outputFormat
					var waitIterationCount = 0
					// Holds the track back until the observer's index reaches minimumTrackIndex.
					// The wait gives up the whole drain if the muxer leaves the initialized state,
					// stops, or end of stream is requested.
					while (!this@AudioRecorder.muxerReadyToAddTrack && this@AudioRecorder.muxerIsInInitializedState) {
						waitIterationCount++
						if (VERBOSE) Log.w(TAG, "processAudioMuxer(frameIndex: $frameIndex, loops: $bufferIteration) INFO_OUTPUT_FORMAT_CHANGED waiting videoTrack... (muxerState: $muxerStateName) $pFlags loop: $waitIterationCount")
						Thread.sleep(3)
						if (muxerStoppedOrReleased || needEndOfStream)
							break@loop
					}
					synchronized(muxer) {
						try {
							val audioTrackIndex = muxer.addTrack(audioTrackFormat)
							// Publishing the new index lets any recorder waiting on this observer
							// add its own track next.
							muxerTrackObserver.lastTrackIndex = audioTrackIndex
							this@AudioRecorder.audioTrackIndex = audioTrackIndex
							if (VERBOSE) Log.w(TAG, "processAudioMuxer(frameIndex: $frameIndex}, loops: $bufferIteration)) INFO_OUTPUT_FORMAT_CHANGED -> AUDIO TRACK ADDED (index: ${audioTrackIndex}) (format: ${audioTrackFormat.pr()}) $pFlags")
						}
						catch (e: Exception) {
							Log.e(TAG, "processAudioMuxer(frameIndex: $frameIndex}, loops: $bufferIteration)) INFO_OUTPUT_FORMAT_CHANGED -> error $e")
						}
					}
				}
				else -> {
					if (VERBOSE) Log.w(TAG, "processAudioMuxer(frameIndex: $frameIndex}, loops: $bufferIteration)) ELSE enter")
					// Other negative codes end this drain; the next pass dequeues again.
					if (outputBufferIndex < 0)
						break@loop
					val encodedByteBuffer = audioCodec.getOutputBuffer(outputBufferIndex) ?: break@loop
					if (canCallMuxerStart) {
						synchronized(muxer) {
							// The muxer is started only once this recorder holds a track and the
							// muxer is still initialized. Later buffers skip this because the
							// probe then fails.
							if (this@AudioRecorder.muxerReadyToStart) {
								if (VERBOSE) Log.w(TAG, "processAudioMuxer(frameIndex: $frameIndex, loops: $bufferIteration) ELSE  audioMuxer.start() ...")
								muxer.start()
								if (VERBOSE) Log.w(TAG, "processAudioMuxer(frameIndex: $frameIndex, loops: $bufferIteration)) ELSE  audioMuxer.start() OK")
							}
						}
					}
					// If the muxer has stopped or the observer says stop, the buffer is returned
					// and stop() is called with this thread's id, so endsLoop does not wait on
					// this same thread.
					if (muxerStoppedOrReleased || muxerTrackObserver.isStopped) {
						if (VERBOSE) Log.w(TAG, "processAudioMuxer(frameIndex: $frameIndex, loops: $bufferIteration) ELSE (muxerStoppedOrReleased: $muxerStoppedOrReleased || muxerTrackObserver.isStopped: ${muxerTrackObserver.isStopped})-> stop() ... ")
						try {
							audioCodec.releaseOutputBuffer(outputBufferIndex, false)
						}
						catch (e: Exception) {
							Log.e(TAG, "processAudioMuxer(frameIndex: $frameIndex, loops: $bufferIteration) ELSE (muxerStoppedOrReleased || muxerTrackObserver.isStopped) releaseOutputBuffer error $e")
						}
						stop(Thread.currentThread().id)
						if (VERBOSE) Log.w(TAG, "processAudioMuxer(frameIndex: $frameIndex, loops: $bufferIteration) ELSE (muxerStoppedOrReleased || muxerTrackObserver.isStopped) -> stop() OK ")
						break@loop
					}
					// Encoded audio produced before the muxer starts is dropped, and draining
					// continues.
					if (!muxerStarted) {
						if (VERBOSE) Log.w(GLViewForVideoRecording.TAG, "processAudioMuxer(frameIndex: $frameIndex, loops: $bufferIteration) ELSE  Lost audioFrame: ${encodedByteBuffer.limit() - encodedByteBuffer.position()} bytes at $pTime $pFlags")
						audioCodec.releaseOutputBuffer(outputBufferIndex, false)
						continue@loop
					}
					if (VERBOSE) Log.w(TAG, "processAudioMuxer(frameIndex: $frameIndex, loops: $bufferIteration) ELSE writeSampleData ")
					val audioTrackIndex = this@AudioRecorder.audioTrackIndex
					if (audioTrackIndex == null) {
						audioCodec.releaseOutputBuffer(outputBufferIndex, false)
						break@loop
					}
					synchronized(muxer) {
						try {
							muxer.writeSampleData(audioTrackIndex, encodedByteBuffer, bufferInfo)
							if (VERBOSE) Log.w(GLViewForVideoRecording.TAG, "processAudioMuxer(frameIndex: $frameIndex, loops: $bufferIteration) ELSE writeSampleData() (${encodedByteBuffer.limit() - encodedByteBuffer.position()} bytes at $pTime $pFlags)")
						}
						catch (e: Exception) {
							Log.e(TAG, "processAudioMuxer(frameIndex: $frameIndex, loops: $bufferIteration) ELSE  writeSampleData() error $e")
						}
					}
					try {
						audioCodec.releaseOutputBuffer(outputBufferIndex, false)
					}
					catch (e: Exception) {
						Log.e(TAG, "processAudioMuxer(frameIndex: $frameIndex, loops: $bufferIteration) ELSE releaseOutputBuffer error $e")
					}
					// After a sample is written, draining continues until a buffer carries end of
					// stream.
					if (!flagEndOfStream) {
						continue@loop
					}
					if (VERBOSE) Log.w(TAG, "processAudioMuxer(frameIndex: $frameIndex, loops: $bufferIteration) ELSE isEndOfStream: $flagEndOfStream -> break")
					break@loop
				}
			}
		}
		val elapcedTimeMS = (System.nanoTime() - functionEnterNanoTime) / 1000000
		if (VERBOSE) Log.w(TAG, "processAudioMuxer(frameIndex: $frameIndex}) exit at: $pTime (${elapcedTimeMS} ms)")

	}

	/**
	 * The capture buffer is four times the reported minimum; for a minimum of 4096 bytes it is
	 * 16384. An existing AudioRecord is reused, and recording starts only if it is stopped.
	 */
	private fun startAudioRecording() {
		val minBufferSize = AudioRecord.getMinBufferSize(DEFAULT_AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT)
		val bufferSize = minBufferSize * 4
		val audioRecord = this@AudioRecorder.audioRecord ?: AudioRecord(MediaRecorder.AudioSource.MIC, DEFAULT_AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
		this@AudioRecorder.audioRecord = audioRecord
		if (audioRecord.recordingState == AudioRecord.RECORDSTATE_STOPPED) {
			Log.w(TAG, "audioRecord bufferSize: $bufferSize, state: ${audioRecord.state}")
			try {
				audioRecord.startRecording()
			}
			catch (e: Exception) {
				Log.e(TAG, "audioRecord.startRecording() error ${e.localizedMessage} ")
			}
		}
	}

	/**
	 * Builds an AAC-LC format from the companion defaults, 44100 Hz, 2 channels and 128 kbps
	 * unless they were changed. A codec kept from a previous run is configured again; this needs
	 * it to have been stopped first, as stopAudioCodec and destroyAudioCodec do.
	 */
	private fun startAudioCodec() {
		val bitrate = DEFAULT_AUDIO_BITRATE
		val profile = DEFAULT_AUDIO_PROFILE
		val mimeType = DEFAULT_AUDIO_MIME_TYPE
		val chanelCount = DEFAULT_CHANNEL_COUNT

		val mediaFormatAudio = MediaFormat.createAudioFormat(mimeType, DEFAULT_AUDIO_SAMPLE_RATE, chanelCount).apply {
			setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
			setInteger(MediaFormat.KEY_AAC_PROFILE, profile)
			setInteger(MediaFormat.KEY_CHANNEL_COUNT, chanelCount)
		}

		val codec = audioCodec ?: MediaCodec.createEncoderByType(mimeType)
		codec.configure(mediaFormatAudio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
		codec.start()
		audioCodec = codec
	}

	private fun stopAudioCodec() {
		try {
			audioCodec?.stop()
		}
		catch (e: Exception) {
			if (VERBOSE) Log.w(TAG, " stopAudioCodec() -> audioCodec?.stop() ${e.message}")
		}
	}

	private fun stopAudioRecording() {
		val audioRecord = this@AudioRecorder.audioRecord ?: return
		if (audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
			try {
				audioRecord.stop()
			}
			catch (e: Exception) {
				if (VERBOSE) Log.w(TAG, " stopAudioRecording() -> audioRecord.stop() ${e.message}")
			}
		}
	}

	var audioTrackIndex : Int? = null

	// Probes the muxer: setOrientationHint only succeeds while it is still in the initialized state
	var muxerIsInInitializedState: Boolean = false
		get() {
			try {
				muxer.setOrientationHint(0)
				return true
			}
			catch (e: Exception) {
			}
			return false
		}

	/**
	 * True once this recorder has added its track and the muxer has not left the initialized
	 * state, which gates the muxer.start() call in processAudioMuxer.
	 */
	var muxerReadyToStart: Boolean = false
		get() {
			return (audioTrackIndex ?: -1) >= 0 && muxerIsInInitializedState
		}

	/**
	 * With minimumTrackIndex 0, this stays false until some track at index 0 or higher has been
	 * reported to the observer. It is also false once the muxer has left the initialized state.
	 */
	var muxerReadyToAddTrack: Boolean = false
		get() {
			return muxerTrackObserver.lastTrackIndex >= minimumTrackIndex && muxerIsInInitializedState
		}

	/**
	 * A null state from the muxer is reported as -1, which muxerStoppedOrReleased treats the same
	 * as stopped.
	 */
	var muxerState: Int = -1
		get() {
			return muxer.state ?: -1
		}

	var muxerStarted: Boolean = false
		get() {
			return muxerState == 1
		}

	var muxerStateName: String = ""
		get() {
			return when (muxerState) {
				-1 -> "UNINITIALIZED"
				0 -> "INITIALIZED"
				1 -> "STARTED"
				2 -> "STOPPED"
				else -> "UNQNOWN"
			}
		}

	/**
	 * True for state -1 as well as 2, so a muxer whose state is unknown makes processAudioMuxer
	 * call stop().
	 */
	var muxerStoppedOrReleased: Boolean = false
		get() {
			return (muxerState == -1 || muxerState == 2)
		}

	/**
	 * TAG is shared by every instance and rewritten by updateTagName on each worker start, so all
	 * recorders log under the last value set.
	 */
	companion object {

		var VERBOSE = false
		var TAGPrefix = "MPEG4Writer"
		var TAG = "MPEG4Writer"

		val DEFAULT_AUDIO_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC
		val DEFAULT_AUDIO_MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC
		/**
		 * These defaults are mutable and are read at each start, so changes affect only recorders
		 * started afterwards.
		 */
		var DEFAULT_AUDIO_SAMPLE_RATE = 44100
		var DEFAULT_CHANNEL_COUNT = 2
		var DEFAULT_AUDIO_BITRATE = 128_000
	}

	/**
	 * Written by updatePresentationTime on the worker thread and divided by 1000 in
	 * processAudioCodec to get the input presentation time in microseconds.
	 */
	var timeInNanoSecondsUntilStart = 0L

	/**
	 * Appends "-A" to TAGPrefix. The result depends only on TAGPrefix, not on which thread runs
	 * it.
	 */
	private fun updateTagName() {
		Thread.currentThread().also {
			TAG = "$TAGPrefix-A"
		}

	}
}
