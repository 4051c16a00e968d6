/*
 * Binds a list of IndexModel entries to gallery rows for a ListView and wires each row's share,
 * download, mute and delete controls. getView inflates a row or reuses a recycled one, caches its
 * views in a ViewHolder stored in the view's tag, and prepares the row's GalleryItemViewPager with
 * the integer part of the item's id. Share taps are posted as a signal, and download taps go to
 * the pager's own listener. Delete asks for confirmation, then stops playback, deletes the id,
 * drops the entry from dataSource and refreshes the list and the activity's catalog badge.
 */
package com.lanreno.app.gallery

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.TextView
import com.lanreno.app.AlertController
import com.lanreno.app.KEY_BADGE_CATALOG
import com.lanreno.app.KEY_NEW_PHOTOGRAPHER
import com.lanreno.app.SIGNAL_ON_WILL_DEACTIVATE_MARKER
import com.lanreno.app.api.CategoryType
import com.lanreno.app.api.IndexModel
import com.lanreno.app.api.locale.LocaleAPI
import com.lanreno.app.configureCatalogIcon
import com.lanreno.app.deleteID
import com.lanreno.app.getIntPartOfQR
import com.lanreno.app.getStatParamsQR
import com.lanreno.app.loadBoolVar
import com.lanreno.app.loadStringVar
import com.lanreno.app.postValue
import com.lanreno.app.reportEvent
import com.lanreno.app.saveBoolVar
import com.google.android.material.tabs.TabLayout
import kotlin.random.Random

