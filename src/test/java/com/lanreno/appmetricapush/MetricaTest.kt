/*
 * Checks two paths. The app's reportEvent must reach YandexMetrica.reportEvent, whose calls a
 * shadow records. A deep link given at start must be queued as a QR in both of QRActivator's
 * lists. A silent push with the payload "invalidate.push.company" must delete the push-campaign
 * cache file.
 */
package com.lanreno.appmetricapush

import android.content.Intent
import android.os.Looper
import com.lanreno.app.AppDriver
import com.lanreno.app.EntryPointActivity
import com.lanreno.app.QRActivator
import com.lanreno.app.api.pushcompany.PushCompanyAPI
import com.lanreno.app.fexist
import com.lanreno.app.reportEvent
import com.lanreno.app.useServer
import com.lanreno.app.waitFor
import com.yandex.metrica.YandexMetrica
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Test shadow of AppMetrica's YandexMetrica: records what its reportEvent is given. */
@Implements(value = YandexMetrica::class, isInAndroidSdk = false)
class ShadowYandexMetrica {
    companion object {
        /**
         * Nothing clears this list, so entries from earlier calls stay in it. The test therefore
         * searches for its own event instead of checking the list's size.
         */
        val events = ArrayList<Pair<String, Map<String, Any>?>>()
        @JvmStatic @Implementation
        fun reportEvent(name: String, params: Map<String, Any>?) { events.add(name to params) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowYandexMetrica::class])
class MetricaTest {
    @Test
    fun reportEventSignalReachesAppMetrica() {
        reportEvent("scan_qr", mapOf("from" to "camera"))
        // The event reaches the shadow asynchronously, so the list is polled until that exact name
        // and those parameters appear.
        waitFor { ShadowYandexMetrica.events.firstOrNull { it == ("scan_qr" to mapOf("from" to "camera")) } }
    }

    @Test
    fun deepLinkQueuesItsQRAndSilentPushInvalidatesTheCampaign() {
        useServer()
        val qr = "https://app-domain.example?cloud=0&qr=28/demo-school/id0000000042_c38"
        AppDriver().run { start(linkIntent(qr)) }
        // The link is kept in full, with its cloud and qr query, in both the remote and intent
        // lists.
        assertTrue(QRActivator.remoteQRs.contains(qr) && QRActivator.intentQRs.contains(qr))

        val app = RuntimeEnvironment.getApplication()
        PushCompanyAPI.getCatchSync(true, app)
        // The cache file must exist here, so that its absence afterwards can only come from the
        // push.
        assertTrue(PushCompanyAPI.CACHE_FILE.fexist(app))
        // Only create() is run: creating the entry activity with the silent-push action and
        // payload is enough to delete the cache.
        Robolectric.buildActivity(EntryPointActivity::class.java, Intent("com.lanreno.app.action.ymp.SILENT_PUSH_RECEIVE")
            .putExtra(".extra.payload", "invalidate.push.company")).create()
        assertFalse(PushCompanyAPI.CACHE_FILE.fexist(app))
        // Runs the main looper's pending work before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
