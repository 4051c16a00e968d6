package com.lanreno.app;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's MediaPlayer decodes nothing, so a SurfaceTexture it plays into never hears of a
 * frame. Here, as a device's decoder does, a player that plays into a SurfaceTexture's surface
 * (setSurface) queues a frame into it 30 times a second of the main looper's clock: the
 * SurfaceTexture's OnFrameAvailableListener is called. Registered in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class ShadowDecodingMediaPlayer extends ShadowMediaPlayer {
  static final long FRAME_MS = 33;

  private Surface surface;
  private final Runnable frame = this::frame;

  @Implementation
  protected void _setVideoSurface(Surface surface) {
    this.surface = surface;
    decode();
  }

  @Override
  @Implementation
  protected void start() {
    super.start();
    decode();
  }

  private void decode() {
    getHandler().removeCallbacks(frame);
    getHandler().post(frame);
  }

  private void frame() {
    SurfaceTexture texture = ShadowFrameSurfaceTexture.of(surface);
    if (!isPlaying() || texture == null) return;
    ShadowFrameSurfaceTexture.queueFrame(texture);
    getHandler().postDelayed(frame, FRAME_MS);
  }
}
