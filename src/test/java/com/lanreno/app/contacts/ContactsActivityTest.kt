/*
 * Opens the catalog screen by its class name and checks its title, link text and one description.
 * It then clicks the link, expects a view intent on the catalog site, and waits until the
 * learn-more event is reported.
 */
package com.lanreno.app.contacts

import android.content.Intent
import android.widget.TextView
import com.lanreno.app.AppDriver
import com.lanreno.app.KEY_NAME
import com.lanreno.app.MODULE_KATALOG_CLASS
import com.lanreno.app.SIGNAL_ON_REPORT_EVENT
import com.lanreno.app.STAT_EVENT_CATALOG_LEARN_MORE
import com.lanreno.app.observeForever
import com.lanreno.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsActivityTest {
    @Test
    fun catalogShowsItsTextsAndItsLinkOpensTheSite() {
        val events = mutableListOf<Any?>()
        // Observing starts before the screen does, so no event is missed. Each event's name is
        // taken from its map, and a payload that is not a map adds null.
        SIGNAL_ON_REPORT_EVENT.observeForever { events.add((it as? Map<*, *>)?.get(KEY_NAME)) }
        val catalog = AppDriver().start(Intent().setClassName("com.lanreno.app", MODULE_KATALOG_CLASS))
        assertEquals("Catalog", catalog.findViewById<TextView>(R.id.title1).text.toString())
        assertEquals("Learn more", catalog.findViewById<TextView>(R.id.link_f).text.toString())
        assertEquals(catalog.getString(com.lanreno.app.R.string.catalog_description_8), catalog.findViewById<TextView>(R.id.description8).text.toString())

        catalog.findViewById<TextView>(R.id.link_f).performClick()
        val view = shadowOf(catalog).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://catalog.example/", view.dataString)
        // The event may be reported after the click returns, so the list is polled until it holds
        // the learn-more name.
        waitFor { events.takeIf { STAT_EVENT_CATALOG_LEARN_MORE in it } }
    }
}
