package com.lanreno.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Drives the app as Android does under Robolectric: starts the launcher activity and each activity
 * that the current one starts, running the main looper while the app's threads work.
 */
class AppDriver {
    companion object {
        private val opened = ArrayList<ActivityController<out Activity>>()

        /** Destroys the activities that earlier tests left open, as Android would on leaving. */
        fun closeAll() {
            opened.forEach { runCatching { it.pause().stop().destroy() } }
            opened.clear()
        }
    }

    val stack = ArrayList<ActivityController<out Activity>>()
    /** What the app asked other apps to open (a link, a mail, the store): no activity of its own. */
    val toOtherApps = ArrayList<Intent>()
    val current: Activity? get() = stack.lastOrNull()?.get()
    /** The system's permission dialog that the app opened last and no one has answered: the activity that asked, and its request. */
    var permissionAsked: Pair<Activity, Intent>? = null

    init {
        // Robolectric's MediaPlayer knows no media of its own: every file the app opens plays as a
        // 10 s video.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
    }

    /** The intent the system starts for a tap on the app's icon. */
    fun launcherIntent(): Intent {
        val app = MyApp.self!!
        return app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    }

    /** The intent the system starts for a link opened outside the app (a camera, a browser): VIEW, resolved through the manifest. */
    fun linkIntent(url: String): Intent {
        val app = MyApp.self!!
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        val target = app.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
            ?: throw IllegalArgumentException("no activity of the app opens $url")
        return intent.setClassName(target.packageName, target.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun start(intent: Intent = launcherIntent()): Activity {
        open(intent)
        return settle()!!
    }

    /**
     * Runs the main looper until no new activity has been started for quietMs. An activity that
     * finishes itself goes, and the one below comes back; null once none is left.
     */
    fun settle(quietMs: Long = 300, timeoutMs: Long = 10_000): Activity? {
        val end = System.currentTimeMillis() + timeoutMs
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            // A step that began within quietMs gets one more after it, however long it took.
            val stepStart = System.currentTimeMillis()
            idleMain()
            glFrame()
            stack.filter { it.get().isFinishing }.forEach { stack.remove(it); it.pause().stop().destroy() }
            val next = current?.let { shadowOf(it).nextStartedActivity }
            if (next != null && next.component == null) {
                if (next.action == PackageManager.ACTION_REQUEST_PERMISSIONS) permissionAsked = current!! to next
                toOtherApps.add(next)
            } else if (next != null) {
                open(next)
                quietSince = System.currentTimeMillis()
            } else if (stepStart - quietSince > quietMs) {
                break
            }
            Thread.sleep(10)
        }
        return current
    }

    private val glCreated = HashSet<GLSurfaceView>()

    /**
     * The GL thread's part: Robolectric has no GL surface, so the driver calls each GL view's
     * renderer as the GL thread would (created and sized once, then a frame each time); GL calls
     * draw nothing.
     */
    fun glFrame() {
        glViews(current?.window?.decorView ?: return).forEach { view ->
            val renderer = GLSurfaceView::class.java.getDeclaredField("mRenderer")
                .apply { isAccessible = true }.get(view) as? GLSurfaceView.Renderer ?: return@forEach
            if (glCreated.add(view)) {
                renderer.onSurfaceCreated(null, null)
                renderer.onSurfaceChanged(null, maxOf(view.width, 1), maxOf(view.height, 1))
            }
            renderer.onDrawFrame(null)
        }
    }

    private fun glViews(view: View): List<GLSurfaceView> = when (view) {
        is GLSurfaceView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { glViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun open(intent: Intent) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack.add(Robolectric.buildActivity(cls, intent).setup().also { opened.add(it) })
    }

    /**
     * The system's permission dialog answered, as its Allow (grant) or Deny: the permissions asked
     * are granted or refused, and the activity that asked hears the result.
     */
    fun answerPermissions(grant: Boolean): Activity? {
        val (activity, request) = permissionAsked ?: throw IllegalStateException("no permission asked")
        permissionAsked = null
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(MyApp.self!!).apply { if (grant) grantPermissions(*names) else denyPermissions(*names) }
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // the dialog's answer comes back as its activity's result, which the activity hands to onRequestPermissionsResult
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        return settle()
    }

    /**
     * Back, as the system button: a dialog shown is cancelled and the screen stays; else the
     * activity finishes and the one below it comes back.
     */
    fun back(): Activity? {
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.onBackPressed() ?: current?.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        return settle()
    }
}
