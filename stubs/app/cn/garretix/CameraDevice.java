// Stand-in for the native AR engine's CameraDevice (only the members the app calls).
package cn.garretix;

/**
 * A pretend camera. It only records what it is asked (opened, started, size, frame rate, focus
 * mode) and reports that back. It offers 640x480, 1280x720 and 1920x1080 at 15 or 30 fps, and
 * until setSize is called its size is 1280x720.
 */
public class CameraDevice {
    private static final int[][] SUPPORTED_SIZES = {{640, 480}, {1280, 720}, {1920, 1080}};
    private static final float[] SUPPORTED_FRAME_RATES = {15f, 30f};

    /** Vertical field of view, in degrees, of the upright camera image. */
    private static final double FIELD_OF_VIEW = 60.0;

    private final CameraCalibration calibration = new CameraCalibration(90);
    private boolean opened;
    private boolean started;
    private int deviceType;
    private int focusMode;
    private int width = 1280;
    private int height = 720;
    private float frameRate = 30f;

    public CameraDevice() {
    }

    public synchronized boolean open(int deviceType) {
        this.deviceType = deviceType;
        opened = true;
        return true;
    }

    public synchronized boolean isOpened() {
        return opened;
    }

    /** Starting needs an open camera. */
    public synchronized boolean start() {
        started = opened;
        return started;
    }

    public synchronized boolean stop() {
        started = false;
        return true;
    }

    public int supportedSizeCount() {
        return SUPPORTED_SIZES.length;
    }

    public Vec2I supportedSize(int index) {
        return new Vec2I(SUPPORTED_SIZES[index][0], SUPPORTED_SIZES[index][1]);
    }

    /** Any size is taken as asked, but only once the camera is open. */
    public synchronized boolean setSize(Vec2I size) {
        if (!opened || size == null) {
            return false;
        }
        width = size.data[0];
        height = size.data[1];
        return true;
    }

    public synchronized Vec2I size() {
        return new Vec2I(width, height);
    }

    public int supportedFrameRateCount() {
        return SUPPORTED_FRAME_RATES.length;
    }

    public float supportedFrameRate(int index) {
        return SUPPORTED_FRAME_RATES[index];
    }

    /** Any rate is taken as asked, but only once the camera is open. */
    public synchronized boolean setFrameRate(float frameRate) {
        if (!opened) {
            return false;
        }
        this.frameRate = frameRate;
        return true;
    }

    public synchronized float frameRate() {
        return frameRate;
    }

    /** The mode is an int (the app passes 2 for continuous auto focus); it needs an open camera. */
    public synchronized boolean setFocusMode(int focusMode) {
        this.focusMode = focusMode;
        return opened;
    }

    public CameraCalibration cameraCalibration() {
        return calibration;
    }

    /**
     * A plain OpenGL perspective projection, in column order, for the camera image as the user
     * sees it (width and height swapped when the calibration turns it by 90 or 270 degrees).
     */
    public synchronized Matrix44F projectionGL(float near, float far) {
        int rotation = calibration.rotation();
        boolean turned = rotation == 90 || rotation == 270;
        float aspect = turned ? (float) height / width : (float) width / height;
        float f = (float) (1.0 / Math.tan(Math.toRadians(FIELD_OF_VIEW) / 2.0));
        Matrix44F m = new Matrix44F();
        m.data[0] = f / aspect;
        m.data[5] = f;
        m.data[10] = (far + near) / (near - far);
        m.data[11] = -1f;
        m.data[14] = 2f * far * near / (near - far);
        return m;
    }
}
