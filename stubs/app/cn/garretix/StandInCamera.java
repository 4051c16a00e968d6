// Stand-in for the native AR engine: the one class through which a test, or the app's start
// command, says what the pretend camera sees. Not part of the engine's own API.
package cn.garretix;

import java.util.HashMap;
import java.util.List;

/**
 * What the pretend camera sees. A target name may be the target's name (for the app's markers,
 * the image path with its dots removed, e.g. "markers/1jpg"), its image path ("markers/1.jpg")
 * or the image's file name ("1.jpg").
 * Frames list only targets that are also loaded into a started tracker attached to the streamer.
 */
public final class StandInCamera {
    /** Pose used by showTarget(name): facing the camera, 2 units in front of it. */
    private static final float[] DEFAULT_POSE = {
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, -2f, 1f
    };

    private static final HashMap<String, float[]> POSES = new HashMap<>();
    private static final HashMap<String, float[]> SIZES = new HashMap<>();
    private static String qrText;

    private StandInCamera() {
    }

    /** The QR code in view; null or "" means none. */
    public static synchronized void setQRText(String text) {
        qrText = text;
    }

    /**
     * Puts a target in view with a pose of 16 floats in OpenGL column order (translation in
     * 12, 13, 14); null means the default pose.
     */
    public static synchronized void showTarget(String name, float[] pose16) {
        if (pose16 != null && pose16.length != 16) {
            throw new IllegalArgumentException("a pose has 16 floats, not " + pose16.length);
        }
        POSES.put(name, (pose16 != null ? pose16 : DEFAULT_POSE).clone());
    }

    /** Puts a target in view, facing the camera 2 units in front of it. */
    public static void showTarget(String name) {
        showTarget(name, null);
    }

    public static synchronized void hideTarget(String name) {
        POSES.remove(name);
    }

    /** The size ImageTarget.size() reports for a target (1 x 1 when not set). */
    public static synchronized void setTargetSize(String name, float width, float height) {
        SIZES.put(name, new float[] {width, height});
    }

    /** Nothing in view any more, and every target size back to 1 x 1. */
    public static synchronized void clear() {
        POSES.clear();
        SIZES.clear();
        qrText = null;
    }

    /** Names of the targets now loaded into trackers that have not been disposed. */
    public static List<String> loadedTargetNames() {
        return ImageTracker.loadedNames();
    }

    static synchronized String qrText() {
        return qrText != null ? qrText : "";
    }

    /** A copy of the target's pose when it is in view, else null. */
    static synchronized float[] poseOf(ImageTarget target) {
        float[] pose = POSES.get(target.name());
        if (pose == null) {
            pose = POSES.get(target.image);
        }
        if (pose == null && target.image != null) {
            pose = POSES.get(new java.io.File(target.image).getName());
        }
        return pose != null ? pose.clone() : null;
    }

    static synchronized float[] sizeOf(ImageTarget target) {
        float[] size = SIZES.get(target.name());
        if (size == null) {
            size = SIZES.get(target.image);
        }
        if (size == null && target.image != null) {
            size = SIZES.get(new java.io.File(target.image).getName());
        }
        return size != null ? size.clone() : new float[] {1f, 1f};
    }
}
