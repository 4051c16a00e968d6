// Stand-in for the native AR engine's ImageTracker (only the members the app calls).
package cn.garretix;

import java.util.ArrayList;

/**
 * Holds the targets loaded into it. While it is started and attached to a streamer, each frame of
 * that streamer lists those of its targets that StandInCamera shows (at most the simultaneous
 * number, when one was set). Loading and unloading finish at once, and the callback (if any) is
 * called before the method returns.
 */
public class ImageTracker {
    private static final ArrayList<ImageTracker> LIVE = new ArrayList<>();

    private final int mode;
    private final ArrayList<Target> targets = new ArrayList<>();
    private int simultaneousNum = Integer.MAX_VALUE;
    private CameraFrameStreamer streamer;
    private boolean started;

    private ImageTracker(int mode) {
        this.mode = mode;
        synchronized (LIVE) {
            LIVE.add(this);
        }
    }

    public static ImageTracker createWithMode(int mode) {
        return new ImageTracker(mode);
    }

    public synchronized boolean setSimultaneousNum(int num) {
        if (num < 1) {
            return false;
        }
        simultaneousNum = num;
        return true;
    }

    /** Moves the tracker to {@code streamer}; null detaches it. */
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

    /** Works for an image target that was set up; loading it again changes nothing. */
    public void loadTarget(Target target, FunctorOfVoidFromPointerOfTargetAndBool callback) {
        boolean ok = target instanceof ImageTarget && ((ImageTarget) target).isReady();
        if (ok) {
            synchronized (this) {
                if (!targets.contains(target)) {
                    targets.add(target);
                }
            }
        }
        if (callback != null) {
            callback.invoke(target, ok);
        }
    }

    /** Reports false when the target was not loaded here. */
    public void unloadTarget(Target target, FunctorOfVoidFromPointerOfTargetAndBool callback) {
        boolean ok;
        synchronized (this) {
            ok = targets.remove(target);
        }
        if (callback != null) {
            callback.invoke(target, ok);
        }
    }

    /** A copy, so the caller may unload while going through it. */
    public synchronized ArrayList<Target> targets() {
        return new ArrayList<>(targets);
    }

    public void dispose() {
        stop();
        attachStreamer(null);
        synchronized (this) {
            targets.clear();
        }
        synchronized (LIVE) {
            LIVE.remove(this);
        }
    }

    /** The loaded targets StandInCamera shows, with their poses, when started; else none. */
    synchronized void addSeen(ArrayList<TargetInstance> out) {
        if (!started) {
            return;
        }
        int count = 0;
        for (Target target : targets) {
            if (count >= simultaneousNum) {
                break;
            }
            float[] pose = StandInCamera.poseOf((ImageTarget) target);
            if (pose != null) {
                Matrix44F matrix = new Matrix44F();
                matrix.data = pose;
                out.add(new TargetInstance(target, 3, matrix));
                count++;
            }
        }
    }

    /** Names of the targets loaded into every tracker not yet disposed. */
    static ArrayList<String> loadedNames() {
        ArrayList<ImageTracker> live;
        synchronized (LIVE) {
            live = new ArrayList<>(LIVE);
        }
        ArrayList<String> names = new ArrayList<>();
        for (ImageTracker tracker : live) {
            for (Target target : tracker.targets()) {
                names.add(target.name());
            }
        }
        return names;
    }
}
