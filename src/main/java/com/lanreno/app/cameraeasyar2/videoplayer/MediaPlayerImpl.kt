/*
 * Wraps an Android MediaPlayer behind IPlayerImpl and tracks its lifecycle in an integer state.
 * Each call that depends on that state checks it while synchronized on the player instance and
 * only logs and returns when the state is wrong, so callers must go build, then setUrl, then
 * prepare, then play. Video goes either to a SurfaceView or into an OpenGL external texture owned
 * by a GLTextureHolder. updateFrame, run on a thread with a current GL context, can create a
 * texture name and posts the linking to the main looper. It then latches new frames, or restarts
 * playback when frames stop arriving. Player events reach the callback as maps that carry flags
 * such as isReady, isError or isComplete.
 */
package com.lanreno.app.cameraeasyar2.videoplayer

import android.content.Context
import android.media.MediaPlayer
import android.opengl.GLES20
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceView
import com.lanreno.app.cameraeasyar2.gl.glPrintError
import java.lang.ref.WeakReference

class MediaPlayerImpl: IPlayerImpl {

  companion object {
    // MediaPlayer states, ordered so that a higher value is further in the lifecycle
    const val releaseState: Int = 0
    const val errorState: Int = 1
    const val idleState: Int = 2
    const val initializedState: Int = 3
    const val preparedState: Int = 4
    const val startedState: Int = 5

    const val TAG = "CameraAR-mpil"
    /**
     * Texture target for images fed through a SurfaceTexture; GLES20 declares no constant for it,
     * so it is defined here.
     */
    const val GL_TEXTURE_EXTERNAL_OES = 0x8D65

    /**
     * Used only to build log messages; any value outside 0..5 gives "undefined (else)".
     */
    fun getTextOfState(s: Int): String {
      return when (s) {
        releaseState -> "released ($s)"
        errorState -> "error ($s)"
        idleState -> "idle ($s)"
        initializedState -> "initialized ($s)"
        preparedState -> "prepared ($s)"
        startedState -> "started ($s)"
        else -> "undefined (else)"
      }
    }
  }

  var player: MediaPlayer? = null
  var weakContext: WeakReference<Context>? = null
  var callback: ((Map<String, Any?>) -> Unit)? = null
  var errorCallback: ((e: Exception) -> Unit)? = null
  /**
   * Written only while holding the lock on player, except in the error listeners, which set
   * errorState directly.
   */
  var state: Int = releaseState
  var isMuted: Boolean = false
  var textureHolder: GLTextureHolder? = null
  var needAutoGenerateTexture: Boolean = true
  /**
   * True while a linkToGlTexture post to the main thread is pending, so updateFrame queues at most
   * one at a time.
   */
  var waitingToGenerateTexture: Boolean = false
  /**
   * Both frame flags are set by processNextFrame and cleared by setUrl and release, so they
   * describe only the current data source.
   */
  var isFirstFrameReady: Boolean = false
  var isSecondFrameReady: Boolean = false

  private var _url = ""
  private var _isLooping = true
  /**
   * Counts consecutive updateFrame calls that got no new frame; it is reset when a frame arrives
   * or the surface is recreated.
   */
  private var updateFtameAttemptCount: Int = 0

  /**
   * Creates a fresh player in idle state; the context is held weakly so this object does not keep
   * it alive.
   */
  override fun build(c: Context): IPlayerImpl {
    player = MediaPlayer()
    state = idleState
    weakContext = WeakReference(c)
    return this
  }

  override fun setUrl(url: String) {
    val p = player ?: return
    _url = url.removePrefix("file://")
    val u = _url
    synchronized (p) {
      if (state == releaseState) {
        Log.w(TAG, "Call setUrl() when MediaPLayer is in released state (currentState: ${getTextOfState(state)}) will throw an error. You should call build method first. this: $this, player: $p")
        return
      }

      // reset() returns the player to idle from any state, which lets a new source be set on a
      // player that is playing or has failed.
      p.reset()
      state = idleState

      // syncronized under a condition of state of MediaPlayer
      try {
        p.setDataSource(u)
        state = initializedState
        isFirstFrameReady = false
        isSecondFrameReady = false
      } catch (e: Exception) {
        Log.w(TAG, "MediaPLayer setDataSource(\"$url\") fail with exception: $e this: $this, player: $p")
      }
    }
  }

