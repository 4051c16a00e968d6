/*
 * Checks the camera screen reached on a later enter with order 42 stored: its marker is tracked
 * while shown and lost when hidden, the footer buttons start the gallery and catalog modules, and
 * a deactivation signal unloads the order's markers. Each test starts through
 * startCameraWithStoredOrder and then polls with waitFor, calling driver.glFrame() inside the
 * block so the camera's renderer keeps running while the test waits.
 */
package com.lanreno.app

import cn.garretix.StandInCamera
import com.lanreno.app.cameraeasyar2.CameraActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own driver and
     * activity stack.
     */
    private val driver = AppDriver()

    /**
     * StandInCamera is reached statically and outlives the test instance, so it is reset after
     * every test.
     */
    @After
    fun clearCamera() = StandInCamera.clear()

    /** A later enter, with album 42 stored as an order: the camera screen comes up and loads its markers. */
    private fun startCameraWithStoredOrder(): CameraActivity {
        useServer()
        val app = MyApp.self!!
        skipOnboarding()
        // The album folder is copied under the order's id alone, filesDir/orders/id0000000042;
        // this must happen before start, because the camera reads its orders when it opens.
        File("stubs/host/server-data/albums/28/demo-school/id0000000042_c38").copyRecursively(File(app.filesDir, "orders/id0000000042"))
        // The cast holds only if the activities started from the launcher end on the camera, which
        // the skipped onboarding is for.
        return driver.start() as CameraActivity
    }

    @Test
    fun aStoredOrdersMarkerIsFoundWhenInViewAndLostWhenNot() {
        val camera = startCameraWithStoredOrder()
        // Loaded target names lack the dot, so "marker1.jpg" is matched as "marker1jpg".
        waitFor { driver.glFrame(); StandInCamera.loadedTargetNames().firstOrNull { it.endsWith("marker1jpg") } }
        val events = ArrayList<String>()
        // The observer is added after loading and before showing, so only events from the show and
        // hide below are collected; events without a Map payload are ignored.
        SIGNAL_ON_REPORT_EVENT.observeForever { (it as? Map<*, *>)?.get(KEY_NAME)?.let { name -> events.add(name.toString()) } }

        StandInCamera.showTarget("marker1.jpg")
        waitFor { driver.glFrame(); events.takeIf { "MARKER_FOUND" in it } }
        assertEquals(1, camera.arController.frameTargetsTotal)

        StandInCamera.hideTarget("marker1.jpg")
        waitFor { driver.glFrame(); events.takeIf { "MARKER_LOST" in it } }
        assertEquals(0, camera.arController.frameTargetsTotal)
    }

    @Test
    fun footerTapsOpenTheGalleryAndTheCatalog() {
        val camera = startCameraWithStoredOrder()
        camera.findViewById<android.view.View>(R.id.gallery_bt).performClick()
        // nextStartedActivity takes the intent off the queue, so the second click's intent is the
        // next one read.
        assertEquals(MODULE_GALLERY_CLASS, waitFor { shadowOf(camera).nextStartedActivity }.component!!.className)
        camera.findViewById<android.view.View>(R.id.contacts_bt).performClick()
        assertEquals(MODULE_KATALOG_CLASS, waitFor { shadowOf(camera).nextStartedActivity }.component!!.className)
    }

    @Test
    fun anOrderDeletedInTheGalleryHasItsMarkersUnloaded() {
        val camera = startCameraWithStoredOrder()
        waitFor { driver.glFrame(); StandInCamera.loadedTargetNames().firstOrNull { it.endsWith("marker1jpg") } }
        SIGNAL_ON_WILL_DEACTIVATE_MARKER.postValue("id0000000042")
        // Done once no tracker still holds a target whose name ends with "marker1jpg".
        waitFor { camera.arController.trackers.flatMap { it.targets() }.takeIf { targets -> targets.none { it.name().endsWith("marker1jpg") } } }
        assertEquals(0, camera.arController.videoRenderers.size)
    }
}
