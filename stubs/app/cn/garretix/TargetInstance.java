// Stand-in for the native AR engine's TargetInstance (only the members the app calls).
package cn.garretix;

/** One target seen in one frame. Status 3 means tracked, the only status the stand-in reports. */
public class TargetInstance {
    private final Target target;
    private final int status;
    private final Matrix44F pose;

    TargetInstance(Target target, int status, Matrix44F pose) {
        this.target = target;
        this.status = status;
        this.pose = pose;
    }

    public Target target() {
        return target;
    }

    public int status() {
        return status;
    }

    public Matrix44F poseGL() {
        return pose;
    }
}
