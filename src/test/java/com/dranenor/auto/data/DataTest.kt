/*
 * Tests the data layer: DataManager's initial tree, and DataUpdater turning a test SDUI JSON and a
 * schedule into browse items. It also covers the duration and time-range formatters, environment
 * variables passing from JS through AutoModule into EnvHelper, and refreshData against local test
 * servers. DataManager's items are shared between tests, so each test starts by emptying them.
 */
package com.dranenor.auto.data

import com.dranenor.auto.data.models.Show
import com.dranenor.auto.data.util.formatTimeRange
import com.dranenor.auto.data.util.loadtestSDUIJson
import com.dranenor.auto.data.util.secondsToHrMin
import com.dranenor.auto.network.refreshData
import com.dranenor.module.AutoModule
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.renvolia.TestSupport.jsEnv
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import servers.StationServers

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Breakfast runs 14400 s, four hours, from 5:00AM to 9:00AM, and the tests read that range
     * back as the live item's detail text.
     */
    private val breakfast = Show("Mon-Fri", Show.Images("", "", "", "", "https://img/breakfast.jpg"), "breakfast", null,
        Show.TimeInfo("14400", "2026-12-10T09:00+08:00", "2026-12-10T05:00+08:00"), "Breakfast")

    @Before
    fun clear() {
        DataManager.updateItems(emptyList())
    }

    @Test
    fun `live-only initial tree loads from res raw`() {
        DataManager.initialize(context)
        // The bundled raw resource yields only the live tab, under the root "/".
        val root = DataManager.itemMap.values.single()
        assertEquals("livenow_tab", root.id)
        assertEquals("/", root.parentId)
        assertTrue(root.isBrowseable)
    }

    @Test
    fun `updateData in this build makes the live show item only`() {
        // With breakfast as both the schedule and the live show, the full update produces only the
        // live item and nothing from the other tabs.
        DataUpdater(loadtestSDUIJson(context)!!, listOf(breakfast), breakfast).updateData()
        assertEquals(breakfast, DataManager.liveShow)
        val live = DataManager.itemMap.values.single()
        assertEquals(listOf("liveShow", "livenow_tab", "Breakfast", "5:00AM - 9:00AM", "https://img/breakfast.jpg", "breakfast"),
            listOf(live.id, live.parentId, live.text, live.detailText, live.imgUrl, live.showId))
        assertFalse(live.isBrowseable)
    }

    @Test
    fun `updateItems turns each kind of tab into items`() {
        val tabs = loadtestSDUIJson(context)!!.data.getRadioHomePage.sections.content.tabs
        val updater = DataUpdater(loadtestSDUIJson(context)!!, listOf(breakfast), breakfast)
        updater.updateItems(tabs[0], "livenow_tab", false, true)
        updater.updateItems(tabs[1], "competitions_tab")
        updater.updateItems(tabs[2], "weekday_shows", true)
        updater.updateItems(tabs[3], "station_highlights")
        updater.updateItems(tabs[4], "saturday_shows", true)
        val items = DataManager.itemMap

        val popup = items["Card-pop-up-feed-card:1"]!!
        // The pop-up card's text comes back as 25 characters followed by three dots, and its image
        // is its clip's image.
        assertEquals("The Grand Final Pop-up Br...", popup.text)
        assertEquals("Sat 6 Dec - 10:00AM", popup.detailText)
        assertEquals("clip-popup-1", popup.clip!!.id)
        assertEquals(popup.clip!!.image, popup.imgUrl)
        assertEquals("On Air Today", popup.sectionHeader)

        val show = items["Card-radio-show:breakfast"]!!
        // A show card is browsable, and its detail text is only the start time, 5:00AM, from the
        // schedule entry for its show id.
        assertEquals(listOf("weekday_shows", "Breakfast", "5:00AM", "breakfast", ""),
            listOf(show.parentId, show.text, show.detailText, show.showId, show.sectionHeader))
        assertTrue(show.isBrowseable)
        assertEquals("", items["Card-radio-show:mornings"]!!.text) // not in the schedule

        val thumbnail = items["Card-thumbnail:1"]!!
        assertEquals(listOf("competitions_tab", "Win a trip to Rottnest", "Enter now", "breakfast", "clip-thumb-1"),
            listOf(thumbnail.parentId, thumbnail.text, thumbnail.detailText, thumbnail.showId, thumbnail.clip!!.id))
        assertFalse(thumbnail.isBrowseable)

        // A card of an unhandled kind still becomes an item, with no show id.
        val unknown = items["Card-grid:1"]!!
        assertEquals(listOf("Weekend Sport", "Saturdays 12:00PM", ""), listOf(unknown.text, unknown.detailText, unknown.showId))

        // The highlights tab yields no items at all.
        assertTrue(items.values.none { it.parentId == "station_highlights" })
    }

    @Test
    fun `a horizontal card that neither plays a pop-up nor changes page is skipped, not the rest of its tab`() {
        val tabs = loadtestSDUIJson(context)!!.data.getRadioHomePage.sections.content.tabs
        (tabs[0].cards as MutableList).addAll(0, tabs[1].cards) // a play-on-demand card first
        // With the play-on-demand cards put first, only those cards are dropped; the pop-up and
        // show cards after them still become items.
        DataUpdater(loadtestSDUIJson(context)!!, listOf(breakfast), breakfast).updateItems(tabs[0], "livenow_tab")
        assertEquals(setOf("Card-pop-up-feed-card:1", "Card-radio-show:breakfast"), DataManager.itemMap.keys)
    }

    @Test
    fun `updateLiveShowItem reads the home page header`() {
        val sdui = loadtestSDUIJson(context)!!
        DataUpdater(sdui, listOf(breakfast), breakfast).updateLiveShowItem(sdui)
        val live = DataManager.itemMap["liveShow"]!!
        assertEquals(listOf("livenow_tab", "Perth Live", "5:00AM - 9:00AM", "mornings"),
            listOf(live.parentId, live.text, live.detailText, live.showId))
        // The live item's image is the w1280 image URL of the header background.
        assertEquals(sdui.data.getRadioHomePage.sections.header.background.image.default.w1280.url, live.imgUrl)
    }

    @Test
    fun `durations and time ranges read as the car shows them`() {
        // Minutes are whole numbers: 754 s is 12 min 34 s and reads 12 min, and 59 s reads 0 min.
        // 10800 s reads 3 hr with no minutes part, and 5400 s reads 1 hr 30 min.
        assertEquals("12 min", secondsToHrMin(754.0))
        assertEquals("0 min", secondsToHrMin(59.0))
        assertEquals("3 hr", secondsToHrMin(10800.0))
        assertEquals("1 hr 30 min", secondsToHrMin(5400.0))
        // A range across midnight keeps both ends in 12-hour form, 11:30PM to 12:15AM.
        assertEquals("11:30PM - 12:15AM", "2026-12-10T23:30+08:00".formatTimeRange("2026-12-11T00:15+08:00"))
    }

    @Test
    fun `environment from JS reaches EnvHelper through AutoModule`() {
        AutoModule(ReactApplicationContext(context)).syncEnvVars(Arguments.makeNativeMap(mapOf("BRAND_NAME" to "6pr")))
        assertEquals("6pr", runBlocking { EnvHelper.get(EnvKey.BRAND_NAME) })
        // For a key JS never sent, getOrDefault returns the default, while get throws
        // IllegalStateException.
        assertEquals("PERTH", EnvHelper.getOrDefault(EnvKey.BRAND_LOCATION, "PERTH"))
        assertThrows(IllegalStateException::class.java) { runBlocking { EnvHelper.get(EnvKey.BRAND_LOCATION) } }
    }

    @Test
    fun `refreshData takes the live show from the feed, tells the listeners, and returns early without one`() {
        val servers = StationServers.start(0)
        var changes = 0
        // Counts each change DataManager reports to its listeners.
        DataManager.addListener { changes++ }
        try {
            runBlocking { EnvHelper.initFromJS(jsEnv(servers.baseUrl(), "/feeds")) }
            runBlocking { refreshData(context) }
            // One refresh with a live show in the feed notifies the listeners once.
            assertEquals(1, changes)
            val live = DataManager.itemMap["liveShow"]!!
            assertEquals(DataManager.liveShow.programmeId, live.showId)
            assertEquals(DataManager.liveShow.title, live.text)

            // No schedule: the feed answers 404
            DataManager.updateItems(emptyList())
            // With the items emptied just before, a feed root that answers 404 leaves no live show
            // item.
            runBlocking { EnvHelper.initFromJS(jsEnv(servers.baseUrl(), "/missing")) }
            runBlocking { refreshData(context) }
            assertNull(DataManager.itemMap["liveShow"])

            // A schedule but no current show: every feed path answers the schedule, which is no show
            runBlocking { EnvHelper.initFromJS(jsEnv(servers.baseUrl(), "/feeds/schedule?path=")) }
            runBlocking { refreshData(context) }
            assertNull(DataManager.itemMap["liveShow"])
        } finally {
            // Stopped in finally, so a failed assertion does not leave the servers running.
            servers.stop()
        }
    }
}
