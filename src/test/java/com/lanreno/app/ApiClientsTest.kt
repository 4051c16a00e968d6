/*
 * Runs the app's API clients under Robolectric and checks what their answers parse to. Each server
 * test first calls useServer(). The cache tests then call serverUnreachable(), which stores a
 * server_url on a port from a ServerSocket closed at once, so later requests can't connect and
 * must be answered from the cache. The last two tests check parsing alone.
 */
package com.lanreno.app

import android.app.Activity
import com.google.gson.Gson
import com.lanreno.app.activationapi.ActivationAPI
import com.lanreno.app.api.Model
import com.lanreno.app.api.locale.LocaleAPI
import com.lanreno.app.api.pushcompany.PushCompanyAPI
import com.lanreno.app.cameraeasyar2.demoperiod.api.EmailAPI
import com.lanreno.app.cameraeasyar2.demoperiod.api.EmailAPIResponseWrapper
import com.lanreno.app.cameraeasyar2.weather.api.WeatherResponseData
import com.lanreno.app.configapi.ConfigAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.ServerSocket

/** The app's clients of the company server, through the calls the app makes, against its stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiClientsTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Points server_url at a closed local port: the server can't be reached. */
    private fun serverUnreachable() = "server_url".saveStringVar("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api/v1/")

    @Test
    fun configIsReadAndGivesTheEffectsSizeAndBackground() {
        useServer()
        // Resetting the stored config makes this test's request its only source.
        ConfigAPI.config = null
        ConfigAPI.getConfigWebOnly()
        assertEquals(2855, 0.configFileSize("effect_snow.mp4"))
        assertEquals("white", 0.configBGType("effect_hearts.mp4"))
    }

    @Test
    fun activationAnswersWithTheAlbumsHashAndRefusesADeviceOverTheLimit() {
        useServer()
        // single() also fails unless exactly one item answers the one code sent.
        val item = ActivationAPI.requestObject(intArrayOf(42), "device-a", false)!!.data!!.items.single()
        assertEquals(true to 0, item.answer.success to item.answer.mess_id)
        // The hash must equal the one parsed from that album's index.json in the server data.
        assertEquals(Model.parseFile("stubs/host/server-data/albums/28/demo-school/id0000000042_c38/index.json").hash, item.hash)

        // The first device takes code 45; a second device on the same code is then refused with
        // mess_id 406.
        ActivationAPI.requestObject(intArrayOf(45), "device-a", false)
        val refused = ActivationAPI.requestObject(intArrayOf(45), "device-b", false)!!.data!!.items.single().answer
        assertEquals(false to 406, refused.success to refused.mess_id)
        assertEquals("1", refused.message.split('.')[1]) // the limit, as QRActivator shows it
    }

    @Test
    fun localeValuesComeFromTheServerAndNextStartFromTheCacheWhenItIsUnreachable() {
        // Each start is a new process: no values in memory.
        fun start() = Robolectric.buildActivity(Activity::class.java).setup().get().let { activity ->
            LocaleAPI::class.java.getDeclaredField("values").apply { isAccessible = true }.set(null, emptyMap<String, String>())
            // takeIf gives null until the callback sets done, so waitFor's lambda yields nothing
            // before the update has finished.
            var done = false
            LocaleAPI.updateCacheIfNeed(activity) { done = true }
            waitFor { done.takeIf { it } }
        }
        useServer()
        start()
        assertEquals("Photo activated", LocaleAPI.value("photo_activated"))
        assertEquals(server.baseUrl() + "storage/yandex/", LocaleAPI.value("storage_yandex"))

        // With the server cut off, this start can get the value only from what the first start
        // cached.
        serverUnreachable()
        start()
        assertEquals("Photo activated", LocaleAPI.value("photo_activated"))
    }

    @Test
    fun pushCampaignIsFetchedThenReadFromTheCache() {
        useServer()
        val campaign = PushCompanyAPI.getCatchSync(false, app)!!
        assertEquals("demo-push", campaign.name)
        serverUnreachable()
        // Equal results with no server show that the first call cached the campaign.
        assertEquals(campaign, PushCompanyAPI.getCatchSync(false, app))
    }

    @Test
    fun emailRequestGivesTheCompanysAddress() {
        useServer()
        var answer: EmailAPIResponseWrapper? = null
        // observeForever needs no lifecycle owner, so the LiveData is watched without an activity.
        EmailAPI.requestWeb("28").observeForever { answer = it }
        assertEquals("studio28@example.com", waitFor { answer }.value)
    }

    @Test
    fun aBadIndexFileThrowsOrGivesNull() {
        // A cut-off JSON object: parseFile must throw, and tryParseFile must turn the same failure
        // into null.
        val bad = File(app.filesDir, "index.json").apply { writeText("{\"meta\": ") }
        assertThrows(Exception::class.java) { Model.parseFile(bad.path) }
        assertNull(Model.tryParseFile(bad.path))
    }

    @Test
    fun aWeatherAnswerWithAFractionalWindSpeedIsRead() {
        val answer = Gson().fromJson("""{"cod": 200, "name": "Moscow", "wind": {"speed": 4.5, "deg": 80}}""", WeatherResponseData::class.java)
        // Comparing the string form checks that the fraction survives parsing.
        assertEquals("4.5", answer.wind!!.speed.toString())
    }
}
