package com.lanreno.app;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The consumer end of a SurfaceTexture, for ShadowDecodingMediaPlayer: the SurfaceTextures alive
 * (not released), found from a Surface made on one (Surface(SurfaceTexture) names itself after
 * it, in both of Robolectric's graphics modes), and a frame queued into one: its timestamp is set
 * and its OnFrameAvailableListener called, as the native side does. Registered in
 * robolectric.properties.
 */
@Implements(SurfaceTexture.class)
public class ShadowFrameSurfaceTexture extends ShadowSurfaceTexture {
  private static final Map<String, WeakReference<SurfaceTexture>> alive = new HashMap<>();

  private String name;
  private long timestamp;
  private boolean released;

  @Implementation
  protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode, WeakReference<SurfaceTexture> weakSelf) {
    name = weakSelf.get().toString();
    synchronized (alive) {
      alive.put(name, weakSelf);
    }
  }

  @Implementation
  protected void nativeRelease() {
    released = true;
    synchronized (alive) {
      alive.remove(name);
    }
  }

  @Implementation
  protected boolean nativeIsReleased() {
    return released;
  }

  @Implementation
  protected long nativeGetTimestamp() {
    return timestamp;
  }

  /** The SurfaceTexture, not released, that surface was made on; null for none. */
  static SurfaceTexture of(Surface surface) {
    if (surface == null) return null;
    String name = ReflectionHelpers.getField(surface, "mName");
    synchronized (alive) {
      WeakReference<SurfaceTexture> texture = name == null ? null : alive.get(name);
      return texture == null ? null : texture.get();
    }
  }

  static void queueFrame(SurfaceTexture texture) {
    ((ShadowFrameSurfaceTexture) Shadow.extract(texture)).timestamp = SystemClock.uptimeMillis() * 1_000_000;
    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
        ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
  }
}
