/*
 * Checks that a first launch of the entry screen, after useServer, opens the onboarding module and
 * stores "complete" under firstEnter, and that a second launch then opens the camera module.
 */
package com.lanreno.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EntryPointActivityTest {
    @Test
    fun firstEnterOpensOnboardingThenLaterEntersOpenTheCamera() {
        useServer()
        val driver = AppDriver()
        val entry = driver.launcherIntent().let { org.robolectric.Robolectric.buildActivity(EntryPointActivity::class.java, it).setup().get() }
        // Idles the main looper until the entry screen has started an activity.
        val first = shadowOf(entry).let { s -> waitFor { s.nextStartedActivity } }
        assertEquals(MODULE_ONBOARDING_CLASS, first.component!!.className)
        assertEquals("complete", entry.getSharedPreferences("label", Context.MODE_PRIVATE).getString("firstEnter", null))

        // Built without the launcher intent, so only the stored flag leads to the camera.
        val again = org.robolectric.Robolectric.buildActivity(EntryPointActivity::class.java).setup().get()
        assertEquals(MODULE_ARCAMERA_CLASS, shadowOf(again).let { s -> waitFor { s.nextStartedActivity } }.component!!.className)
    }
}
