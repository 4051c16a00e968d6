/*
 * Tests the gallery screen against orders copied from the server stubs into the directory that
 * getIDDirectoryURL gives for each id. The tests cover listing: one row per order, or the nothing
 * view when there are none. They cover delete, which asks first, and share through the content
 * provider. They cover save, which waits for the storage permission, and the sound switches, of
 * which at most one row's stays on. Rows are fetched by polling, because the list creates its
 * child views only after layout.
 */
package com.lanreno.app.gallery

import android.Manifest.permission
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import com.lanreno.app.AppDriver
import com.lanreno.app.MODULE_GALLERY_CLASS
import com.lanreno.app.MyApp
import com.lanreno.app.SIGNAL_ON_WILL_DEACTIVATE_MARKER
import com.lanreno.app.getIDDirectoryURL
import com.lanreno.app.observeForever
import com.lanreno.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class GalleryActivityTest {
    /**
     * The same driver starts every screen of a test, so the After method can close all of them.
     */
    private val driver = AppDriver()

    // the signal bus outlives a test: its screens go, with their observers
    @After
    fun closeScreens() = driver.stack.forEach { it.pause().stop().destroy() }

    /** An order as the activation stores it: the album's index.json and media in files/orders/idNNNNNNNNNN. */
    private fun storeOrder(album: String, id: Int) =
        File("stubs/host/server-data/albums/28/demo-school/$album").copyRecursively(File(MyApp.self!!.getIDDirectoryURL(id)))

    private fun openGallery() = driver.start(Intent().setClassName(MyApp.self!!, MODULE_GALLERY_CLASS)) as GalleryActivity

    private val GalleryActivity.list get() = findViewById<ListView>(R.id.galleryListView)

    /**
     * getChildAt gives null until the row's view exists, so waitFor polls until it does.
     */
    private fun GalleryActivity.row(i: Int) = waitFor { list.getChildAt(i) }

    @Test
    fun listsOneRowForEachStoredOrderAndTheNothingViewWhenNone() {
        // No order is stored yet, so the list is hidden and the nothing view shows instead.
        val empty = openGallery()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.nothingContainer).visibility)
        assertEquals(View.GONE, empty.list.visibility)

        storeOrder("id0000000042_c38", 42)
        storeOrder("id0000000044_090", 44)
        val gallery = openGallery()
        assertEquals(View.GONE, gallery.findViewById<View>(R.id.nothingContainer).visibility)
        assertEquals(2, gallery.list.adapter.count)
        // The tests do not rely on the order of the rows: titles are compared as a set, and
        // indexOf finds the row of album 42.
        val titles = (0..1).map { gallery.row(it).findViewById<TextView>(R.id.galleryItemTitle1).text.toString() }
        assertEquals(setOf("Video and photo markers", "Demo album"), titles.toSet())
        // one pager page for each marker of the order
        assertEquals(2, gallery.row(titles.indexOf("Video and photo markers")).findViewById<GalleryItemViewPager>(R.id.GalleryRowPager).adapter!!.count)
    }

    @Test
    fun deleteAsksThenRemovesTheOrderFilesAndItsRow() {
        storeOrder("id0000000042_c38", 42)
        val deactivated = ArrayList<Any?>()
        observeForever(SIGNAL_ON_WILL_DEACTIVATE_MARKER) { deactivated.add(it) }
        val gallery = openGallery()

        gallery.row(0).findViewById<View>(R.id.galleryItemDeleteButton).performClick()
        // The negative button cancels, so the order's files and its row stay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(File(gallery.getIDDirectoryURL(42), "index.json").exists())
        assertEquals(1, gallery.list.adapter.count)

        gallery.row(0).findViewById<View>(R.id.galleryItemDeleteButton).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The deactivation signal may come later than the click, so it is polled. It carries the
        // order's folder name, id0000000042.
        waitFor { deactivated.takeIf { it.isNotEmpty() } }
        assertEquals(listOf("id0000000042"), deactivated)
        // Confirming removes the whole order directory and the row, and the nothing view comes
        // back.
        assertFalse(File(gallery.getIDDirectoryURL(42)).exists())
        assertEquals(0, gallery.list.adapter.count)
        assertEquals(View.VISIBLE, gallery.findViewById<View>(R.id.nothingContainer).visibility)
    }

    @Test
    fun shareStartsASendIntentWithTheContentUriOfThePageVideo() {
        storeOrder("id0000000042_c38", 42)
        val gallery = openGallery()

        gallery.row(0).findViewById<View>(R.id.galleryItemShareButton).performClick()
        // Sharing starts a chooser, and the send intent is wrapped in the chooser's EXTRA_INTENT.
        val chooser = waitFor { shadowOf(gallery).nextStartedActivity }
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.lanreno.app.provider", uri.authority)
        // The stream is the first row's page video, served from the order's directory through the
        // app's provider.
        assertTrue(uri.path!!.endsWith("orders/id0000000042/video.mp4"))
    }

    // the media store decodes the photo it is given (as AppStart, with the native graphics)
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun saveAsksForTheStoragePermissionAndSavesThePhotoOnlyOnceGranted() {
        storeOrder("id0000000042_c38", 42)
        val gallery = openGallery()
        val save = gallery.row(0).findViewById<View>(R.id.galleryItemDownloadButton)
        // The saved name joins the order id and the marker file, so 42 and marker1.jpg give
        // 42_marker1.jpg.
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "42_marker1.jpg")

        save.performClick()
        // Settling lets the click's permission request be issued before the test reads it.
        driver.settle()
        assertEquals(listOf(permission.WRITE_EXTERNAL_STORAGE), shadowOf(gallery).lastRequestedPermission.requestedPermissions.toList())
        // When the permission is denied, no file is written and no toast is shown.
        driver.answerPermissions(grant = false)
        assertFalse(saved.exists())
        assertEquals(0, ShadowToast.shownToastCount())

        save.performClick()
        driver.settle()
        // Once the permission is granted, the photo is written and the saved toast is shown.
        driver.answerPermissions(grant = true)
        assertTrue(saved.exists())
        assertEquals(gallery.getString(com.lanreno.app.R.string.photo_has_been_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun soundOnInOneRowMutesTheOtherRows() {
        storeOrder("id0000000042_c38", 42)
        storeOrder("id0000000044_090", 44)
        val gallery = openGallery()
        val buttons = (0..1).map { gallery.row(it).findViewById<CompoundButton>(R.id.soundOnOffBt) }
        val pages = (0..1).map { (gallery.row(it).findViewById<GalleryItemViewPager>(R.id.GalleryRowPager).adapter as GalleryItemPagerAdapter).dataSource }
        // At the start, every page of both rows is muted.
        assertTrue(pages.flatten().all { it.isMuted })

        // Setting isChecked on a CompoundButton calls its change listener, just as a tap would.
        buttons[0].isChecked = true
        assertTrue(pages[0].none { it.isMuted })
        // Turning row 1 on unchecks row 0 and mutes its pages, so only one row plays sound at a
        // time.
        buttons[1].isChecked = true
        assertFalse(buttons[0].isChecked)
        assertTrue(pages[0].all { it.isMuted })
        assertTrue(pages[1].none { it.isMuted })
    }
}
