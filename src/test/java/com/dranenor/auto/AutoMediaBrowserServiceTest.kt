/*
 * Starts AutoMediaBrowserService under Robolectric, waits for its React context, then passes the
 * JS environment through the AutoModule instance so the service's data points at local test
 * servers. The tests browse the media tree through onLoadChildren and press the session's
 * transport controls to check the events emitted to JS. They also push player state through
 * AutoModule and read back the session's metadata and playback state, and they compute the live
 * playback position from a fixed clock.
 */
package com.dranenor.auto

import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.SessionReader
import androidx.media.ResultCollector
import com.dranenor.auto.data.DataManager
import com.dranenor.auto.data.models.Clip
import com.dranenor.auto.data.models.Item
import com.dranenor.auto.data.models.Show
import com.dranenor.module.AutoModule
import com.dranenor.module.SensicModule
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.renvolia.TestSupport.jsEnv
import com.renvolia.TestSupport.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import servers.StationServers
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class AutoMediaBrowserServiceTest {
    private lateinit var servers: StationServers
    private lateinit var controller: ServiceController<AutoMediaBrowserService>
    private lateinit var service: AutoMediaBrowserService
    /**
     * Set by the test that destroys the service itself, so teardown does not destroy it a second
     * time.
     */
    private var destroyed = false

    @Before
    fun start() {
        servers = StationServers.start(0)
        controller = Robolectric.buildService(AutoMediaBrowserService::class.java)
        service = controller.create().get()
        // The next line dereferences AutoModule.instance, which the module's init sets, so the
        // service's React context has to be up first.
        waitUntil { service.reactInstanceManager.currentReactContext != null }
        AutoModule.instance!!.syncEnvVars(jsEnv(servers.baseUrl(), "/feeds"))
    }

    @After
    fun stop() {
        if (!destroyed) controller.destroy()
        servers.stop()
    }

    /**
     * Every event emitted to JS so far, as pairs of name and data in the order they were emitted.
     */
    private fun events() = service.reactInstanceManager.currentReactContext!!.emittedEvents.map { it.key to it.value }

    private fun load(parentId: String): List<MediaBrowserCompat.MediaItem> {
        // Collects what onLoadChildren sends, using the parent id as its debug value.
        val result = ResultCollector<List<MediaBrowserCompat.MediaItem>>(parentId)
        service.onLoadChildren(parentId, result)
        // Waits for both the result and the app's start flag before the children are read.
        waitUntil { result.isSent && service.isAppStarted }
        return result.sent!!
    }

    private fun session(): SessionReader {
        // Kotlin stores a by-lazy property in a field named after the property plus $delegate;
        // reading Lazy.value creates the session if it does not exist yet.
        val delegate = AutoMediaBrowserService::class.java.getDeclaredField("mediaSession\$delegate").apply { isAccessible = true }
        return SessionReader((delegate.get(service) as Lazy<*>).value as MediaSessionCompat)
    }

    /**
     * The pairs become a React native map, nested lists and maps included, as JS would send it.
     */
    private fun playerState(vararg state: Pair<String, Any?>) =
        AutoModule.instance!!.updatePlayerState(Arguments.makeNativeMap(mapOf(*state)))

    @Test
    fun `registers the modules, starts the headless task, connects once the environment arrived and disconnects on destroy`() {
        val reactContext = service.reactInstanceManager.currentReactContext!!
        assertNotNull(reactContext.getNativeModule(SensicModule::class.java))
        // AutoHeadlessInit is the only headless task started.
        assertEquals(listOf("AutoHeadlessInit"), HeadlessJsTaskContext.getInstance(reactContext).startedTasks.map { it.taskKey })
        waitUntil { events().contains("connected" to null) }
        controller.destroy()
        destroyed = true
        // Destroying the service emits disconnected as its last event.
        assertEquals("disconnected" to null, events().last())
    }

    @Test
    fun `browses the root, the live show and a show's clips`() {
        // This caller gets the root id "/", and the live tab is the root's only child.
        assertEquals("/", service.onGetRoot("com.google.android.projection.gearhead", 1, null)!!.rootId)
        assertEquals(listOf("livenow_tab"), load("/").map { it.mediaId })
        val live = load("livenow_tab").single()
        assertEquals("liveShow", live.mediaId)
        assertEquals(DataManager.liveShow.title, live.description.title)
        assertTrue(live.isPlayable)

        val folders = load("Card-radio-show:breakfast")
        // A show card opens into three folders; the id with the _highlights suffix lists that
        // show's clips.
        assertEquals(listOf("Highlights", "Full Shows", "Minis"), folders.map { it.description.title.toString() })
        assertTrue(folders.all { it.isBrowsable })
        val clips = load("Card-radio-show:breakfast_highlights")
        assertEquals(listOf("breakfast-highlight-1", "breakfast-highlight-2"), clips.map { it.mediaId })
        assertEquals("12 min", clips[0].description.subtitle)

        // An unknown show gives an empty list rather than an error.
        assertEquals(emptyList<MediaBrowserCompat.MediaItem>(), load("Card-radio-show:unknown"))
    }

    @Test
    fun `transport controls emit their events to JS`() {
        load("/")
        // These are the items that the play-from-media-id calls below look up by id.
        DataManager.updateItem(Item(id = "Card-pop-up-feed-card:1", parentId = "livenow_tab", text = "Pop-up"))
        DataManager.updateItem(Item(id = "breakfast-full-1", parentId = "x", text = "Full show"))
        val controls = session().transportControls
        controls.onPlay()
        controls.onPause()
        controls.onStop()
        controls.onSkipToNext()
        controls.onSkipToPrevious()
        controls.onPlayFromMediaId("liveShow", null)
        controls.onPlayFromMediaId("Card-pop-up-feed-card:1", null)
        controls.onPlayFromMediaId("breakfast-full-1", null)
        // Nine events: the one emitted before the controls were pressed plus the eight the
        // controls trigger, which drop(1) keeps.
        waitUntil { events().size >= 9 }
        assertEquals(listOf("play_pressed", "pause_pressed", "stop_pressed", "next_pressed", "prev_pressed",
            "playLiveTrack", "playPopupTrack", "playOnDemandTrack"), events().drop(1).map { it.first })
        // events()[7] is the seventh control event, playPopupTrack, and its data is JSON that
        // holds the item's id.
        assertTrue((events()[7].second as String).contains("\"id\":\"Card-pop-up-feed-card:1\""))
    }

    @Test
    fun `player state from JS sets the session's metadata and playback state`() {
        DataManager.updateItem(Item(id = "clip-1", clip = Clip("https://a/clip-1.mp3", 754.0, "clip-1", "Clip", "", null, null, null, null)))
        // The queue holds a null, an entry without an id and other ids around clip-1. The metadata
        // follows clip-1, the current track, and its clip's 754 s becomes 754_000 ms.
        playerState("queue" to listOf(null, mapOf("title" to "no id"), mapOf("id" to "clip-0"),
            mapOf("id" to "clip-1", "title" to "Clip", "description" to "Breakfast", "artwork" to "https://a/art.jpg"), mapOf("id" to "clip-2")),
            "currentTrackId" to "clip-1", "currentTrackIndex" to 1, "playbackState" to "STATE_PLAYING")
        val metadata = session().metadata
        assertEquals("Clip", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("Breakfast", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertEquals("https://a/art.jpg", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
        assertEquals(754_000L, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        var state = session().playbackState
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.state)
        // While playing, the session offers play-pause, pause, stop, skip to next and skip to
        // previous.
        assertEquals(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_STOP or
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, state.actions)

        // The live show lasts 10800 s, and the live queue entry takes its duration from it as
        // 10_800_000 ms.
        DataManager.updateLiveShow(Show(null, null, "mornings", null, Show.TimeInfo("10800", "2026-12-10T12:00+08:00", "2026-12-10T09:00+08:00"), "Mornings"))
        playerState("queue" to listOf(mapOf("id" to "liveShow", "title" to "Mornings", "isLiveStream" to true)),
            "currentTrackId" to "liveShow", "currentTrackIndex" to 0, "playbackState" to "STATE_PAUSED")
        assertEquals(10_800_000L, session().metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        state = session().playbackState
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state.state)
        // While paused, the session offers only play and stop.
        assertEquals(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_STOP, state.actions)
        assertTrue(state.position >= 0)

        playerState("queue" to emptyList<Any>())
        // An empty queue puts the session into the error state.
        assertEquals(PlaybackStateCompat.STATE_ERROR, session().playbackState.state)
    }

    @Test
    fun `live playback position counts from the start time`() {
        // A start time of 05:00 at +08:00 is 21:00 UTC and the fixed clock reads 21:30 UTC, so the
        // live position is 30 minutes, 1_800_000 ms; a stream that is not live gives 0.
        service.startTime = ZonedDateTime.parse("2026-12-10T05:00+08:00")
        val clock = Clock.fixed(Instant.parse("2026-12-09T21:30:00Z"), ZoneOffset.UTC)
        assertEquals(1_800_000L, service.getPlaybackPosition(true, clock))
        assertEquals(0L, service.getPlaybackPosition(false, clock))
    }
}
