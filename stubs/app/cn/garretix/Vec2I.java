// Stand-in for the native AR engine's Vec2I (only the members the app calls).
package cn.garretix;

/** Two ints, read by the app through {@code data}. */
public class Vec2I {
    public int[] data;

    public Vec2I(int data0, int data1) {
        data = new int[] {data0, data1};
    }
}
