// Stand-in for the native AR engine's QRCodeScanner (only the members the app calls).
package cn.garretix;

/**
 * While it is started and attached to a streamer, that streamer's frames carry the QR text set
 * by StandInCamera.setQRText.
 */
public class QRCodeScanner {
    private CameraFrameStreamer streamer;
    private boolean started;

    public QRCodeScanner() {
    }

    /** Moves the scanner to {@code streamer}; null detaches it. */
    public boolean attachStreamer(CameraFrameStreamer streamer) {
        CameraFrameStreamer old;
        synchronized (this) {
            old = this.streamer;
            this.streamer = streamer;
        }
        if (old != null) {
            old.detach(this);
        }
        if (streamer != null) {
            streamer.attach(this);
        }
        return true;
    }

    public synchronized boolean start() {
        started = true;
        return true;
    }

    public synchronized boolean stop() {
        started = false;
        return true;
    }

    synchronized boolean isStarted() {
        return started;
    }
}
