/*
 * Drives the S2S extension with a SimulatedPlayer and a hand-made lifecycle, using Robolectric's
 * main looper as the clock. The extension loads its configuration from the local servers, is bound
 * to the player and owner, and gets ad support before the lifecycle is started. The play helper
 * moves the player's position and the looper forward together. Each phase therefore gives the
 * extension's timer real ticks in which to see play, pause, an ad break and the return to content.
 * After ON_STOP one more tick runs, then the run waits for the tracked events and prints them.
 */
package examples;

import static com.renvolia.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.cyvinex.s2s.s2sExtension.ContentMetadata;
import com.cyvinex.s2s.s2sExtension.S2SExtension;
import com.cyvinex.s2s.s2sExtension.SimulatedPlayer;
import com.cyvinex.s2s.s2sagent.S2SConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import servers.StationServers;

/**
 * The Sensic S2S SDK measuring a bound player: played, paused, sent to an ad and back, then to the background.
 * Run: mvn -q test -Dtest=SensicExample
 */
@RunWith(RobolectricTestRunner.class)
public class SensicExample {

    @Test
    public void run() throws Exception {
        StationServers servers = StationServers.start(0);
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array breaks the cycle: the registry needs the owner, and the anonymous
        // owner needs the registry, which it can only reach through an effectively final variable.
        LifecycleRegistry[] lifecycle = new LifecycleRegistry[1];
        LifecycleOwner owner = new LifecycleOwner() {
            @NonNull
            @Override
            public Lifecycle getLifecycle() {
                return lifecycle[0];
            }
        };
        lifecycle[0] = new LifecycleRegistry(owner);

        ContentMetadata metadata = new ContentMetadata(new HashMap<>(Map.of("show", "drive")));
        metadata.setContentId("drive-full-show");
        // The configuration URL points at the local servers, so the extension's configuration and
        // tracking requests both go to them.
        S2SExtension extension = new S2SExtension(new S2SConfig(servers.baseUrl() + "/sensic/s2s-android.json",
                "nine_6pr_audio_android", true, null), metadata, context);
        SimulatedPlayer player = new SimulatedPlayer(context);
        // Binding and ad support come before ON_START, so the extension is fully set up when the
        // lifecycle starts.
        extension.bindPlayer(player, owner);
        extension.activateNativeAdSupport();
        lifecycle[0].handleLifecycleEvent(Lifecycle.Event.ON_START);

        // Traced through play, the position goes to 1500 after three playing ticks, stays at 1500
        // over two paused ticks, and reaches 2500 after two more playing ticks.
        player.playing = true;
        play(player, 3);
        player.playing = false;
        play(player, 2);
        player.playing = true;
        play(player, 2);
        // The content position, 2500 here, is saved so it can be restored after the ad, which
        // counts from 0 and reaches 2000 over four ticks.
        long contentPosition = player.position;
        player.setPlayingAd(true);
        player.position = 0;
        play(player, 4);
        player.setPlayingAd(false);
        // Back in content from 2500, three ticks bring the position to 4000.
        player.position = contentPosition;
        play(player, 3);
        lifecycle[0].handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // The player still reports playing after ON_STOP, so this last tick takes the position to
        // 4500 while the app is in the background.
        play(player, 1);

        // The run waits for at least eight events, then sleeps 500 ms so that any events still in
        // flight are also printed.
        waitUntil(() -> servers.getTrackedEvents().size() >= 8);
        Thread.sleep(500);
        System.out.println("S2S events received:");
        for (String event : servers.getTrackedEvents()) {
            System.out.println("  " + event);
        }
        servers.stop();
    }

    /** The extension's timer ticks every 500 ms; a playing player moves on as much. */
    private static void play(SimulatedPlayer player, int ticks) {
        // Each tick first moves a playing player by 500 ms, then idles the main looper by 500 ms
        // so that timers due in that window run. For example, play(player, 3) while playing adds
        // 1500 ms of position and 1500 ms of looper time.
        for (int i = 0; i < ticks; i++) {
            if (player.playing) {
                player.position += 500;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }
}
