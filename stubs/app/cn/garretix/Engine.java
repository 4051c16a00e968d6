// Stand-in for the native AR engine's Engine (only the members the app calls).
package cn.garretix;

/**
 * The engine's process-wide pause: while paused, frames show nothing in view.
 */
public final class Engine {
    private static boolean paused;

    private Engine() {
    }

    public static synchronized void onPause() {
        paused = true;
    }

    public static synchronized void onResume() {
        paused = false;
    }

    static synchronized boolean isPaused() {
        return paused;
    }
}
