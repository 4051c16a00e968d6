/*
 * Exercises the screen that previews a recorded video. Saving inserts the video into the
 * MediaStore. Share buttons appear only for installed apps and send a FileProvider content URI.
 * Leaving unsaved first shows a warning, whose answers either delete the recording or save it
 * before the screen finishes. Each test gets its own lazily made video file and activity.
 */
package com.lanreno.app.cameraeasyar2

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import com.lanreno.app.MyApp
import com.lanreno.app.REQUEST_CODE_VIDEO_RECORD_COMPLETE_SHARE
import com.lanreno.app.R
import com.lanreno.app.ShareSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PreviewVideoActivityTest {
    /** A recording as the camera screen leaves it, opened in the preview as the camera screen opens it. */
    private val video by lazy { File(MyApp.self!!.filesDir, "video/video_1.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) } }
    private val preview by lazy { Robolectric.buildActivity(PreviewVideoActivity::class.java, Intent().putExtra("file", video.path)).setup().get() }
    /**
     * A getter, so each read returns the resolver's insert statements at that moment.
     */
    private val inserts get() = shadowOf(preview.contentResolver).insertStatements

    private fun tap(id: Int) {
        preview.findViewById<View>(id).performClick()
        // Runs the work the click posts to the main looper before the test checks its result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun saveInsertsTheVideoIntoTheMediaStoreAndCloseThenLeavesWithoutAsking() {
        tap(R.id.saveFileBt)
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts.single().uri)
        assertEquals(video.name, inserts.single().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))

        tap(R.id.closeBt)
        assertTrue(preview.isFinishing)
    }

    @Test
    fun shareButtonsShowForInstalledAppsOnlyAndSendTheFilesContentUri() {
        // FileProvider keeps the files dirs of the run's first app (its statics outlive a test): dropped
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        shadowOf(MyApp.self!!.packageManager).installPackage(PackageInfo().apply { packageName = ShareSheet.TELEGRAM.packageName })
        // No Instagram package is installed, so its button is hidden.
        assertEquals(View.GONE, preview.findViewById<View>(R.id.instagramBt).visibility)

        tap(R.id.telegramBt)
        // The share is started for a result with this request code, and a chooser wraps the send
        // intent.
        val started = shadowOf(preview).nextStartedActivityForResult
        assertEquals(REQUEST_CODE_VIDEO_RECORD_COMPLETE_SHARE, started.requestCode)
        val send = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(ShareSheet.TELEGRAM.packageName, send.`package`)
        // The file's path relative to the files dir appears under the provider's files path.
        assertEquals(Uri.parse("content://com.lanreno.app.provider/files/video/video_1.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun leavingUnsavedAsksFirstAndItsExitAnswerDropsTheRecording() {
        preview.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // The back press does not finish the screen, because the warning comes first.
        assertFalse(preview.isFinishing)

        tap(R.id.warningExitBt)
        assertTrue(preview.isFinishing)
        assertFalse(video.exists())
        // The exit answer saves nothing.
        assertTrue(inserts.isEmpty())
    }

    @Test
    fun theWarningsSaveAnswerSavesBeforeLeaving() {
        tap(R.id.closeBt)
        // Closing an unsaved video brings up the warning; its save answer inserts the video and
        // then finishes.
        tap(R.id.warningSaveBt)
        assertEquals(video.name, inserts.single().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertTrue(preview.isFinishing)
    }
}
