/*
 * Taps the buttons that a tracked card or flyer draws on the camera's view and checks the intent
 * each tap starts. trackedLayout stores the album as an order, starts the camera, waits for its
 * VisitkaRenderer, then shows the printed marker until that renderer has built its buttons. tap
 * turns a button's 2D collider into a pixel of the GL view, sends a down and an up there, and
 * returns the activity intent that follows.
 */
package com.lanreno.app

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.view.MotionEvent
import cn.garretix.StandInCamera
import cn.garretix.sdk.GLView
import com.lanreno.app.cameraeasyar2.CameraActivity
import com.lanreno.app.cameraeasyar2.viewportToUIXK
import com.lanreno.app.cameraeasyar2.viewportToUIYK
import com.lanreno.app.cameraeasyar2.visitka.VisitkaRenderer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CardAndFlyerTest {
    private val driver = AppDriver()
    private lateinit var camera: CameraActivity

    /** The printed card held 5 units in front of the camera, so that all its buttons are on the screen. */
    private val AWAY = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, -5f, 1f)

    @After
    fun clearCamera() = StandInCamera.clear()

    /** A later enter with the album stored as an order; its marker comes into view and its layout is built. */
    private fun trackedLayout(album: String, marker: String): VisitkaRenderer {
        useServer()
        val app = MyApp.self!!
        // Marks the first enter complete before start, so the launch settles on the camera and the
        // cast below holds.
        app.getSharedPreferences("label", Context.MODE_PRIVATE).edit().putString("firstEnter", "complete").commit()
        // The order folder takes the part before the underscore: "id0000000080_195" is stored as
        // orders/id0000000080.
        File("stubs/host/server-data/albums/28/demo-school/$album").copyRecursively(File(app.filesDir, "orders/" + album.substringBefore("_")))
        camera = driver.start() as CameraActivity
        // The renderer exists once the order's markers are loaded, before any marker is shown.
        val renderer = waitFor { driver.glFrame(); camera.arController.videoRenderers.firstOrNull { it is VisitkaRenderer } as VisitkaRenderer? }
        StandInCamera.showTarget(marker, AWAY)
        // buttonRenderers stays empty until the layout is built after the marker is in view; this
        // wait is given 30 s.
        waitFor(30_000) { driver.glFrame(); renderer.buttonRenderers.takeIf { it.isNotEmpty() } }
        driver.glFrame()
        // One more frame, then the main looper is idled, so work the last frame posted to the main
        // thread has run before any tap.
        shadowOf(Looper.getMainLooper()).idle()
        return renderer
    }

    /** A finger taps the GL view where the button is drawn on the screen; returns what the app started. */
    private fun tap(renderer: VisitkaRenderer, name: String): Intent {
        val button = renderer.buttonRenderers.first { it.name == name }
        // Fails early if the button takes no area in the atlas or the layout.
        assertFalse(button.rectAtlas.isEmpty || button.rectLayout.isEmpty)
        val c = button.colider.collider2D
        // The collider's two corners (indices 0 and 4 for x, 1 and 5 for y) give its centre, which
        // is divided by the viewport scale and mapped from -1..1 onto the view; for example, with
        // a scale of 1 and a width of 1080, a centre of 0.5 gives 0.5 * 540 + 540 = 810.
        val x = (c[0] + c[4]) / 2 / 1f.viewportToUIXK() * GLView.Width / 2 + GLView.Width / 2
        // y is negated because screen rows grow downward: with a scale of 1, a centre of 0.5 lands
        // at a quarter of the height.
        val y = -(c[1] + c[5]) / 2 / 1f.viewportToUIYK() * GLView.Height / 2 + GLView.Height / 2
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at the same point and the same time make a single tap.
            camera.glView!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        return waitFor { shadowOf(camera).nextStartedActivity }
    }

    @Test
    fun aTrackedCardsAddContactTapSendsTheContactWithTheCardsData() {
        val intent = tap(trackedLayout("id0000000080_195", "card.jpg"), "addContactButton")
        assertEquals(ContactsContract.Intents.Insert.ACTION, intent.action)
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, intent.type)
        assertEquals("Anna Lee", intent.getStringExtra(ContactsContract.Intents.Insert.NAME))
        assertEquals("+1 555 0100", intent.getStringExtra(ContactsContract.Intents.Insert.PHONE))
        assertEquals("anna@example.com", intent.getStringExtra(ContactsContract.Intents.Insert.EMAIL))
        val postal = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
        // Of the extra data rows, exactly one must carry the postal address MIME type.
        val address = intent.getParcelableArrayListExtra<ContentValues>(ContactsContract.Intents.Insert.DATA)!!
            .single { it.getAsString(ContactsContract.Data.MIMETYPE) == postal }
        assertEquals("1 Test Street", address.getAsString(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS))
    }

    @Test
    fun aSocialButtonTapOpensItsLink() {
        val intent = tap(trackedLayout("id0000000080_195", "card.jpg"), "vk")
        // The social button's link arrives as the started intent's data.
        assertEquals("https://vk.com/annalee", intent.dataString)
    }

    @Test
    fun aFlyersCustomButtonTapOpensItsLink() {
        val intent = tap(trackedLayout("id0000000081_924", "flyer.jpg"), "Menu")
        assertEquals("http://cafe.example/menu", intent.dataString)
    }
}
