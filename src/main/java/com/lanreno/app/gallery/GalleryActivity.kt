package com.lanreno.app.gallery

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ListView
import androidx.core.app.ActivityCompat
import com.lanreno.app.MODULE_KATALOG_CLASS
import com.lanreno.app.Menu
import com.lanreno.app.ModuleActivity
import com.lanreno.app.SIGNAL_ON_CAMERA_TAP
import com.lanreno.app.SIGNAL_ON_CATALOG_TAP
import com.lanreno.app.initUIFooter
import com.lanreno.app.readAllModelsOnDisc
import com.lanreno.app.weakObserve

/**
 * Gallery of the activated orders: one row for each order stored under files/orders, with a pager
 * of its images and videos; the "nothing" view when there are none.
 */
class GalleryActivity : ModuleActivity() {

    companion object {
        var TAG = "CameraAR-gal"
    }

    var adapter: GalleryDataAdapter? = null

    // Set by a row's save button while the storage permission is asked; gets the answer.
    var permissionsResultCallback: ActivityCompat.OnRequestPermissionsResultCallback? = null

    override fun initObservers() {
        Log.w(TAG, "initObservers $this")
        super.initObservers()

        // The share signal of a row shares the page its pager shows.
        weakObserve(SIGNAL_GALLERY_ITEM_SHARE_TAP, this) {
            val map = it as? Map<String, Any?> ?: return@weakObserve
            val index = map["index"] as? Int ?: return@weakObserve
            val holder = adapter?.viewHolders?.getOrNull(index) ?: return@weakObserve
            holder.pageViewController.shareListener?.onClick(map["view"] as? View)
        }

        // The footer's camera tap goes back to the camera, the catalog tap opens the catalog.
        weakObserve(SIGNAL_ON_CAMERA_TAP, this) {
            finish()
        }
        weakObserve(SIGNAL_ON_CATALOG_TAP, this) {
            startActivity(Intent().setClassName(this, MODULE_KATALOG_CLASS))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.w(TAG, "GalleryActivity.onCreate() $this")
        setContentView(R.layout.activity_gallery)
        initUIFooter(arrayOf(Menu.GALLERY))
        initObservers()

        adapter = GalleryDataAdapter(this, readAllModelsOnDisc())
        findViewById<ListView>(R.id.galleryListView).apply {
            adapter = this@GalleryActivity.adapter
            setOnScrollListener(this@GalleryActivity.adapter)
        }
        updateNothing()
    }

    /**
     * Shows the "nothing" view in place of the list when no order is left.
     */
    fun updateNothing() {
        val nothing = (adapter?.count ?: 0) == 0
        findViewById<View>(R.id.nothingContainer).visibility = if (nothing) View.VISIBLE else View.GONE
        findViewById<View>(R.id.galleryListView).visibility = if (nothing) View.GONE else View.VISIBLE
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionsResultCallback?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
