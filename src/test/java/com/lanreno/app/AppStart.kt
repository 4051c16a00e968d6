package com.lanreno.app

import android.app.Activity
import android.app.ActivityManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.garretix.StandInCamera
import cn.garretix.sdk.GLView
import com.lanreno.app.cameraeasyar2.CameraActivity
import com.lanreno.app.cameraeasyar2.videoplayer.ARVideo2
import com.lanreno.app.cameraeasyar2.videoplayer.MediaPlayerImpl
import com.lanreno.app.cameraeasyar2.videoplayer.VideoPlayer
import com.lanreno.app.cameraeasyar2.ddd.GLMeshTransform
import com.lanreno.app.cameraeasyar2.ddd.GLObjRenderer
import com.lanreno.app.cameraeasyar2.viewportToUIXK
import com.lanreno.app.cameraeasyar2.viewportToUIYK
import com.lanreno.app.cameraeasyar2.visitka.VisitkaRenderer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.getField
import java.io.File
import java.util.Locale

/**
 * The app's start in its host, Robolectric (README: "Start the app"): launches the app from its
 * launcher intent, follows the activities it starts, then does the steps given in the system
 * property "steps" (comma separated), printing each screen reached and writing its screenshot to
 * target/screens/. Steps: tap:ID (a view by its id name, in the dialog shown if any, else the
 * screen), longtap:ID, answer (the settings' question
 * answered), allow / deny (the system's dialog for the permissions last asked: Allow or Deny),
 * touch:X:Y (a finger on the camera's view at that pixel), drag:X1:Y1:X2:Y2 (a
 * finger put down on the camera's view at X1:Y1, moved to X2:Y2 and lifted), back, qr:TEXT (a QR
 * code in front of the camera, empty for none), show:TARGET / hide:TARGET (a marker's image comes
 * into / leaves the camera's view; show:TARGET@D holds it D units away, 2 unless given), wait:MS (the app runs on, drawing its frames). With
 * -Dinstant=1 the app runs as an instant app (its own switch EMULATE_INSTANT_APP); with -Dlink=URL
 * it starts from that link opened outside the app (a VIEW intent resolved through the manifest).
 * Not a test: surefire runs it only when asked with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val driver = AppDriver()
    private var screen = 0
    private val inView = HashSet<String>()
    private var toasts = 0

    @Test
    fun start() {
        useServer()
        // Robolectric reports no free RAM; the app checks it before it parses a 3D model
        shadowOf(MyApp.self!!.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().also { it.availMem = 2L shl 30 })
        if (System.getProperty("instant") != null) EMULATE_INSTANT_APP = 2
        liveVideoHelp()
        print(driver.start(System.getProperty("link")?.let { driver.linkIntent(it) } ?: driver.launcherIntent()))
        System.getProperty("steps").orEmpty().split(",").filter { it.isNotBlank() }.forEach { step ->
            val (verb, arg) = step.trim().split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            println("> $step")
            when (verb) {
                "tap" -> findOnScreen(arg).performClick()
                "longtap" -> findOnScreen(arg).performLongClick()
                // the settings' question changes each run: the user reads it and types a*d - b of its
                // digits 1, 5 and 6 (DisplaySettings.checkAnswer)
                "answer" -> (findOnScreen("questionLabel") as TextView).text.map { it - '0' }
                    .let { q -> (findOnScreen("answerEditText") as TextView).text = "${q[0] * q[5] - q[4]}" }
                "touch" -> arg.split(":").map { it.toFloat() }.let { (x, y) -> finger(listOf(x to y, x to y), stepMs = 0) }
                "drag" -> arg.split(":").map { it.toFloat() }.let { (x1, y1, x2, y2) ->
                    finger(listOf(x1 to y1) + (1..10).map { x1 + (x2 - x1) * it / 10 to y1 + (y2 - y1) * it / 10 } + listOf(x2 to y2), stepMs = 16)
                }
                "back" -> driver.back()
                "allow", "deny" -> driver.answerPermissions(grant = verb == "allow")
                "qr" -> StandInCamera.setQRText(arg)
                "show" -> arg.substringBefore("@").let { name ->
                    val away = arg.substringAfter("@", "2").toFloat()
                    StandInCamera.showTarget(name, floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, -away, 1f))
                    inView.add(name)
                }
                "hide" -> StandInCamera.hideTarget(arg).also { inView.remove(arg) }
                "wait" -> repeat((arg.toLong() / ShadowChoreographer.getFrameDelay().toMillis()).toInt()) {
                    idleMain()
                    driver.glFrame()
                    Thread.sleep(ShadowChoreographer.getFrameDelay().toMillis())
                }
                else -> throw IllegalArgumentException("unknown step $step")
            }
            print(driver.settle() ?: return println("(the app has closed)"))
        }
    }

    /**
     * A finger on the GL view, as on the camera's picture: put down at the first point, moved through
     * the ones between, lifted at the last, stepMs apart; a frame drawn after each.
     */
    private fun finger(points: List<Pair<Float, Float>>, stepMs: Long) {
        val view = findGLView(driver.current!!.window.decorView) ?: throw IllegalArgumentException("no camera view on this screen")
        val time = android.os.SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) {
                0 -> android.view.MotionEvent.ACTION_DOWN
                points.lastIndex -> android.view.MotionEvent.ACTION_UP
                else -> android.view.MotionEvent.ACTION_MOVE
            }
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + i * stepMs, action, x, y, 0))
            driver.glFrame()
        }
    }

    /** A 3D model's rotation, which a finger dragged across the camera's view turns: its angle and axis. */
    private fun rotation(model: GLObjRenderer) = getField<GLMeshTransform>(model, "transform").rotation
        .let { (x, y, z, angle) -> String.format(Locale.ROOT, "%.2f rad about (%.0f, %.0f, %.0f)", angle, x, y, z) }

    private fun findGLView(view: View): View? = view as? android.opengl.GLSurfaceView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findGLView(g.getChildAt(it)) } }

    private fun findOnScreen(name: String): View =
        listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, driver.current!!.window.decorView)
            .firstNotNullOfOrNull { findById(it, name) } ?: throw IllegalArgumentException("no view with id $name on this screen")

    private fun findById(view: View, name: String): View? {
        // Only resource ids have names (generated ids are below 0x01000000)
        if (view.id != View.NO_ID && view.id ushr 24 != 0 && runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() == name) return view
        return (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findById(g.getChildAt(it), name) } }
    }

    /** An intent to another app: its action, data or type, and extras (a chooser's intent in full). */
    private fun describe(i: android.content.Intent): String {
        val extras = i.extras?.let { e ->
            e.keySet().sorted().joinToString(", ", " {", "}") { key ->
                "${key.substringAfterLast('.')}=" + e.get(key).let { if (it is android.content.Intent) "[${describe(it)}]" else it }
            }
        }.orEmpty()
        return "${i.action} ${i.dataString ?: i.type}$extras"
    }

    private fun texts(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is com.lanreno.app.cameraeasyar2.zodiak.CircleTextView && view.text.isNotBlank()) out.add(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { texts(view.getChildAt(it), out) }
    }

    /** The camera's marker videos whose player is playing, each with the marker it plays on. */
    private fun playingVideos(activity: Activity) {
        val renderers = runCatching { (activity as? CameraActivity)?.arController?.videoRenderers }.getOrNull() ?: return
        renderers.filter { r -> (r.video as? ARVideo2)?.let { VideoPlayer.get(it.id)?.player as? MediaPlayerImpl }?.player?.isPlaying == true }
            .forEach { r -> println("   [AR] ${r.mediaTableItem.relativePath} playing on ${r.data.mediaTable!![r.data.arMap!![r.arMapIndex].marker_i].relativePath}") }
    }

    private fun print(activity: Activity) {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val root = dialog?.window?.decorView ?: activity.window.decorView
        println("== screen: ${activity.javaClass.name}" + (dialog?.let { " + dialog" } ?: ""))
        driver.toOtherApps.onEach { i ->
            if (i.action == android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS) {
                println("   (permission asked: ${i.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.joinToString()})")
            } else println("   (to another app: ${describe(i)})")
        }.clear()
        if (ShadowToast.shownToastCount() > toasts) println("   (toast: ${ShadowToast.getTextOfLatestToast()})")
        toasts = ShadowToast.shownToastCount()
        mutableListOf<String>().also { texts(activity.window.decorView, it) }.forEach { println("   $it") }
        playingVideos(activity)
        dialog?.let { mutableListOf<String>().also { texts(root, it) }.forEach { println("   [dialog] $it") } }
        // What the camera shows on the markers in its view (GL draws nothing here): each marker's
        // renderers, a 3D model's state, and the texts of a marker's own layout where it has one.
        (activity as? CameraActivity)?.glView?.garreTixController?.videoRenderers
            ?.filter { r -> inView.any { r.markerName?.endsWith(it.replace(".", "")) == true } }?.forEach { r ->
                println("   [on marker ${File(r.markerName).name}] ${r.javaClass.simpleName}" +
                    ((r as? GLObjRenderer)?.let { " ${File(it.path).name}: ${it.state}, rotation ${rotation(it)}" } ?: ""))
                // The buttons of a card, a flyer or a zodiac marker, each with the pixel a finger taps (touch:X:Y)
                ((r as? VisitkaRenderer)?.buttonRenderers?.map { it.name to it.colider.collider2D }
                    ?: (r as? com.lanreno.app.cameraeasyar2.zodiak.ZodiakRenderer)?.buttons?.map { it.name to it.collider.collider2D })
                    ?.filter { (_, c) -> c.any { it != 0f } }?.forEach { (name, c) ->
                        val x = (c[0] + c[4]) / 2 / 1f.viewportToUIXK() * GLView.Width / 2 + GLView.Width / 2
                        val y = -(c[1] + c[5]) / 2 / 1f.viewportToUIYK() * GLView.Height / 2 + GLView.Height / 2
                        println("      button $name at touch:${x.toInt()}:${y.toInt()}")
                    }
                (r as? com.lanreno.app.cameraeasyar2.zodiak.ZodiakRenderer)?.cachedView?.let { v ->
                    mutableListOf<String>().also { texts(v, it) }.forEach { println("      $it") }
                }
            }
        val view = activity.window.decorView
        if (view.width > 0 && view.height > 0) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            if (dialog != null && root.width > 0) {
                Canvas(bitmap).apply { translate((view.width - root.width) / 2f, (view.height - root.height) / 2f); root.draw(this) }
            }
            val file = File("target/screens/screen-${screen++}.png").apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   (screenshot: $file)")
        }
    }
}