class GalleryDataAdapter(
    private val context: Context,
    private val dataSource: ArrayList<IndexModel>
) :
    BaseAdapter(), AbsListView.OnScrollListener {

    /**
     * The inflater comes from the system service and builds every new row from
     * R.layout.gallery_row.
     */
    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Entries are added only when a row is freshly inflated; recycled rows leave this list
     * untouched.
     */
    var viewHolders = ArrayList<ViewHolder?>()

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is the position, so an item's id shifts after an earlier entry is removed.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        val listItem = getItem(position) as IndexModel
        if (convertView == null) {
            view = inflater.inflate(R.layout.gallery_row, parent, false)
            val titleTextView = view.findViewById<TextView>(R.id.galleryItemTitle1)
            val descrTextView = view.findViewById<TextView>(R.id.galleryItemTitle2)
            val shareButton = view.findViewById<View>(R.id.galleryItemShareButton)
            val downloadButton = view.findViewById<View>(R.id.galleryItemDownloadButton)
            val removeButton = view.findViewById<View>(R.id.galleryItemDeleteButton)
            val pageViewController = view.findViewById<GalleryItemViewPager>(R.id.GalleryRowPager)
            val muteButton = view.findViewById<CompoundButton>(R.id.soundOnOffBt)
            val indicator = view.findViewById<TabLayout>(R.id.pageIndicators)
            // The indicator follows the row's pager, and the true flag makes it rebuild its tabs
            // when the pager's adapter changes.
            indicator.setupWithViewPager(pageViewController, true)
            view.tag = ViewHolder(titleTextView, descrTextView, shareButton, downloadButton, muteButton, pageViewController, removeButton)
            holder = view.tag as ViewHolder
            // keep the holder list indexed by position, padding missing slots with null
            if (viewHolders.size > position) {
                if (viewHolders[position] == null) {
                    viewHolders[position] = holder
                } else {
                    // The slot is already taken, so the new holder is inserted ahead of it and
                    // later entries shift up by one.
                    viewHolders.add(position, holder)
                }
            } else {
                // For example, with size 1 and position 3, nulls fill slots 1 and 2 and the holder
                // lands at index 3, giving size 4.
                while (viewHolders.size < position) {
                    viewHolders.add(null)
                }
                viewHolders.add(position, holder)
            }
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        val titleTextView = holder.titleTextView
        val descrTextView = holder.descrTextView
        val pageViewController = holder.pageViewController
        val muteButton = holder.muteButton
        // The row always starts with the toggle unchecked. The reset runs before the listener is
        // attached again below, so on a recycled row the change goes to this holder's existing
        // pager.
        if (muteButton.isChecked) {
            muteButton.isChecked = false
        }

        // Both `!!` operators throw if the entry has no meta or no name.
        val modelName = listItem.meta!!.name!!
        val modelCode = listItem.meta.id.getIntPartOfQR()
        titleTextView.text = GalleryConstants.filterTitle1(modelName)
        descrTextView.text = ""
        descrTextView.visibility = View.GONE
        // The pager is prepared for the new code before it is attached as the mute listener, so
        // toggles always reach a prepared pager.
        pageViewController.prepare(modelCode)
        holder.muteButton.setOnCheckedChangeListener(pageViewController)
        // The click handlers capture this entry and this position at bind time;
        // notifyDataSetChanged causes getView to run again and rebind them.
        val data = dataSource[position]
        // The row's view is posted as "itemView", whether freshly inflated or recycled.
        holder.shareButton.setOnClickListener { v ->
            postValue(
                SIGNAL_GALLERY_ITEM_SHARE_TAP,
                mapOf(
                    "data" to data,
                    "index" to position,
                    "itemView" to view,
                    "view" to v
                )
            )
        }
        // Downloads need no adapter logic; the pager's own listener handles the tap.
        val onPageListener = pageViewController.downloadListener
        holder.downloadButton.setOnClickListener(onPageListener)
        holder.removeButton.setOnClickListener() {
            AlertController(context).apply {
                val item = data
                val modelCode = item.meta.id.getIntPartOfQR()
                val type = CategoryType.fromInt(item.meta.category)
                // Each label uses the LocaleAPI text when it is present and otherwise the bundled
                // string resource.
                val titleString = LocaleAPI.value("deleting")
                    ?: context.getString(com.lanreno.app.R.string.deleting)
                val okbutton = LocaleAPI.value("Yes")
                    ?: context.getString(com.lanreno.app.R.string.Yes)
                val nobutton = LocaleAPI.value("No")
                    ?: context.getString(com.lanreno.app.R.string.No)
                // The dialog id is derived from the title's hash code. No message is passed, and
                // the "No" button has no action.
                displayAlertCustom(
                    titleString.hashCode(),
                    titleString,
                    null,
                    okbutton,
                    {
                        // The deactivate signal is posted before anything is deleted, so listeners
                        // still see the id while its data exists.
                        postValue(SIGNAL_ON_WILL_DEACTIVATE_MARKER, item.meta.id)
                        reportEvent(
                            "QR_DELETE",
                            item.getStatParamsQR("cloud=${item.meta.cloud}")
                        )
                        // Playback on this row's pager stops before deleteID runs and before the list is
                        // refreshed.
                        holder.pageViewController.stopCurrentVideo()
                        context.deleteID(modelCode, false)
                        // The size check keeps removeAt from throwing when the list has already
                        // shrunk below this position.
                        if (dataSource.size > position) {
                            dataSource.removeAt(position)
                        }
                        notifyDataSetChanged()
                        (context as? GalleryActivity)?.let { activity ->
                            activity.updateNothing()
                            // The catalog badge is cleared only when its flag is set and the
                            // stored photographer value equals this item's companyId as text.
                            if (loadBoolVar(KEY_BADGE_CATALOG, false)) {
                                val pid = loadStringVar(KEY_NEW_PHOTOGRAPHER, "?")
                                if (pid == item.meta.companyId.toString()) {
                                    saveBoolVar(KEY_BADGE_CATALOG, false)
                                    activity.configureCatalogIcon()
                                }
                            }
                        }
                    },
                    nobutton,
                    null
                )
            }
        }
        return view
    }

    // Debug helper: builds a thread that logs the view's parent chain every second; the thread is never started
    fun traceHierarchy(id: Int, view: View) {
        Random.nextInt(100, 999)
        Thread {
            var deep = ""
            while (true) {
                Thread.sleep(1000)
                var top = view
                var counter = 1
                // The walk stops at the first view without a parent or after 99 steps. Each parent
                // is cast to View.
                while (top.parent != null && counter < 100) {
                    deep += "$top\n"
                    counter ++
                    top = top.parent as View
                }

                Log.i("trace-hierarchy", "------deep----------\n$deep------top-----------")
            }
        }
    }

    /**
     * Both scroll callbacks are empty, so registering this adapter as a scroll listener has no
     * effect.
     */
    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}

    /**
     * Each field is mutable and filled once, when the row is inflated. Recycled rows reuse the
     * holder as it is.
     */
    data class ViewHolder(
        var titleTextView: TextView,
        var descrTextView: TextView,
        var shareButton: View,
        var downloadButton: View,
        var muteButton: CompoundButton,
        var pageViewController: GalleryItemViewPager,
        var removeButton: View
    )

}
