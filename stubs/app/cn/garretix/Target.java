// Stand-in for the native AR engine's Target (only the members the app calls).
package cn.garretix;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Something a tracker can find. Every target gets its own runtime id, counting up from 1 in the
 * order targets are created. Its name is "" until it is set up.
 */
public abstract class Target {
    private static final AtomicInteger NEXT_RUNTIME_ID = new AtomicInteger(1);

    private final int runtimeID = NEXT_RUNTIME_ID.getAndIncrement();
    String name = "";

    public String name() {
        return name;
    }

    public int runtimeID() {
        return runtimeID;
    }
}