  override fun prepare() {
    val p = player ?: return

    synchronized(p) {
      // syncronized under a condition of state of MediaPlayer
      if (state != initializedState) {
        Log.w(TAG, "Call prepare() when MediaPLayer is not in initialized state (currentState: ${getTextOfState(state)}) will throw an error. You should call build then setDataSource methods first.")
        return
      }
      try {
        // Synchronous prepare that blocks the calling thread until the media is ready.
        p.prepare()
        state = preparedState
      } catch (e: Exception) {
        Log.e(TAG, "Call prepare() fail (currentState: ${getTextOfState(state)}, url: \"$_url\").\nError: $e")
        return
      }
    }

    // Runs after the lock is released, and only when prepare succeeded; a failure sends nothing to
    // the callback.
    this.callback?.invoke(mutableMapOf("isReady" to true, "player" to this, "internalPlayer" to p))
  }

  override fun seekTo(ms: Long) {
    val p = player ?: return
    synchronized (p) {
      // syncronized under a condition of state of MediaPlayer
      if (state >= preparedState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // SEEK_CLOSEST (API 26+) lands on the exact frame, not the nearest sync frame.
          p.seekTo(ms, MediaPlayer.SEEK_CLOSEST)
        } else {
          // Older APIs take an Int, so ms is cut to its low 32 bits.
          p.seekTo(ms.toInt())
        }
      } else {
        Log.w(TAG, "Call seekTo() when MediaPLayer is not in started state (currentState: ${getTextOfState(state)}) will throw an error. You should call build then setDataSource then prepare methods first.")
      }
    }
  }

  override fun play() {
    val p = player ?: return
    synchronized(p) {
      // syncronized under a condition of state of MediaPlayer
      if (state < preparedState) {
        Log.w(TAG, "Call play() when MediaPLayer is in released state (currentState: ${getTextOfState(state)}) will throw an error. You should call build then setDataSource then prepare methods first.")
        return
      }
      // Allowed from prepared or started; state is never lowered on pause, so play() after pause()
      // passes this check.
      p.start()
      state = startedState
    }
  }

  override fun pause() {
    val p = player ?: return
    synchronized(p) {
      // syncronized under a condition of state of MediaPlayer
      if (state < startedState) {
        Log.w(TAG, "Call pause() when MediaPLayer is not in started state (currentState: ${getTextOfState(state)}) will throw an error. You should call build then setDataSource then prepare and play methods first.")
        return
      }
      // State stays startedState after pausing, so state cannot tell paused from playing.
      p.pause()
    }
  }

  override fun release() {
    val p = player ?: return
    synchronized(p) {
      // syncronized under a condition of state of MediaPlayer
      p.release()
      state = releaseState
      player = null
      weakContext = null
      releaseTexture()
      waitingToGenerateTexture = false
      callback = null
      errorCallback = null
      isFirstFrameReady = false
      isSecondFrameReady = false
    }
    Log.w(TAG, "released")
  }

  /**
   * The listeners capture the callback parameter rather than the field. Calling onEvent before
   * build only stores the field and attaches nothing.
   */
  override fun onEvent(callback: ((Map<String, Any?>) -> Unit)?) {
    this.callback = callback
    val p = player ?: return
    p.setOnCompletionListener {
      if (callback != null) {
        callback(mutableMapOf("player" to this, "isComplete" to true, "internalPlayer" to it))
      }
    }
    // Replaces any listener set by onError but still forwards to errorCallback, so calling onEvent
    // after onError keeps both. Calling onError afterwards replaces this listener, and the event
    // callback then gets no isError map.
    p.setOnErrorListener { mp, what, extra ->
      state = errorState
      val e = Exception("Error in player:$mp" + ", what: $what, extra: $extra")
      if (callback != null) {
        callback(mutableMapOf("player" to this, "isError" to true, "internalPlayer" to mp, "error" to e))
      }
      errorCallback?.invoke(e)
      // Returning true tells MediaPlayer the error was handled, so the completion listener is not
      // fired for it.
      return@setOnErrorListener true
    }
    p.setOnVideoSizeChangedListener { _, width, height ->
      if (callback != null) {
        callback(
          mutableMapOf(
            "player" to this,
            "isSizeChanged" to true,
            "width" to width,
            "height" to height
          )
        )
      }
    }
    p.setOnInfoListener { mp, what, extra ->
      if (callback != null) {
        callback(
          mutableMapOf(
            "player" to this,
            "isInfo" to true,
            "internalPlayer" to mp,
            "what" to what,
            "extra" to extra
          )
        )
      }
      return@setOnInfoListener true
    }
  }

  override fun onError(callback: (e: Exception) -> Unit) {
    errorCallback = callback
    val p = player ?: return
    // Forwards only to the given callback; the event callback gets no isError map while this
    // listener is in place.
    p.setOnErrorListener { mp, what, extra ->
      state = errorState
      val e = Exception("Error in player:$mp" + ", what: $what, extra: $extra")
      callback(e)
      return@setOnErrorListener true
    }
  }

  /**
   * Returns 0 without a player; MediaPlayer also reports 0 until the video size is known.
   */
  override fun width(): Int {
    val p = player ?: return 0
    return p.videoWidth
  }

  override fun height(): Int {
    val p = player ?: return 0
    return p.videoHeight
  }

  /**
   * The volume is applied only if a player exists at call time; build() does not reapply isMuted.
   */
  override fun setMute(v: Boolean) {
    isMuted = v
    val volume = if (isMuted) 0.0F else 1.0F
    player?.setVolume(volume, volume)
  }

  override fun getLoop(): Boolean {
    return _isLooping
  }

  override fun setLoop(v: Boolean) {
    _isLooping = v
  }

  /**
   * Returns silently if the holder or its surface is null; any GL texture link is not touched.
   */
  override fun setVideoSurfaceView(s: SurfaceView) {
    val h = s.holder
      ?: return
    val s = h.surface
      ?: return
    val p = player ?: return
    p.setSurface(s)
  }

  override fun releaseTexture() {
    textureHolder?.release()
    textureHolder = null
  }

  /**
   * Must run on a thread with a current GL context. It creates one texture name with nearest
   * filtering and edge clamping on the external target. It reads the GL_TEXTURE_2D binding first
   * and rebinds it at the end, so the caller's 2D binding is left as it was.
   */
  fun generateTextureId(): Int {
    glPrintError(TAG, "befor generateTextureId")
    val values = intArrayOf(0)
    GLES20.glGenTextures(1, values, 0)
    glPrintError(TAG, "after generateTextureId glGenTextures")
    val id = values[0]
    val oldBindValues = intArrayOf(0)
    GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, oldBindValues, 0)
    glPrintError(TAG, "after generateTextureId glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, $oldBindValues, 0)")
    val oldBind = oldBindValues[0]
    GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, id)
    glPrintError(TAG, "after generateTextureId GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, $id)")
    GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
    glPrintError(TAG, "after generateTextureId GLES20.glTexParameteri 1")
    GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
    glPrintError(TAG, "after generateTextureId GLES20.glTexParameteri 2")
    GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    glPrintError(TAG, "after generateTextureId GLES20.glTexParameteri 3")
    GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    glPrintError(TAG, "after generateTextureId GLES20.glTexParameteri 4")
    // restore the previous 2D texture binding
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, oldBind)
    glPrintError(TAG, "after generateTextureId GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, $oldBind)")

    Log.w(TAG, "generateTextureId() -> $id oldBinding: $oldBind, this: $this, player: $player")
    return id
  }

  /**
   * Null or a negative name unlinks the player. Passing the name already held does nothing, e.g.
   * holder 5 with argument 5 returns early. Holder 5 with argument null releases the holder and
   * sets a null surface.
   */
  override fun linkToGlTexture(glTexName: Int?) {
    val p = player ?: return
    synchronized(p) {
      // synchronized under a condition of state of MediaPlayer
      if (state == releaseState) {
        Log.w(TAG, "Call linkToGlTexture() when MediaPLayer is in released state (currentState: ${getTextOfState(state)}) will throw an error. You should call build method first. this: $this, player: $p")
        return
      }
      val newGlTexture = glTexName ?: -1
      val oldGlTexture = textureHolder?.glTextureName ?: -1

      if (newGlTexture == oldGlTexture) {
        // already assign to the newest version of GlTexture
        return
      }

      if (textureHolder != null) {
        // release the old surface texture
        textureHolder?.release()
      }

      // Read before the holder is cleared, so the log shows the old name.
      val strOldGlTexture = textureHolder?.glTextureName.toString()
      textureHolder = null

      if (newGlTexture < 0) {
        // unlink
        p.setSurface(null)
        Log.w(TAG, "linkToGlTexture($glTexName) newGlTexture: $glTexName, oldGlTexture: $strOldGlTexture, this: $this, player: $p")
        return
      }
      val gl = GLTextureHolder(newGlTexture)
      // If the new holder yields no surface, the method returns with textureHolder left null.
      val s = gl.surface?.get()
        ?: return

      textureHolder = gl
      Log.w(TAG, "linkToGlTexture($glTexName) befor setSurface newGlTexture: $glTexName, oldGlTexture: $strOldGlTexture, this: ${thisShortName()}, player: ${shortName(p)}, (currentState: ${getTextOfState(state)})")
      // syncronized under a condition of state of MediaPlayer
      p.setSurface(s)
      Log.w(TAG, "linkToGlTexture($glTexName) after setSurface newGlTexture: $glTexName, oldGlTexture: $strOldGlTexture, this: ${thisShortName()}, player: ${shortName(p)}")
    }
  }

  /**
   * Example: first call with null, no holder, auto-generation on: gl and newGl are -1, a name such
   * as 7 is generated and a link is posted. Until the post runs, gl stays -1 but w is true, so
   * nothing is regenerated or reposted. A different texture asked for while a post is pending is
   * ignored until a later call.
   */
  override fun updateFrame(glTexture: Int?) {
    val w = waitingToGenerateTexture
    val g = textureHolder
    val gl = g?.glTextureName ?: -1 // current one assign in MediaPlayer
    var newGl = glTexture ?: gl
    if (needAutoGenerateTexture && !w && gl < 0 && newGl < 0) {
      // Generated on the calling thread, which must own the GL context; the link itself then runs
      // on the main thread.
      newGl = generateTextureId()
    }
    if (gl != newGl) { // new glTexture asked
      if (!w) {
        // call only once until the Handler finished job
        waitingToGenerateTexture = true
        // Handlers are bound to a single thread. A handler is associated with the thread and its message queue when it is created.
        // From this point on, the handler delivers messages to the message queue and executes them on the thread.
        Handler(Looper.getMainLooper()).post {
          linkToGlTexture(newGl)
          waitingToGenerateTexture = false
        }
      }
    }

    if (textureHolder?.hasNextFrame() == true) {
      processNextFrame()
    } else {
      processSkippedFrame()
    }
  }

  /**
   * Marks the first frame as drawn and the second once the holder reports a valid timestamp. It
   * then latches the image into the texture and resets the stall counter.
   */
  private fun processNextFrame() {
    val gl = textureHolder?.glTextureName ?: -1
    isFirstFrameReady = true
    if (textureHolder != null && textureHolder?.hasValidTimeStamp() == true) {
      isSecondFrameReady = true
    }
    textureHolder?.updateFrame(true)
    glPrintError(TAG, "after updateFrame updateTexImage (GlTexture: $gl)")
    updateFtameAttemptCount = 0
  }

  private fun processSkippedFrame() {
    val gl = textureHolder?.glTextureName ?: -1

    // The default of 6 never matters, because a missing holder makes gl negative and the method
    // returns below.
    val frame = textureHolder?.frameAvailableNumber ?: 6

    if (gl < 0 || !isFirstFrameReady) {
      // make sure gl texture is assign and also first image (blank) was draw
      return
    }
    updateFtameAttemptCount += 1
    // Acts only on every sixth stalled call, and only while the holder's count is below 5.
    // Example: with a count of 2 the attempts 1 to 5 return, and attempt 6 logs FRAME[3] and
    // restarts playback. With a count of 5 or more it never restarts.
    if ((updateFtameAttemptCount % 6) != 0 || frame >= 5) {
      // not yet time to check
      return
    }
    val newFrame = frame + 1
    // restart playback to get the next frame delivered
    Log.w(
      GLTextureHolder.TAG,
      "MediaPlayerImpl.updateFrame (glTexName: $gl) isSecondFrameReady: $isSecondFrameReady, " +
        " FRAME[$newFrame] NOT AVAILABLE" +
        " (attempt: $updateFtameAttemptCount)"
    )
    // pause() then play() goes through the state checks, so this has an effect only when the state
    // is startedState.
    this.pause()
    this.play()
  }

  /**
   * Rebuilds the holder's surface for the same texture name, attaches it to the player and resets
   * the stall counter. Without a player or holder it returns silently.
   */
  fun recreateSurface() {
    val p = player
      ?: return
    val gl = textureHolder
      ?: return
    synchronized(p) {
      if (state == releaseState) {
        Log.w(
          TAG,
          "Call recreateSurface() when MediaPLayer is in released state (currentState: ${getTextOfState(state)}) will throw an error. You should call build method first. this: $this, player: $p"
        )
        return
      }

      val texName = gl.glTextureName
        ?: return
      Log.w(
        TAG,
        "MediaPlayerImpl.recreateSurface() texName: $texName, updateFtameAttemptCount: $updateFtameAttemptCount"
      )
      gl.recreate(texName)
      val s = gl.surface?.get()
        ?: return
      p.setSurface(s)
      updateFtameAttemptCount = 0
    }
  }

  override fun getTextureId(): Int? {
    return textureHolder?.glTextureName
  }
  /**
   * Without a holder this returns a column-major 4x4 matrix that flips texture v: (u, v) maps to
   * (u, 1 - v), e.g. v = 0 becomes 1.
   */
  override fun getUVMatrix(): FloatArray? {
    return textureHolder?.uvmatrix ?: floatArrayOf(
      1.0f, 0.0f,  0.0f, 0.0f,
      0.0f, -1.0f, 0.0f, 0.0f,
      0.0f, 0.0f,  1.0f, 0.0f,
      0.0f, 1.0f,  0.0f, 1.0f,
    )
  }

  override fun setAutoGenerateTexture(value: Boolean) {
    needAutoGenerateTexture = value
  }

  /**
   * Keeps the text after the last '@', e.g. the hash part of a default toString; a string without
   * '@' is returned whole.
   */
  fun shortName(value: Any): String {
    return value.toString().split('@').last()
  }

  fun thisShortName(): String {
    return this.toString().split('@').last()
  }

  /**
   * Returns null without a player or before prepare; MediaPlayer itself may report -1 when the
   * duration is unknown.
   */
  override fun getDuration(): Long? {
    val p = player ?: return null
    synchronized(p) {
      // should be called after prepare
      if (state >= preparedState) {
        return p.duration.toLong()
      }
      Log.w(
        TAG,
        "Call getDuration() when MediaPLayer is not in prepared state (and above) (currentState: ${getTextOfState(state)}) will throw an error."
      )
    }
    return null
  }

  /**
   * Allowed from idle upward; otherwise, or without a player, it returns 0.
   */
  override fun getCurrentPosition(): Long {
    val p = player
      ?: return 0
    synchronized(p) {
      if (state >= idleState) {
        return p.currentPosition.toLong()
      }
      Log.w(
        TAG,
        "Call getCurrentPosition() when MediaPLayer is not in idle state (and above) (currentState: ${getTextOfState(state)}) will throw an error."
      )
      return 0
    }
  }

  override fun getFirstFrameReady(): Boolean {
    return isFirstFrameReady
  }

  override fun getSecondFrameReady(): Boolean {
    return isSecondFrameReady
  }
}
