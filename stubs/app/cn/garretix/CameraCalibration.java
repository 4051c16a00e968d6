// Stand-in for the native AR engine's CameraCalibration (only the members the app calls).
package cn.garretix;

/** The pretend camera's mounting: a back camera on a phone held upright, turned 90 degrees. */
public class CameraCalibration {
    private final int rotation;

    CameraCalibration(int rotation) {
        this.rotation = rotation;
    }

    public int rotation() {
        return rotation;
    }
}
