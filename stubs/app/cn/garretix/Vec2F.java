// Stand-in for the native AR engine's Vec2F (only the members the app calls).
package cn.garretix;

/** Two floats, read and written by the app through {@code data}. */
public class Vec2F {
    public float[] data;

    public Vec2F(float data0, float data1) {
        data = new float[] {data0, data1};
    }
}
