/*
 * Runs the whole app inside Robolectric. It starts the local StationServers, creates
 * AutoMediaBrowserService and waits for its React context before touching any native module. JS's
 * side is played by calling AutoModule and SensicModule directly. Android Auto's side is played
 * through onGetRoot, onLoadChildren and the media session's transport controls. The environment is
 * synced before browsing, and the live measurement is stopped after play and pause. The run then
 * waits for at least two tracked events, prints what JS, the session and the servers received,
 * destroys the service and stops the servers.
 */
package examples

import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.SessionReader
import androidx.media.ResultCollector
import com.dranenor.auto.AutoMediaBrowserService
import com.dranenor.module.AutoModule
import com.dranenor.module.SensicModule
import com.facebook.react.bridge.Arguments
import com.renvolia.TestSupport.jsEnv
import com.renvolia.TestSupport.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import servers.StationServers

/**
 * The app as its hosts drive it: Android creates MainApplication and the service, JS's part goes through the
 * native modules, and Android Auto's part browses and plays. Run: mvn -q test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {

    @Test
    fun run() {
        val servers = StationServers.start(0)
        val controller = Robolectric.buildService(AutoMediaBrowserService::class.java)
        val service = controller.create().get()
        // The React context may only exist after create() returns, so this polls for it;
        // AutoModule.instance is set when the module is constructed and stays null until then.
        waitUntil { service.reactInstanceManager.currentReactContext != null }
        val reactContext = service.reactInstanceManager.currentReactContext!!

        // JS: its environment, then Sensic's live measurement
        AutoModule.instance!!.syncEnvVars(jsEnv(servers.baseUrl(), "/feeds"))
        // The module is looked up on the context just obtained, so the same instance later
        // receives stopLiveStream.
        val sensic = reactContext.getNativeModule(SensicModule::class.java)!!
        sensic.trackLiveStream("https://stream.broadcaster.example/6pr")

        // Android Auto: browse the tree and a show's clips
        println("Root: " + service.onGetRoot("com.google.android.projection.gearhead", 1, null)!!.rootId)
        // Loads one level of children and prints each item indented by depth, then descends into
        // folders. Starting from depth 1, folders at depths 1 and 2 are opened and those at depth
        // 3 are only listed.
        fun browse(parentId: String, depth: Int = 1) {
            val result = ResultCollector<List<MediaBrowserCompat.MediaItem>>(parentId)
            service.onLoadChildren(parentId, result)
            // onLoadChildren can answer later, so this waits both for the result to be sent and
            // for the service to report the app started.
            waitUntil { result.isSent && service.isAppStarted }
            for (item in result.sent!!) {
                println("  ".repeat(depth) + "${item.mediaId}: ${item.description.title} (${item.description.subtitle ?: ""})" +
                    if (item.isBrowsable) " [folder]" else " [playable]")
                if (item.isBrowsable && depth < 3) browse(item.mediaId!!, depth + 1)
            }
        }
        browse("/")
        // A second walk starting at depth 1 lists the clips under this show id, independent of the
        // tree above.
        browse("Card-radio-show:breakfast")

        // Android Auto: play the live show, press pause
        val delegate = AutoMediaBrowserService::class.java.getDeclaredField("mediaSession\$delegate").apply { isAccessible = true }
        // A Kotlin property declared with by lazy is stored in a field named with the $delegate
        // suffix; reading value creates the session if it does not exist yet.
        val session = SessionReader((delegate.get(service) as Lazy<*>).value as MediaSessionCompat)
        // Play and then pause are sent to the session in this order, as a user pressing the two
        // buttons would.
        session.transportControls.onPlayFromMediaId("liveShow", null)
        session.transportControls.onPause()

        // JS: the player's state, then the end of the live measurement
        AutoModule.instance!!.updatePlayerState(Arguments.makeNativeMap(mapOf(
            "queue" to listOf(mapOf("id" to "liveShow", "title" to "Live", "description" to "6PR", "isLiveStream" to true)),
            "currentTrackId" to "liveShow", "currentTrackIndex" to 0, "playbackState" to "STATE_PLAYING")))
        // This ends the measurement started with trackLiveStream earlier in the run.
        sensic.stopLiveStream()
        // Events are posted off the test thread, so the run waits until at least two have reached
        // the servers before reading them.
        waitUntil { servers.trackedEvents.size >= 2 }

        // Each emitted event prints as name(value), with empty parentheses when the value is null.
        println("Events to JS: " + reactContext.emittedEvents.joinToString { "${it.key}(${it.value ?: ""})" })
        val metadata = session.metadata
        // The id, title and artist strings are joined with commas, followed by the duration in
        // milliseconds.
        println("Session metadata: " + listOf(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, MediaMetadataCompat.METADATA_KEY_TITLE,
            MediaMetadataCompat.METADATA_KEY_ARTIST).joinToString { metadata.getString(it) } +
            ", duration " + metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) + " ms")
        println("Session playback state: " + session.playbackState)
        println("S2S events received: ")
        servers.trackedEvents.forEach { println("  $it") }
        // The service is destroyed before the servers stop, so anything it sends while shutting
        // down still has a server to reach.
        controller.destroy()
        servers.stop()
    }
}
