package com.lanreno.app;

import android.opengl.GLES20;
import java.nio.IntBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Robolectric's GLES20 names textures in glGenTextures' int[] form only; its IntBuffer form (a
 * 3D model's material textures) leaves the buffer at 0. Here it hands out names as the array form
 * does, written from the buffer's position. Registered in robolectric.properties.
 */
@Implements(GLES20.class)
public class ShadowIntBufferGLES20 extends ShadowGLES20 {
  @Implementation
  protected static void glGenTextures(int n, IntBuffer textures) {
    int[] names = new int[n];
    glGenTextures(n, names, 0);
    for (int i = 0; i < n; i++) textures.put(textures.position() + i, names[i]);
  }
}
