/*
 * Point-in-triangle test using barycentric coordinates held in static fields. setup precomputes
 * edge terms and the determinant, and contains checks s, t and det−s−t against [min(det,0),
 * max(det,0)], which accepts either vertex winding. Since all fields are static, only one triangle
 * is set up at a time.
 */
package cn.garretix.sdk;

public class Triangle {
    public static float x3, y3, y23, x32, y31, x13;
    public static float det, minD, maxD;

    public static boolean contains(float x, float y) {
        float x2 = x - x3;
        float y2 = y - y3;
        float s = y23 * x2 + x32 * y2;
        if (s < minD || s > maxD) {
            return false;
        }
        float t = y31 * x2 + x13 * y2;
        if (t < minD || t > maxD) {
            return false;
        }
        // For (0,0),(1,0),(0,1), det is 1; the point (0.25,0.25) gives s=0.5, t=0.25 and a
        // remainder of 0.25, all in [0,1], so it is inside.
        s = det - s - t;
        return !(s < minD) && !(s > maxD);
    }

    public static void setup(float x1, float y1, float x2, float y2, float x3, float y3) {
        Triangle.x3 = x3;
        Triangle.y3 = y3;
        y23 = y2 - y3;
        x32 = x3 - x2;
        y31 = y3 - y1;
        x13 = x1 - x3;
        det = y23 * x13 - x32 * y31;
        minD = Math.min(det, 0);
        maxD = Math.max(det, 0);
    }
}
