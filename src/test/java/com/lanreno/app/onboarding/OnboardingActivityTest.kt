/*
 * Tests the first enter, where no completed first enter is stored. The app opens onboarding on
 * page 0, and the button reads Next. One click moves to page 1, and the label becomes Start. A
 * second click opens the camera screen class. Both the next-page and start-page events must be
 * reported.
 */
package com.lanreno.app.onboarding

import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.lanreno.app.AppDriver
import com.lanreno.app.KEY_NAME
import com.lanreno.app.MODULE_ARCAMERA_CLASS
import com.lanreno.app.SIGNAL_ON_REPORT_EVENT
import com.lanreno.app.STAT_ONBOARDING_NEXT_PAGE
import com.lanreno.app.STAT_ONBOARDING_START_PAGE
import com.lanreno.app.observeForever
import com.lanreno.app.useServer
import com.lanreno.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {
    @Test
    fun firstEnterShowsThePagesAndStartOpensTheCamera() {
        useServer()
        val events = mutableListOf<Any?>()
        // Observing starts before the app does, so events reported during onboarding are all
        // caught.
        SIGNAL_ON_REPORT_EVENT.observeForever { events.add((it as? Map<*, *>)?.get(KEY_NAME)) }
        val driver = AppDriver().apply { start() }
        // The settled activity is polled until it is the onboarding screen.
        val onboarding = waitFor { driver.settle() as? OnboardingActivity }
        val pager = onboarding.findViewById<ViewPager2>(R.id.viewPager)
        val button = onboarding.findViewById<TextView>(R.id.onboardingNextButtonText)
        assertEquals(0, pager.currentItem)
        assertEquals("Next", button.text.toString())

        onboarding.findViewById<View>(R.id.onboardingNextButton).performClick()
        // The page change and the new label may both come after the click returns, so each is
        // polled separately.
        waitFor { pager.currentItem.takeIf { it == 1 } }
        waitFor { button.text.toString().takeIf { it == "Start" } }

        onboarding.findViewById<View>(R.id.onboardingNextButton).performClick()
        assertEquals(MODULE_ARCAMERA_CLASS, shadowOf(onboarding).nextStartedActivity.component!!.className)
        // The events may arrive after the clicks; containsAll checks both without caring about
        // their order.
        waitFor { events.takeIf { it.containsAll(listOf(STAT_ONBOARDING_NEXT_PAGE, STAT_ONBOARDING_START_PAGE)) } }
    }
}
