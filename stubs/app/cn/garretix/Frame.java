// Stand-in for the native AR engine's Frame (only the members the app calls).
package cn.garretix;

import java.util.ArrayList;

/** What the streamer saw at one peek: the tracked targets and the QR text ("" for none). */
public class Frame {
    private final int index;
    private final ArrayList<TargetInstance> targetInstances;
    private final String text;
    private boolean disposed;

    Frame(int index, ArrayList<TargetInstance> targetInstances, String text) {
        this.index = index;
        this.targetInstances = targetInstances;
        this.text = text;
    }

    /** Counts up by one with every peek of the streamer that made the frame. */
    public int index() {
        return index;
    }

    public ArrayList<TargetInstance> targetInstances() {
        return targetInstances;
    }

    public String text() {
        return text;
    }

    public void dispose() {
        disposed = true;
    }
}
