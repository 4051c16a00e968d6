package com.lanreno.app;

import static android.os.Build.VERSION_CODES.JELLY_BEAN;

import android.media.MediaCodec;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Robolectric's MediaCodec takes its input from buffers only. An encoder fed through its input
 * surface (the recording's video encoder) gets here what a device gives it: signalEndOfInputStream()
 * ends its output with an end-of-stream buffer. Registered in robolectric.properties.
 */
@Implements(value = MediaCodec.class, minSdk = JELLY_BEAN)
public class ShadowSurfaceMediaCodec extends ShadowMediaCodec {
  @Implementation
  protected void signalEndOfInputStream() {
    int index = native_dequeueInputBuffer(-1);
    native_queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
  }
}
