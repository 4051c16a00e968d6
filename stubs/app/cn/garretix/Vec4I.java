// Stand-in for the native AR engine's Vec4I (only the members the app calls).
package cn.garretix;

/** Four ints, read by the app through {@code data}. */
public class Vec4I {
    public int[] data;

    public Vec4I(int data0, int data1, int data2, int data3) {
        data = new int[] {data0, data1, data2, data3};
    }
}
