// Stand-in for the native AR engine's CameraFrameStreamer (only the members the app calls).
package cn.garretix;

import java.util.ArrayList;

/**
 * Hands out frames of what StandInCamera sets, as seen by the trackers and QR scanners attached
 * to it. Whether it or its camera is started is only recorded: peek always gives a frame.
 */
public class CameraFrameStreamer {
    private final ArrayList<ImageTracker> trackers = new ArrayList<>();
    private final ArrayList<QRCodeScanner> scanners = new ArrayList<>();
    private CameraDevice camera;
    private boolean started;
    private int frameIndex;

    public CameraFrameStreamer() {
    }

    public synchronized boolean attachCamera(CameraDevice camera) {
        this.camera = camera;
        return camera != null;
    }

    public synchronized boolean start() {
        started = true;
        return true;
    }

    public synchronized boolean stop() {
        started = false;
        return true;
    }

    /**
     * A new frame each call, its index one more than the last. It lists, for each started tracker
     * attached here, the loaded targets in view, and the QR text when a started scanner is
     * attached here.
     */
    public Frame peek() {
        int index;
        ArrayList<ImageTracker> trackersNow;
        ArrayList<QRCodeScanner> scannersNow;
        synchronized (this) {
            frameIndex += 1;
            index = frameIndex;
            trackersNow = new ArrayList<>(trackers);
            scannersNow = new ArrayList<>(scanners);
        }
        ArrayList<TargetInstance> seen = new ArrayList<>();
        if (Engine.isPaused()) {
            return new Frame(index, seen, "");
        }
        for (ImageTracker tracker : trackersNow) {
            tracker.addSeen(seen);
        }
        String text = "";
        for (QRCodeScanner scanner : scannersNow) {
            if (scanner.isStarted()) {
                text = StandInCamera.qrText();
                break;
            }
        }
        return new Frame(index, seen, text);
    }

    public void dispose() {
        ArrayList<ImageTracker> trackersNow;
        ArrayList<QRCodeScanner> scannersNow;
        synchronized (this) {
            started = false;
            camera = null;
            trackersNow = new ArrayList<>(trackers);
            scannersNow = new ArrayList<>(scanners);
        }
        for (ImageTracker tracker : trackersNow) {
            tracker.attachStreamer(null);
        }
        for (QRCodeScanner scanner : scannersNow) {
            scanner.attachStreamer(null);
        }
    }

    synchronized void attach(ImageTracker tracker) {
        if (!trackers.contains(tracker)) {
            trackers.add(tracker);
        }
    }

    synchronized void detach(ImageTracker tracker) {
        trackers.remove(tracker);
    }

    synchronized void attach(QRCodeScanner scanner) {
        if (!scanners.contains(scanner)) {
            scanners.add(scanner);
        }
    }

    synchronized void detach(QRCodeScanner scanner) {
        scanners.remove(scanner);
    }
}
