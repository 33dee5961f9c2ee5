/*
 * Runs S2SExtension against local test servers with a SimulatedPlayer and a lifecycle that only
 * the test moves, then checks which events reach the tracking server. Each test moves the
 * lifecycle, changes player fields and calls expect. expect advances the main looper in 500 ms
 * ticks and compares the new tracked events, sorted, with the expected list. Setup has to start
 * the servers before it builds the extension, because the extension's configuration URL comes from
 * their base URL.
 */
package com.cyvinex.s2s.s2sExtension;

import static com.renvolia.TestSupport.trackedSummary;
import static com.renvolia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.cyvinex.s2s.s2sagent.S2SConfig;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.BaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import servers.StationServers;

@RunWith(RobolectricTestRunner.class)
public class S2SExtensionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SimulatedPlayer player = new SimulatedPlayer(context);
    /**
     * The tests cast getLifecycle() back to LifecycleRegistry to send ON_START and ON_STOP to this
     * owner.
     */
    private final LifecycleOwner owner = new LifecycleOwner() {
        private final LifecycleRegistry registry = new LifecycleRegistry(this);

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    };
    private StationServers servers;
    private S2SExtension extension;

    @Before
    public void start() throws Exception {
        servers = StationServers.start(0);
        // Map.of gives an immutable map, so the custom parameters are copied into a HashMap.
        ContentMetadata metadata = new ContentMetadata(new HashMap<>(Map.of("show", "drive")));
        metadata.setContentId("episode");
        extension = new S2SExtension(new S2SConfig(servers.baseUrl() + "/sensic/s2s-android.json", "media", true, null),
                metadata, context);
        extension.bindPlayer(player, owner);
    }

    @After
    public void stop() {
        servers.stop();
    }

    /**
     * One tick of simulated time: the position grows by 500 ms only while the player is playing
     * and not buffering, then the main looper runs whatever is due in the next 500 ms.
     */
    private void tick() {
        if (player.playing && !player.buffering) {
            player.position += 500;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The events that the next ticks send, in any order between the two agents. */
    private void expect(int ticks, String... events) {
        int before = servers.getTrackedEvents().size();
        for (int i = 0; i < ticks; i++) {
            tick();
        }
        // Waits for at least as many new events as expected; the slice then takes everything after
        // the earlier count, so an extra event that has arrived fails the comparison.
        waitUntil(() -> servers.getTrackedEvents().size() >= before + events.length);
        List<String> sent = new ArrayList<>(trackedSummary(servers).subList(before, servers.getTrackedEvents().size()));
        List<String> expected = new ArrayList<>(Arrays.asList(events));
        // Sorting both lists in natural order makes the comparison ignore the order in which the
        // content and ad agents send.
        sent.sort(null);
        expected.sort(null);
        assertEquals(expected, sent);
    }

    @Test
    public void measuresContentThroughSpeedVolumeSeeksBufferingAndTheBackground() {
        ((LifecycleRegistry) owner.getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_START);
        player.playing = true;
        expect(2, "play episode");
        player.volume = 80;
        expect(1, "volume episode");
        player.speed = 1.5f;
        // A speed change ends the current measurement and starts a new one within the same tick.
        expect(1, "stop episode", "play episode");
        // A 5 s jump, beyond the tick's 500 ms, sends a stop on this tick and a play on the next
        // one.
        player.position += 5_000;
        expect(1, "stop episode");
        expect(1, "play episode");
        player.buffering = true;
        expect(1, "stop episode");
        player.buffering = false;
        expect(1, "play episode");
        ((LifecycleRegistry) owner.getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        expect(1, "stop episode");
    }

    @Test
    public void switchesToTheAdAgentForNativeAndImaAds() {
        extension.activateNativeAdSupport();
        ((LifecycleRegistry) owner.getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_START);
        player.playing = true;
        expect(2, "play episode");
        // Kept so the content position can be restored after each ad, which starts from 0.
        long contentPosition = player.position;
        player.setPlayingAd(true);
        player.position = 0;
        expect(1, "stop episode", "play ad");
        player.setPlayingAd(false);
        player.position = contentPosition;
        expect(2, "stop ad", "play episode");

        List<AdEvent.AdEventListener> listeners = new ArrayList<>();
        // A proxy manager that only records the listeners passed to addAdEventListener; every
        // other call returns null.
        BaseManager adsManager = (BaseManager) Proxy.newProxyInstance(BaseManager.class.getClassLoader(),
                new Class<?>[]{BaseManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addAdEventListener")) {
                        listeners.add((AdEvent.AdEventListener) args[0]);
                    }
                    return null;
                });
        extension.activateGoogleIMASupport(adsManager);
        // The first recorded listener is the one the extension registered: STARTED switches to the
        // ad agent, and COMPLETED switches back to content.
        listeners.get(0).onAdEvent(adEvent(AdEvent.AdEventType.STARTED));
        player.position = 0;
        expect(1, "stop episode", "play ad");
        listeners.get(0).onAdEvent(adEvent(AdEvent.AdEventType.COMPLETED));
        player.position = contentPosition;
        expect(2, "stop ad", "play episode");
    }

    /**
     * An AdEvent that answers getType with the given type and returns null for every other method.
     */
    private static AdEvent adEvent(AdEvent.AdEventType type) {
        return (AdEvent) Proxy.newProxyInstance(AdEvent.class.getClassLoader(), new Class<?>[]{AdEvent.class},
                (proxy, method, args) -> method.getName().equals("getType") ? type : null);
    }
}
