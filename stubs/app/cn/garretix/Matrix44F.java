// Stand-in for the native AR engine's Matrix44F (only the members the app calls).
package cn.garretix;

/**
 * A 4x4 float matrix held in {@code data}. The app reads it in OpenGL column order: the
 * translation of a pose is in data[12], data[13] and data[14].
 */
public class Matrix44F {
    public float[] data;

    public Matrix44F() {
        data = new float[16];
    }

    public Matrix44F(float data0, float data1, float data2, float data3,
                     float data4, float data5, float data6, float data7,
                     float data8, float data9, float data10, float data11,
                     float data12, float data13, float data14, float data15) {
        data = new float[] {
            data0, data1, data2, data3,
            data4, data5, data6, data7,
            data8, data9, data10, data11,
            data12, data13, data14, data15
        };
    }
}
