// Stand-in for the native AR engine's Vec4F (only the members the app calls).
package cn.garretix;

/** Four floats; the app only reads {@code data}. */
public class Vec4F {
    public float[] data = new float[4];
}
