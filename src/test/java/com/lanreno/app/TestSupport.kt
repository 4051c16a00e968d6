package com.lanreno.app

import android.os.Looper
import com.lanreno.app.cameraeasyar2.videohelp.VideoHelpTimeCollector
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Runs the main looper's due work; where a test has paused the Choreographer, up to its next frame too. */
fun idleMain() = shadowOf(Looper.getMainLooper()).run {
    if (ShadowChoreographer.isPaused()) idleFor(ShadowChoreographer.getFrameDelay()) else idle()
}

/**
 * Lets the video help live as in a new install (useServer counts it as seen). Its time collector's
 * display link posts its frame callback again each frame, which Robolectric, running frames at
 * once, would follow without end: the Choreographer is paused, so its frames come one per idleMain.
 */
fun liveVideoHelp() {
    VideoHelpTimeCollector.apply { videoHelpTimeCollectorIsDiedFlag = false; reset(); isDied = false; _isDieForever = false }
    ShadowChoreographer.setPaused(true)
}

/** Runs the main looper until value gives non-null (the app's work runs on its own threads). */
fun <T> waitFor(timeoutMs: Long = 30_000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idleMain()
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
 * Activities that earlier tests left open are closed. The video help counts as seen (see
 * liveVideoHelp).
 */
fun useServer() = server.also {
    AppDriver.closeAll()
    if (MyApp.currentActivity?.get()?.application !== MyApp.self) MyApp.currentActivity = null
    synchronized(com.lanreno.app.signal.LiveSignal.events) { com.lanreno.app.signal.LiveSignal.events.values.forEach { it.postComplete = true } }
    "server_url".saveStringVar(it.baseUrl())
    "zodiak_url".saveStringVar(it.baseUrl()) // the zodiac feed's host too (its path is absolute)
    VideoHelpTimeCollector.videoHelpTimeCollectorIsDiedFlag = true
}

/** The flag an earlier enter leaves: the app opens on the camera screen, not on the onboarding. */
fun skipOnboarding() = MyApp.self!!.getSharedPreferences("label", android.content.Context.MODE_PRIVATE).edit()
    .putString("firstEnter", "complete").commit()
