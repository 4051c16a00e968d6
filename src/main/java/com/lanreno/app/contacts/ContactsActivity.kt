/*
 * Shows a screen whose texts come from LocaleAPI when it has a value for the key, and from the
 * string resource of that name otherwise. onCreate sets the layout, starts the observers
 * ModuleActivity provides, then fills the texts. Tapping the link reports a statistics event
 * before it opens the localized URL.
 */
package com.lanreno.app.contacts

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import com.lanreno.app.ModuleActivity
import com.lanreno.app.STAT_EVENT_CATALOG_LEARN_MORE
import com.lanreno.app.getMemoryInfo
import com.lanreno.app.openLink
import com.lanreno.app.reportEvent
import com.lanreno.app.api.locale.LocaleAPI
import com.lanreno.app.R as AppR

/**
 * The catalog screen (MODULE_KATALOG_CLASS, opened on the footer's catalog tap): the app's icon, a
 * title, the catalog's descriptions and a "learn more" link that opens the catalog's site.
 */
class ContactsActivity : ModuleActivity() {

    companion object {
        var TAG = "CameraAR-cont"
    }

    /**
     * Each text prefers the localized value of its key over the string resource of that name.
     */
    fun localized(key: String, id: Int): String = LocaleAPI.value(key) ?: getString(id)

    /**
     * Each lookup uses a safe call, so a view id missing from the layout leaves that text unset
     * instead of crashing.
     */
    fun initTexts() {
        findViewById<TextView>(R.id.title1)?.text = localized("catalog_title", AppR.string.catalog_title)
        findViewById<TextView>(R.id.description1)?.text = localized("catalog_description_1", AppR.string.catalog_description_1)
        findViewById<TextView>(R.id.description2)?.text = localized("catalog_description_2", AppR.string.catalog_description_2)
        findViewById<TextView>(R.id.description3)?.text = localized("catalog_description_3", AppR.string.catalog_description_3)
        findViewById<TextView>(R.id.description4)?.text = localized("catalog_description_4", AppR.string.catalog_description_4)
        findViewById<TextView>(R.id.description5)?.text = localized("catalog_description_5", AppR.string.catalog_description_5)
        findViewById<TextView>(R.id.description6)?.text = localized("catalog_description_6", AppR.string.catalog_description_6)
        findViewById<TextView>(R.id.description7)?.text = localized("catalog_description_7", AppR.string.catalog_description_7)
        findViewById<TextView>(R.id.description8)?.text = localized("catalog_description_8", AppR.string.catalog_description_8)

        findViewById<TextView>(R.id.link_f)?.apply {
            text = localized("catalog_link", AppR.string.catalog_link)
            // The URL is looked up on each tap rather than when the listener is set.
            setOnClickListener {
                reportEvent(STAT_EVENT_CATALOG_LEARN_MORE)
                localized("catalog_url", AppR.string.catalog_url).openLink(this@ContactsActivity)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same memory log appears in onDestroy, so the two lines bracket this screen's life.
        Log.w(TAG, "ContactsActivity.onCreate() (${getMemoryInfo()}) $this")
        setContentView(R.layout.activity_contacts)
        initObservers()
        // Runs after setContentView, since the texts are written into views of that layout.
        initTexts()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.w(TAG, "ContactsActivity.onDestroy() (${getMemoryInfo()}) $this")
    }
}
