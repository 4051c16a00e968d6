/*
 * Tests the zodiac marker with album 47 stored as an order. The camera loads the zodiak target,
 * and once the marker is in view, its renderer shows a forecast taken from the feed at /r/export/.
 * The first test checks that showing the marker fetches the feed once and stores one row for
 * today. It also checks that tapping a sign changes the text without a second fetch. The second
 * test stores a feed shifted one day back and expects today's forecast from its tomorrow texts,
 * with no fetch at all.
 */
package com.lanreno.app.cameraeasyar2.zodiak

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.MotionEvent
import cn.garretix.StandInCamera
import com.lanreno.app.AppDriver
import com.lanreno.app.MyApp
import com.lanreno.app.R
import com.lanreno.app.cameraeasyar2.CameraActivity
import com.lanreno.app.cameraeasyar2.viewportX
import com.lanreno.app.cameraeasyar2.viewportY
import com.lanreno.app.cameraeasyar2.zodiak.API.ZodiakAPI
import com.lanreno.app.cameraeasyar2.zodiak.API.ZodiakAPIService
import com.lanreno.app.server
import com.lanreno.app.useServer
import com.lanreno.app.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ZodiakMarkerTest {
    private val driver = AppDriver()
    /**
     * The feed path; its request count on the test server shows how many times the feed was
     * fetched.
     */
    private val feed = "/r/export/"
    private lateinit var camera: CameraActivity

    /** Lost, the marker's colliders stop listening to touches (which later tests' taps would reach). */
    @After
    fun markerLeavesView() {
        StandInCamera.clear()
        // Draws frames until no button collider still listens for touches; takeIf drops false so
        // waitFor keeps polling. This is skipped when a test failed before the camera started.
        if (::camera.isInitialized) waitFor { driver.glFrame(); renderer()?.buttons?.none { it.collider.isStartTouchListening }?.takeIf { it } }
        // Runs the main looper's pending work, so it finishes before the next test begins.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun renderer() = camera.arController.videoRenderers.filterIsInstance<ZodiakRenderer>().firstOrNull()

    /** A later enter with the zodiac calendar (album 47) stored as an order: its marker is loaded. */
    private fun startCameraWithZodiacOrder() {
        useServer()
        ZodiakAPI.setDb(null)
        val app = MyApp.self!!
        app.getSharedPreferences("label", Context.MODE_PRIVATE).edit().putString("firstEnter", "complete").commit()
        File("stubs/host/server-data/albums/28/demo-school/id0000000047_cce").copyRecursively(File(app.filesDir, "orders/id0000000047"))
        camera = driver.start() as CameraActivity
        // Target names are compared without the dot of "zodiak.jpg". The marker must be loaded
        // before showTarget can bring it into view.
        waitFor { driver.glFrame(); StandInCamera.loadedTargetNames().firstOrNull { it.endsWith("zodiakjpg") } }
    }

    /** The zodiac marker comes into view; gives its renderer once the forecast shown is [text]. */
    private fun showMarker(text: String): ZodiakRenderer {
        StandInCamera.showTarget("zodiak.jpg")
        return waitFor { driver.glFrame(); renderer()?.takeIf { forecast(it) == text } }
    }

    private fun forecast(renderer: ZodiakRenderer) = renderer.cachedView?.findViewById<CircleTextView>(R.id.forcast)?.text

    /** A finger down and up on the GL view at a point inside the sign's collider. */
    private fun tap(renderer: ZodiakRenderer, sign: String) {
        val quad = renderer.buttons.first { it.name == sign }.collider
        val gl = camera.glView!!
        // Scans the GL view on a 4-pixel grid and takes the first point whose viewport coordinates
        // hit the sign's collider. The call to first throws when no grid point hits, for example
        // when the button is off screen.
        val (x, y) = (0 until gl.width step 4).flatMap { x -> (0 until gl.height step 4).map { x.toFloat() to it.toFloat() } }
            .first { (x, y) -> quad.raycast(x.viewportX(), y.viewportY()) }
        // A down and then an up at the same point, both stamped at time 0, make up the tap.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { gl.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0)) }
    }

    /**
     * Counts the zodiak table's rows for the given date. Any failure to open or query, such as
     * before the database file exists, counts as 0, so a caller's waitFor keeps polling.
     */
    private fun storedRows(date: String) = runCatching {
        SQLiteDatabase.openDatabase(MyApp.self!!.getDatabasePath("zodiak").path, null, SQLiteDatabase.OPEN_READONLY)
            .use { DatabaseUtils.queryNumEntries(it, "zodiak", "dateToday = ?", arrayOf(date)) }
    }.getOrDefault(0L)

    @Test
    fun aSignTappedOnTheMarkerShowsItsForecastFromTheFeedFetchedOnceAndStored() {
        // Every media file gets a 100 ms length and no prepare delay, so media players started on
        // this path can prepare.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        startCameraWithZodiacOrder()
        // Taken before the marker is shown, so the assertions only count the fetches that showing
        // and tapping add.
        val requests = server.requestCount(feed)

        // In view, the marker shows the last sign's forecast (Capricorn at first) from the feed.
        val renderer = showMarker("Capricorn, today: a calm day for test forecasts.")
        assertEquals(requests + 1, server.requestCount(feed))
        // The row is written after the forecast appears, so it is awaited rather than checked at
        // once.
        waitFor { storedRows(ZodiakAPI.getToday()).takeIf { it == 1L } }

        tap(renderer, "leo")
        waitFor { driver.glFrame(); forecast(renderer)?.takeIf { it == "Leo, today: a calm day for test forecasts." } }
        // Still a single fetch: Leo's text comes from the feed already fetched.
        assertEquals(requests + 1, server.requestCount(feed))
    }

    @Test
    fun aFeedStoredYesterdayGivesTodaysForecastFromItsTomorrowTexts() {
        startCameraWithZodiacOrder()
        // The blocking execute() call and the insert run off the main thread, and join waits for
        // both before the test goes on.
        thread {
            val yesterdays = ZodiakAPIService.create().submit().execute().body()!!.apply {
                // Every date moves one day back: the feed's tomorrow becomes today, so today's
                // forecast must come from its tomorrow texts.
                dateYesterday = ZodiakAPI.getToday(-2); dateToday = ZodiakAPI.getToday(-1)
                dateTomorrow = ZodiakAPI.getToday(); dateTomorrow02 = ZodiakAPI.getToday(1)
            }
            ZodiakAPI.getDb()!!.getDao().insertAll(yesterdays)
        }.join()
        // Counted after the fetch above, so only fetches made while showing the marker would
        // change it.
        val requests = server.requestCount(feed)

        showMarker("Capricorn, tomorrow: a calm day for test forecasts.")
        // No new fetch: the stored row that covers today is used instead of the feed.
        assertEquals(requests, server.requestCount(feed))
    }
}
