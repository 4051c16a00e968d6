/*
 * Follows a 3D model from a stored order from its marker through unpacking and parsing, texture
 * upload and rotation by touch; checks that a transform with no strong reference is collected; and
 * checks that a model larger than the free RAM waits for the user's consent.
 * startCameraWith3DOrder sets the reported free memory and lays out order 70 before the camera
 * starts. showModelUntil waits for the 3D marker to load, shows it, and then runs frames until a
 * GLObjRenderer reaches the requested state.
 */
package com.lanreno.app

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.widget.TextView
import cn.garretix.StandInCamera
import com.lanreno.app.cameraeasyar2.CameraActivity
import com.lanreno.app.cameraeasyar2.ddd.GLMeshTransform
import com.lanreno.app.cameraeasyar2.ddd.GLObjMaterialRenderer
import com.lanreno.app.cameraeasyar2.ddd.GLObjRenderer
import com.lanreno.app.cameraeasyar2.ddd.GLObjTextureReady
import com.lanreno.app.cameraeasyar2.ddd.Mesh3DState
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers.getField
import java.io.File
import java.lang.ref.WeakReference
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class Content3DTest {
    private val driver = AppDriver()

    @After
    fun clearCamera() = StandInCamera.clear()

    /**
     * A later enter with album 70 stored as an order (its data.zip unpacked, as the activation
     * leaves it: marker3d.jpg and the model's cube.zip), on a device with availMem of free RAM.
     */
    private fun startCameraWith3DOrder(availMem: Long): CameraActivity {
        useServer()
        val app = MyApp.self!!
        // The memory info is set before start, because the app checks it before it parses the
        // model.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().also { it.availMem = availMem })
        app.getSharedPreferences("label", Context.MODE_PRIVATE).edit().putString("firstEnter", "complete").commit()
        val album = File("stubs/host/server-data/albums/28/demo-school/id0000000070_3a7")
        val order = File(app.filesDir, "orders/id0000000070").apply { mkdirs() }
        File(album, "index.json").copyTo(File(order, "index.json"))
        // Each entry of data.zip is written by its name directly into the order folder, next to
        // index.json.
        ZipFile(File(album, "data.zip")).use { zip -> zip.entries().toList().forEach { File(order, it.name).writeBytes(zip.getInputStream(it).readBytes()) } }
        return driver.start() as CameraActivity
    }

    /** Holds the 3D marker in view, frame after frame, until its renderer reaches state. */
    private fun showModelUntil(camera: CameraActivity, state: Mesh3DState): GLObjRenderer {
        // The loaded name drops the dot: "marker3d.jpg" becomes "marker3djpg".
        waitFor { driver.glFrame(); StandInCamera.loadedTargetNames().firstOrNull { it.endsWith("marker3djpg") } }
        StandInCamera.showTarget("marker3d.jpg")
        // Every poll draws a frame, and the model advances its state across frames.
        return waitFor { driver.glFrame(); camera.arController.videoRenderers.filterIsInstance<GLObjRenderer>().firstOrNull { it.state == state } }
    }

    @Test
    fun a3DItemOnATrackedMarkerIsExtractedAndParsedIntoTheVertexBufferItUploads() {
        val camera = startCameraWith3DOrder(availMem = 1L shl 30)
        val renderer = showModelUntil(camera, Mesh3DState.READY)
        // Taken right after READY, the latest dialog is the loading alert checked further down.
        val loading = ShadowDialog.getLatestDialog()
        assertEquals("Loading the 3D model", loading.findViewById<TextView>(R.id.title).text.toString())

        assertEquals(File(camera.filesDir, "orders/id0000000070/cube.zip").canonicalPath, renderer.path)
        // The zip is unpacked beside itself into a directory named after its path plus ".dir".
        assertTrue(File(renderer.path + ".dir/cube.obj").isFile)
        assertEquals("774", File(renderer.path + ".txt").readText())
        // cube.obj: 6 quads, 2 triangles each; corners at -1 and 1 on every axis
        val material = getField<List<GLObjMaterialRenderer>>(renderer, "materials").single()
        // 6 faces times 2 triangles times 3 vertices gives the 36 vertices.
        assertEquals(36, getField<Int>(material, "vertexLength"))
        // bounds holds the minimum x, y, z followed by the maximum x, y, z.
        assertArrayEquals(floatArrayOf(-1f, -1f, -1f, 1f, 1f, 1f), getField(renderer, "bounds"), 0f)
        // then its material's texture (map_Kd cube.png, 4 x 4) is decoded and given a GL name: the
        // model is TEXTURE_READY, and the alert shown while it loaded closes
        waitFor { driver.glFrame(); renderer.takeIf { it.state == Mesh3DState.TEXTURE_READY } }
        val texture = getField<Map<String, GLObjTextureReady>>(material, "textures").values.single()
        assertEquals("cube.png", texture.url!!.name)
        assertArrayEquals(intArrayOf(4, 4), texture.size)
        // A zero texture id would mean no GL name had been given.
        assertNotEquals(0, texture.textureId)
        waitFor { driver.glFrame(); loading.takeUnless { it.isShowing } }

        // a finger dragged across the camera view turns the model
        val transform = getField<GLMeshTransform>(renderer, "transform")
        // A down at (300, 200), then a move 10 px lower and 10 ms later; rotation[3] is the angle,
        // since x, y, z come first.
        camera.glView!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 200f, 0))
        camera.glView!!.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300f, 210f, 0))
        assertNotEquals(0f, transform.rotation[3])
    }

    @Test
    fun aTransformNoOneKeepsIsFreedThoughItObservesTouches() {
        // Only a weak reference holds the new transform, so nothing in the test keeps it alive.
        val transform = WeakReference(GLMeshTransform())
        shadowOf(Looper.getMainLooper()).idle() // its touch observer is registered
        // gc is called on every poll until the reference is cleared; the test passes only if the
        // registered observer does not keep the transform reachable.
        waitFor { System.gc(); transform.takeIf { it.get() == null } }
    }

    @Test
    fun aModelTooBigForTheFreeRamIsLoadedOnlyWhenTheUserSaysSo() {
        // Cleared so that a load-anyway answer from an earlier test does not skip the alert here.
        GLObjRenderer.ignoreMemoryWarnings.clear()
        // cube.obj has 600 bytes and asks for 4.5 times that
        val camera = startCameraWith3DOrder(availMem = 1000)
        showModelUntil(camera, Mesh3DState.ERROR_OUT_OF_MEMORY)

        val alert = waitFor { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && shadowOf(it).title == "The 3D model is too big" } }
        // kB means 1000 bytes here: 600 * 4.5 = 2700 bytes is shown as 2.7 kB, 1000 free as 1.0
        // kB, and 2700 - 1000 = 1700 as 1.7 kB short.
        assertEquals("It needs 2.7 kB of free memory and 1.0 kB is free (1.7 kB short). Loading it anyway may close the app.", shadowOf(alert).message)
        // The positive button loads the model anyway, and the model then goes on to READY.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        showModelUntil(camera, Mesh3DState.READY)
    }
}
