package com.lanreno.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Runs the main looper up to the next display frame. The Choreographer is paused so that its
 * frames come one at a time, as time passes here: unpaused, Robolectric runs a frame callback that
 * posts itself again (a display link, as VideoHelpTimeCollector's) without end.
 */
fun nextFrame() {
    ShadowChoreographer.setPaused(true)
    shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
}

/** Runs the main looper until value gives non-null (the app's work runs on its own threads). */
fun <T> waitFor(timeoutMs: Long = 30_000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        nextFrame()
        value()?.let { return it }
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        Thread.sleep(10)
    }
}

/** The company server's stand-in (stubs/host), started once for the whole run. */
val server: com.lanreno.server.CompanyServer by lazy { com.lanreno.server.CompanyServer.start(java.io.File("stubs/host/server-data")) }

/**
 * Points the app (its server_url setting) at the server's stand-in. An activity left by an earlier
 * test belongs to another app instance, whose preferences the setting would go to: it is dropped.
 * A post that an earlier test left undelivered would hold back its signal's later posts: released.
 * Activities that earlier tests left open are closed.
 */
fun useServer() = server.also {
    AppDriver.closeAll()
    if (MyApp.currentActivity?.get()?.application !== MyApp.self) MyApp.currentActivity = null
    synchronized(com.lanreno.app.signal.LiveSignal.events) { com.lanreno.app.signal.LiveSignal.events.values.forEach { it.postComplete = true } }
    "server_url".saveStringVar(it.baseUrl())
    "zodiak_url".saveStringVar(it.baseUrl()) // the zodiac feed's host too (its path is absolute)
}

/** The flag an earlier enter leaves: the app opens on the camera screen, not on the onboarding. */
fun skipOnboarding() = MyApp.self!!.getSharedPreferences("label", android.content.Context.MODE_PRIVATE).edit()
    .putString("firstEnter", "complete").commit()
