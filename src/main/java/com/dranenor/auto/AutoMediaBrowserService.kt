/*
 * Exposes the app's browse tree and transport controls to media clients such as car head units,
 * and bridges a MediaSessionCompat to the React Native side. Browse requests wait until a React
 * context exists. They are then answered from DataManager's item map by picking the items whose
 * parentId equals the requested node; radio-show nodes first go through a coroutine closure, which
 * can build clip folders with addShowClips. Session button presses go out as named events through
 * AutoModule. Player state comes back over EventBus as a ReadableMap and becomes session metadata
 * and playback state. onCreate must run first, because it registers the listeners, activates the
 * session and publishes its token.
 */
package com.dranenor.auto

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.content.Intent

import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat

import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.google.gson.Gson
import com.dranenor.auto.data.DataManager
import com.dranenor.auto.data.models.Clip
import com.dranenor.auto.data.models.ClipType
import com.dranenor.auto.data.models.Item
import com.dranenor.auto.data.models.Track
import com.dranenor.auto.data.util.secondsToHrMin
import com.dranenor.auto.network.refreshData
import com.dranenor.auto.network.startPeriodicUpdates
import com.dranenor.module.AutoModule

import java.time.Clock
import java.time.Duration
import java.time.ZonedDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AutoMediaBrowserService : MediaBrowserServiceCompat() {

    /**
     * Main-dispatcher scope with its own Job, so onDestroy can cancel the closure launched from
     * onCreate in one call; the separate IO scopes made in onAppStarted and processChildren are
     * not tied to it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * Set only at the end of the first refresh-and-send in onAppStarted, so every onLoadChildren
     * call that arrives before then takes the refresh path again.
     */
    var isAppStarted = false
    /**
     * Lookup table keyed by item id, used both for building browse results and for finding a
     * track's clip duration during playback updates.
     */
    var itemMap = DataManager.itemMap
    /**
     * onDestroy emits "disconnected" only while this is true and then clears it, so the event goes
     * out at most once per true value.
     */
    internal var isAutoConnectedEmitted = false
    /**
     * Reference point for live-stream position: getPlaybackPosition measures from it. Starts at
     * service creation and is replaced on each play-from-media-id.
     */
    var startTime: ZonedDateTime? = ZonedDateTime.now()

    /**
     * Last snapshot received in onReceivePlayerMap; updatePlaybackState reads the queue and the
     * index to decide which skip actions to offer.
     */
    private var playerQueue: List<Track> = emptyList()
    private var currentTrackIdFromPlayer: String? = null
    private var currentTrackIndexFromPlayer: Int = -1
    private var currentPlayerState: Int = PlaybackStateCompat.STATE_NONE

    /**
     * Kept in a field so onDestroy can remove the same lambda instance it added; any DataManager
     * change is reported to clients as a change under the root "/" only.
     */
    private val childrenChangedListener: () -> Unit = { notifyChildrenChanged("/") }

    /**
     * Lazy, so the session is built with applicationContext once the service is attached; onCreate
     * is the first place that touches it.
     */
    private val mediaSession: MediaSessionCompat by lazy {
        MediaSessionCompat(applicationContext, "AutoMediaBrowserService")
    }

    /**
     * The cast requires the Application to implement ReactApplication and throws
     * ClassCastException on first access otherwise.
     */
    internal val reactInstanceManager: ReactInstanceManager by lazy {
        (application as ReactApplication).reactNativeHost.reactInstanceManager
    }

    override fun onCreate() {
        super.onCreate()

        // DataManager is initialized before the listener is added, so the listener is not attached
        // to an uninitialized manager.
        DataManager.initialize(baseContext)
        DataManager.addListener(childrenChangedListener)

        // Registering is what lets onReceivePlayerMap receive posted player maps; it is undone in
        // onDestroy.
        EventBus.getDefault().register(this)

        mediaSession.setCallback(object : MediaSessionCompat.Callback() {

            override fun onStop() {
                emitAutoEvent("stop_pressed")
            }

            override fun onPause() {
                emitAutoEvent("pause_pressed")
            }

            override fun onSkipToPrevious() {
                emitAutoEvent("prev_pressed")
            }

            override fun onSkipToNext() {
                emitAutoEvent("next_pressed")
            }

            override fun onPlay() {
                // The player's foreground service is requested before the event is emitted, so the
                // start request comes first when the JS side handles play.
                ensureMusicServiceStarted()
                emitAutoEvent("play_pressed")
            }

            override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
                ensureMusicServiceStarted()

                // Null or unknown ids are ignored. "liveShow" emits playLiveTrack with no payload;
                // an id containing "Card-pop-up-feed-card" emits playPopupTrack; any other known
                // id emits playOnDemandTrack. The last two both carry the item as JSON.
                mediaId?.let { id ->
                    itemMap[id]?.let { item ->
                        if (item.id == "liveShow") {
                            emitAutoEvent("playLiveTrack")
                            // Live position then counts from the show's start. For example, a
                            // start of 10:00 and a clock of 10:25 gives 1,500,000 ms in
                            // getPlaybackPosition.
                            startTime = DataManager.liveShow.timeInfo.getStartTimeInstant()
                        } else if (item.id.contains("Card-pop-up-feed-card")){
                            emitAutoEvent("playPopupTrack", Gson().toJson(item))
                            startTime = ZonedDateTime.now()
                        } else {
                            emitAutoEvent("playOnDemandTrack", Gson().toJson(item))
                            startTime = ZonedDateTime.now()
                        }
                    }
                }
            }
        })

        // The session must be active and its token published before clients can connect;
        // MediaBrowserServiceCompat allows the token to be set only once.
        mediaSession.isActive = true
        sessionToken = mediaSession.sessionToken

        // Started at once, without waiting for the React context.
        startPeriodicUpdates(applicationContext)

        // Runs the block immediately if a React context already exists, otherwise when one is
        // created.
        onReactContextInitialized { reactContext ->
            if (reactContext.currentActivity == null) { // Check if app is in background
                try {
                    val headlessTaskContext = HeadlessJsTaskContext.getInstance(reactContext)
                    headlessTaskContext.startTask(
                        HeadlessJsTaskConfig(
                            "AutoHeadlessInit",
                            Arguments.createMap(), // Empty data map
                            10000, // Timeout for the task in milliseconds
                            true  // Allow task execution while app is in the foreground
                        )
                    )
                } catch (e: Exception) {
                    // A failure here is logged only; the closure below is still launched.
                    Log.e("AutoMediaBrowserService", "[onCreate] Failed to start AutoHeadlessInit task: ${e.message}")
                }
            }
            // Runs on the main scope, so it is cancelled together with serviceScope in onDestroy.
            serviceScope.launch(block = AutoMediaBrowserServiceOnCreateClosure(this@AutoMediaBrowserService))
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        if (isAutoConnectedEmitted) {
            emitAutoEvent("disconnected")
            isAutoConnectedEmitted = false
        }

        serviceScope.cancel()
        DataManager.removeListener(childrenChangedListener)
        EventBus.getDefault().unregister(this) 
        mediaSession.release()
    }

    /**
     * Returns the same root "/" for every caller, ignoring clientPackageName, clientUid and
     * rootHints; the extra tells clients that search is not offered.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        val extras = Bundle().apply {
            putBoolean("android.media.browse.SEARCH_SUPPORTED", false)
        }
        return BrowserRoot("/", extras)
    }

    override fun onLoadChildren(parentId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {
        // The library requires detach() or sendResult() before this method returns; detaching lets
        // the result be sent later from the React callback or a coroutine.
        result.detach()

        onReactContextInitialized { _ ->
            processChildren(parentId, result)
        }
    }

    /**
     * With a live context the action runs synchronously on the calling thread. Otherwise a
     * listener closure is registered, and context creation starts only if it has not already
     * begun, so several waiting callers do not start a second creation.
     */
    private fun onReactContextInitialized(action: (ReactContext) -> Unit) {
        val currentReactContext = reactInstanceManager.currentReactContext

        if (currentReactContext != null) {
            action(currentReactContext)
        } else {
            val reactInstanceEventListener = AutoMediaBrowserServiceOnReactContextInitializedListenerClosure(action, this)
            reactInstanceManager.addReactInstanceEventListener(reactInstanceEventListener)

            if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
                reactInstanceManager.createReactContextInBackground()
            }
        }
    }

    /**
     * Refreshes data on an IO thread, then answers the pending request from the refreshed map; the
     * result is sent from that IO thread.
     */
    private fun onAppStarted(parentId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {
        CoroutineScope(Dispatchers.IO).launch {
            refreshData(applicationContext)
            result.sendResult(buildMediaItems(parentId, itemMap.values.toList()))
            isAppStarted = true
        }
    }

    private fun processChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>
    ) {
        // This check comes first, so until startup finishes even radio-show ids go through the
        // refresh path.
        if (!isAppStarted) {
            onAppStarted(parentId, result)
        }
        // For radio shows, check if they need their children built on demand.
        else if (parentId.startsWith("Card-radio-show:") &&
                 ClipType.suffixes.none { suffix -> parentId.endsWith(suffix) }) {
            CoroutineScope(Dispatchers.IO).launch(
                block = AutoMediaBrowserServiceProcessChildrenClosure(parentId, this, result)
            )
        }
        // Otherwise, the children are already built or it's not a radio show needing special handling.
        // Simply process and send back the existing children.
        else {
            processChildResult(parentId, result)
        }
    }

    // Adds a category folder of clips under the given show item, and the clips inside it.
    internal fun addShowClips(
        parentItemId: String, // e.g., "Card-radio-show:ShowGuid", used to make a unique ID for the clip group folder

        clipType: ClipType, // The type of these clips - used for naming the category
        clips: List<Clip> // The list of actual clip data objects for this category
    ) {
        // Example: parentItemId "Card-radio-show:G1" with key k gives folder id
        // "Card-radio-show:G1_k".
        val categoryItemId = "${parentItemId}_${clipType.key}" // Unique ID for this category/folder

        // substringAfter returns the whole string when the prefix is missing, so showGuid then
        // equals parentItemId.
        val showGuid = parentItemId.substringAfter("Card-radio-show:") // Extract the original show GUID

        // Create or update the category folder
        val categoryItem = Item().apply {
            this.id = categoryItemId
            this.parentId = parentItemId // Parent is the show item
            this.text = clipType.displayName
            this.isBrowseable = true
            // No specific clip associated with the category folder itself, 'clip' can be null
        }
        // The folder is stored before its clips, and each clip's parentId points at it, so
        // browsing the folder id finds them.
        DataManager.updateItem(categoryItem)

        // Add individual clips under this new category folder
        clips.forEach { clipData ->
            val clipItem = Item().apply {
                this.id = clipData.id
                this.parentId = categoryItemId // Parent is now the category folder we just created/updated
                this.text = clipData.title
                this.imgUrl = clipData.image
                // The clip's duration is in seconds; buildMediaItem shows this formatted text as
                // the subtitle.
                this.detailText = secondsToHrMin(clipData.duration)
                this.showId = showGuid
                this.isBrowseable = false // Clips themselves are playable items, not browseable folders
                this.clip = clipData // Store the Clip object for this clipItem
            }
            DataManager.updateItem(clipItem)
        }
    }

    /**
     * Answers synchronously from the current itemMap, with no refresh.
     */
    internal fun processChildResult(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>
    ) {
        result.sendResult(buildMediaItems(parentId, itemMap.values.toList()))
    }

    private fun buildMediaItem(item: Item): MediaBrowserCompat.MediaItem {
        val uri = if (item.id.endsWith("tab", ignoreCase = true)) {
            Uri.parse("android.resource://${applicationContext.packageName}/drawable/${item.id}")
        } else {
            Uri.parse(item.imgUrl)
        }

        // The group title hint lets browsing UIs show items under a section header; items without
        // sectionHeader get an empty extras bundle.
        val extras = Bundle().apply {
            item.sectionHeader?.let {
                putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", it)
            }
        }

        val mediaDescription = MediaDescriptionCompat.Builder()
            .setMediaId(item.id)
            .setTitle(item.text)
            .setSubtitle(item.detailText)
            .setIconUri(uri)
            .setExtras(extras)
            .build()

        // Each item is either a folder that can be browsed or an item that can be played, never
        // both.
        val flag = if (item.isBrowseable) MediaBrowserCompat.MediaItem.FLAG_BROWSABLE else MediaBrowserCompat.MediaItem.FLAG_PLAYABLE

        return MediaBrowserCompat.MediaItem(mediaDescription, flag)
    }

    /**
     * Scans every item on each call; the results keep the iteration order of itemMap.values.
     */
    private fun buildMediaItems(parentId: String, items: List<Item>): List<MediaBrowserCompat.MediaItem> {
        val mediaItems = mutableListOf<MediaBrowserCompat.MediaItem>()

        items
            .filter { it.parentId == parentId }
            .forEach { item ->
                val mediaItem = buildMediaItem(item)
                mediaItems.add(mediaItem)
            }

        return mediaItems
    }

    /**
     * Below API 31 this returns at once. On newer versions MusicService is started in the
     * foreground by class name, and any exception is logged and swallowed so the caller still
     * emits its event.
     */
    private fun ensureMusicServiceStarted() {
        // Only started explicitly on Android 12 (API 31) and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return
        }
        try {
            val intent = Intent()
            intent.setClassName(applicationContext.packageName, "com.doublesymmetry.trackplayer.service.MusicService")
            ContextCompat.startForegroundService(applicationContext, intent)
        } catch (e: Exception) {
            Log.e("AutoMediaBrowserService", "Failed to start MusicService: ${e.message}")
        }
    }

    /**
     * With no AutoModule instance the event is dropped after logging; nothing is queued or
     * retried.
     */
    fun emitAutoEvent(event: String, data: String? = null) {
        val autoModuleInstance = AutoModule.instance
        if (autoModuleInstance != null) {
            autoModuleInstance.sendEvent(event, data)
        } else {
            // AutoModule instance is not yet available. This can happen if AutoModule hasn't been initialized.
            // Log an error so this can be investigated. 
            Log.e("AutoMediaBrowserService", "AutoModule.instance is null when trying to emit event: $event")
        }
    }

    /**
     * For a live stream this gives the milliseconds elapsed since startTime. For example, 12:00:00
     * to a clock of 12:01:30 gives 90,000. Anything else always gives 0.
     */
    fun getPlaybackPosition(
        isLiveStream: Boolean = false,
        clock: Clock = Clock.systemDefaultZone() // Allow a custom clock for testing
    ): Long {
        if (isLiveStream) {
            // Get the current time from the provided clock instance.
            val now = ZonedDateTime.now(clock)
            val duration = Duration.between(startTime!!, now)
            return duration.toMillis()
        }

        // For non-live streams, return 0
        return 0L
    }

    /**
     * Runs on the main thread. It rebuilds the queue, records the current id and index, maps the
     * state string, updates metadata only when the index and id agree, and then publishes the
     * playback state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivePlayerMap(playerMap: ReadableMap) {
        val trackList = mutableListOf<Track>()
        if (playerMap.hasKey("queue") && !playerMap.isNull("queue")) {
            val queueArray = playerMap.getArray("queue")
            queueArray?.let { array ->
                val size = array.size()
                for (i in 0 until size) {
                    val trackMap: ReadableMap? = array.getMap(i)
                    if (trackMap == null) {
                        // Null entries are skipped, so queue positions after a skipped entry move
                        // down by one.
                        Log.w("AutoMediaBrowserService", "TrackMap at index $i is null. Skipping this entry.")
                        continue
                    }

                    val trackId = if (trackMap.hasKey("id") && !trackMap.isNull("id")) trackMap.getString("id") else null
                    if (trackId == null) {
                        Log.w("AutoMediaBrowserService", "Track at index $i in queue is missing an ID. Skipping.")
                        continue
                    }
                    
                    trackList.add(
                        Track(
                            id = trackId,
                            title = if (trackMap.hasKey("title") && !trackMap.isNull("title")) trackMap.getString("title") else null,
                            description = if (trackMap.hasKey("description") && !trackMap.isNull("description")) trackMap.getString("description") else null,
                            artwork = if (trackMap.hasKey("artwork") && !trackMap.isNull("artwork")) trackMap.getString("artwork") else null,
                            isLiveStream = if (trackMap.hasKey("isLiveStream") && !trackMap.isNull("isLiveStream")) trackMap.getBoolean("isLiveStream") else false 
                        )
                    )
                }
            }
        }
        // Replaced as a whole; a missing or null "queue" leaves an empty list.
        playerQueue = trackList

        this.currentTrackIdFromPlayer = if (playerMap.hasKey("currentTrackId") && !playerMap.isNull("currentTrackId")) playerMap.getString("currentTrackId") else null

        // A missing key gives -1, which matches no queue entry.
        this.currentTrackIndexFromPlayer = if (playerMap.hasKey("currentTrackIndex")) playerMap.getInt("currentTrackIndex") else -1

        val playbackStateString = if (playerMap.hasKey("playbackState") && !playerMap.isNull("playbackState")) playerMap.getString("playbackState") else null
        // Queue and ids are already updated at this point; only STATE_ERROR at position 0 is
        // published, and metadata is left unchanged.
        if (playbackStateString == null) {
            Log.e("AutoMediaBrowserService", "Playback state string is null or missing in ReadableMap. Cannot update.")
            updatePlaybackState(PlaybackStateCompat.STATE_ERROR, 0L, false)
            return
        }

        // Both STATE_NONE and STATE_IDLE map to STATE_STOPPED; any unrecognized string becomes
        // STATE_NONE.
        this.currentPlayerState = when (playbackStateString) {
            "STATE_NONE" -> PlaybackStateCompat.STATE_STOPPED
            "STATE_STOPPED" -> PlaybackStateCompat.STATE_STOPPED
            "STATE_PAUSED" -> PlaybackStateCompat.STATE_PAUSED
            "STATE_PLAYING" -> PlaybackStateCompat.STATE_PLAYING
            "STATE_BUFFERING" -> PlaybackStateCompat.STATE_BUFFERING
            "STATE_IDLE" -> PlaybackStateCompat.STATE_STOPPED // Treating IDLE as STATE_STOPPED for MediaSession
            "STATE_CONNECTING" -> PlaybackStateCompat.STATE_BUFFERING // Map connecting to buffering for MediaSession
            else -> PlaybackStateCompat.STATE_NONE
        }

        // Update metadata if current track ID and its details are available
        val currentTrackObj = playerQueue.getOrNull(currentTrackIndexFromPlayer)
        // Metadata changes only when the track at the reported index carries the reported id;
        // otherwise the previous metadata stays on the session.
        if (currentTrackObj != null && currentTrackObj.id == currentTrackIdFromPlayer) {
            val metadataBuilder = MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, currentTrackObj.id)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTrackObj.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentTrackObj.description) // Description is shown as the artist
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, currentTrackObj.artwork)

            // The duration comes from the clip stored in itemMap, if there is one
            val fullItem = itemMap[currentTrackObj.id]
            // Seconds to milliseconds: a 1800-second clip gives 1,800,000. The value is null when
            // the id has no item or the item has no clip.
            val duration = fullItem?.clip?.duration?.times(1000)?.toLong()

            // For a live stream, use the live show's duration. Otherwise, use the track's duration.
            var finalDuration = duration
            if (currentTrackObj.isLiveStream) {
                // For live streams the live show's duration replaces the clip value, even when the
                // clip value is present.
                finalDuration = DataManager.liveShow.timeInfo.getDurationMilliseconds()
            }

            // An unknown duration is published as 0.
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, finalDuration ?: 0L)
            mediaSession.setMetadata(metadataBuilder.build())
        }

        // The position is measured from startTime only when the current track is live; with no
        // matching track it is 0 and not live.
        updatePlaybackState(this.currentPlayerState, getPlaybackPosition(currentTrackObj?.isLiveStream ?: false), currentTrackObj?.isLiveStream ?: false)
    }

    private fun updatePlaybackState(state: Int, position: Long, isLiveStream: Boolean) {
        // Live streams start from STOP and PLAY, other streams from PLAY_PAUSE. When playing,
        // PAUSE is added, plus NEXT if the index is below size-1 and PREVIOUS if it is above 0.
        // For example, queue size 3 at index 1 gets both.
        val baseActions = if (isLiveStream) PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_PLAY else PlaybackStateCompat.ACTION_PLAY_PAUSE

        var actions = baseActions

        if (state == PlaybackStateCompat.STATE_PLAYING) {
            actions = actions or PlaybackStateCompat.ACTION_PAUSE
            if(playerQueue.isNotEmpty() && currentTrackIndexFromPlayer < playerQueue.size - 1) {
                actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            }
            if(playerQueue.isNotEmpty() && currentTrackIndexFromPlayer > 0) {
                actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            }
        } else {
            actions = actions or PlaybackStateCompat.ACTION_PLAY
        }

        val playbackStateBuilder = PlaybackStateCompat.Builder()
            .setActions(actions or PlaybackStateCompat.ACTION_STOP)
            .setState(state, position, 1f)

        val extras = Bundle()
        // The current track id is included only when the player reported one; otherwise the extras
        // bundle is empty.
        currentTrackIdFromPlayer?.let {
            extras.putString("androidx.media.PlaybackStateCompat.Extras.KEY_MEDIA_ID", it)
        }
        playbackStateBuilder.setExtras(extras)

        mediaSession.setPlaybackState(playbackStateBuilder.build())
    }
}
