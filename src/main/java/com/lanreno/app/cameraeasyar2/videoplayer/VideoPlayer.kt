/*
 * Wraps one of two video backends, picked by an integer type, behind a chainable facade, and keeps
 * a shared registry of players keyed by string id. Callers normally get a player through get(id,
 * c, type), which reuses a registered player or builds and registers a new one. The backend is
 * created lazily by init(), which play, pause, seekTo, seekToPercent, setUrl and setSurfaceView
 * call first. setLoop, setAutoGenerateTexture, setOnEvent, setOnError, setTextureId and
 * updateFrame do not call init, so before a backend exists they do nothing. release() drops the
 * backend and removes the player from the registry.
 */
package com.lanreno.app.cameraeasyar2.videoplayer

import android.content.Context
import android.util.Log
import android.view.SurfaceView

class VideoPlayer(private val c: Context, val type: Int)  {

  companion object {
    val TYPE_EXO_PLAYER = 0
    val TYPE_MEDIA_PLAYER = 1
    var PLAYER_TYPE: Int = TYPE_MEDIA_PLAYER
    var TAG = "CameraAR-vp"
    var instances = mutableMapOf<String, VideoPlayer>()

    private fun msToSec(millis: Int): Int {
      // Each unit is taken modulo the next larger unit, e.g. 3725000 ms gives 3725 s, and 3725 %
      // 60 = 5.
      return (millis / 1000f).toInt() % 60
    }
    private fun msToMin(millis: Int): Int {
      return (millis / 60000f).toInt() % 60
    }
    private fun msToHours(millis: Int): Int {
      return (millis / 3600000f).toInt() % 24
    }
    fun msToText(millis: Int): String {
      val sec = VideoPlayer.msToSec(millis)
      val min = VideoPlayer.msToMin(millis)
      val hours = VideoPlayer.msToHours(millis)
      // Hours only appear when at least one: 65000 ms gives "01:05" and 3725000 ms gives
      // "01:02:05". Hours wrap at 24, so 25 hours shows as "01:…".
      return if (hours < 1) {
        "${min.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}"
      } else {
        "${hours.toString().padStart(2, '0')}:${min.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}"
      }
    }

    fun get(id: String): VideoPlayer? {
      return instances[id]
    }
    fun get(id: String, c: Context, type: Int = PLAYER_TYPE): VideoPlayer  {
      // A registered player is reused only if both its type and its context equal the requested
      // ones; otherwise it is released, which also removes its registry entry, and a new one
      // replaces it.
      var p = instances[id]
      if (p == null) {
        p = buildVideoPlayer(id, c, type)
      } else {
        // si el tipo de video player cambio entonces se genera una nueva instancia
        if (p.type != type || p.c != c) {
          p.release()
          p = buildVideoPlayer(id, c, type)
        }
      }
      return p
    }
    private fun buildVideoPlayer(id: String, c: Context, type: Int): VideoPlayer {
      var t = type;
      // Types outside 0..1 fall back to the exo backend, even though the default PLAYER_TYPE is
      // the media player.
      if (type !in 0..1) t = TYPE_EXO_PLAYER
      instances[id] = VideoPlayer(c,t)
      // The id is stored on the instance so release() can later remove the matching registry
      // entry.
      return instances[id]!!.setId(id)
    }
  }

  private var isInited = false;
  var id: String = "";
  var url: String = "";
  var player: IPlayerImpl? = null;


  var isDrag = false;
  var isMute = false;



  val textureId: Int?
    get() = player?.getTextureId();
  val UVMatrix: FloatArray?
    get() = player?.getUVMatrix();
  val durationMS: Long?
    get() = player?.getDuration();
  fun setId(id: String): VideoPlayer { this.id = id; return this }

  val durationText: String
    get() {
      // With no backend or no duration this formats 0, giving "00:00".
      val duration = (this.durationMS ?: 0L).toInt()
      return msToText(duration)
    };
  fun setLoop(value: Boolean): VideoPlayer { player?.setLoop(value); return this }
  val currentPositionText: String
    get() { return msToText(this.currentPositionMS.toInt()) }
  fun setAutoGenerateTexture(value: Boolean): VideoPlayer { player?.setAutoGenerateTexture(value); return this}
  fun videoWidth(): Int { return player?.width() ?: 0 }
  fun videoHeight(): Int { return player?.height() ?: 0 }
  /**
   * Reports looping as true while no backend exists.
   */
  fun getLoop() = player?.getLoop() ?: true
  val currentPositionMS: Long
    get() = player?.getCurrentPosition() ?: 0L
  /**
   * The flag is kept so init() can apply mute to a backend created later.
   */
  fun setMute(value: Boolean): VideoPlayer { this.isMute = value; player?.setMute(value); return this}
  fun pause(): VideoPlayer {
    init()
    Log.w(TAG, "videoPlayer[${id}].pause()");
    player?.pause()
    return this
  }
  fun seekTo(ms: Long): VideoPlayer { init(); player?.seekTo(ms); return this }
  fun seekToPercent(percent: Float): VideoPlayer {
    init()
    val duration = player?.getDuration() ?: return this
    // percent is on a 0–100 scale: 50 with a 120000 ms duration seeks to 60000 ms.
    val ms = (percent / 100f * duration).toLong()
    return this.seekTo(ms)
  }
  fun release(): VideoPlayer {
    this.player?.release()
    this.player = null;
    // The entry is removed before the id is cleared, since the id is the registry key.
    instances.remove(this.id);
    this.id = "";
    this.url = "";
    this.isInited = false;
    return this
  }
  fun updateFrame(textureId: Int? = null) {
    player?.updateFrame(textureId)
  }
  fun setSurfaceView(surface: SurfaceView): VideoPlayer { init(); player?.setVideoSurfaceView(surface); return this }
  fun setTextureId(texId: Int?): VideoPlayer { player?.updateFrame(texId); return this }
  fun play(): VideoPlayer { init(); player?.play(); return this }
  fun setUrl(url: String, force: Boolean = false): VideoPlayer {
    // Setting the same url again skips the reload and prepare unless force is true.
    if (this.url == url && !force) return this
    init()
    this.url = url
    this.player?.setUrl(url);
    this.player?.prepare();
    return this
  }
  val isTextureAvailable: Boolean
    get() = (player?.getTextureId() ?: -1) >= 0 && (player?.getFirstFrameReady() ?: false)

  fun init(): VideoPlayer {
    if (this.isInited) { return this }
    player = when(this.type) {
      TYPE_EXO_PLAYER -> ExoPlayerImpl()
      TYPE_MEDIA_PLAYER -> MediaPlayerImpl()
      else -> ExoPlayerImpl()
    }
    this.player?.build(this.c);
    // Reapplies a mute that was requested before the backend existed.
    if (this.isMute) this.player?.setMute(true)
    this.isInited = true
    return this
  }

  fun setOnEvent(callback: (_playerInfo: Map<String, Any?>) -> Unit): VideoPlayer {
    player?.onEvent{callback(it)}
    return this
  }

  fun setOnError(callback: (_error: Exception) -> Unit): VideoPlayer {
    player?.onError(callback)
    return this
  }

}
