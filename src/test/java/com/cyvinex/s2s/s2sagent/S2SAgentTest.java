/*
 * Drives S2SAgent against local test servers that serve its configuration and record tracked
 * events. The first test checks that calls made before the configuration loads are held, then sent
 * in order with the agent's ids and options. The second checks that heartbeats follow the
 * configured intervals on the main looper's clock. The third checks that a failed send is kept and
 * sent on flush, while an older heartbeat is dropped.
 */
package com.cyvinex.s2s.s2sagent;

import static com.renvolia.TestSupport.trackedEvents;
import static com.renvolia.TestSupport.trackedSummary;
import static com.renvolia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import servers.StationServers;

@RunWith(RobolectricTestRunner.class)
public class S2SAgentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StationServers servers;
    private S2SAgent agent;

    @Before
    public void start() throws Exception {
        servers = StationServers.start(0);
        // Opt-in true and one external id, both of which appear under the play event's user
        // object.
        agent = new S2SAgent(servers.baseUrl() + "/sensic/s2s-android.json", "media", true,
                Map.of("custom", "user-1"), context);
    }

    @After
    public void stop() {
        servers.stop();
    }

    @Test
    public void eventsWaitForTheConfigurationThenReachTheTrackingUrl() {
        Map<String, String> options = Map.of("volume", "80");
        agent.setExtensionVersion("1.18.2");
        agent.playStreamOnDemand("episode", "https://a/episode.mp3", options, new HashMap<>(Map.of("show", "drive")));
        agent.volume("40");
        agent.stop(12_000L);
        // Straight after the calls, nothing has reached the tracking server yet, because the
        // events wait for the configuration.
        assertEquals(0, servers.getTrackedEvents().size());

        waitUntil(() -> servers.getTrackedEvents().size() == 3);
        List<JsonObject> events = trackedEvents(servers);
        assertEquals(List.of("play episode", "volume episode", "stop episode"), trackedSummary(servers));
        JsonObject play = events.get(0);
        assertEquals("media", play.get("mediaId").getAsString());
        assertEquals("https://a/episode.mp3", play.get("streamId").getAsString());
        assertEquals("80", play.getAsJsonObject("options").get("volume").getAsString());
        assertEquals("drive", play.getAsJsonObject("customParams").get("show").getAsString());
        assertEquals("1.18.2", play.get("extensionVersion").getAsString());
        JsonObject user = play.getAsJsonObject("user");
        assertEquals(true, user.getAsJsonObject("privacy").get("providedOptin").getAsBoolean());
        assertEquals("user-1", user.getAsJsonObject("id").getAsJsonObject("external").get("custom").getAsString());
        // The instance id is generated, so only its 36-character length is checked.
        assertEquals(36, user.getAsJsonObject("id").get("instanceid").getAsString().length());
        assertEquals("40", events.get(1).get("volume").getAsString());
        assertEquals(12_000L, events.get(2).get("streamPosition").getAsLong());
    }

    @Test
    public void heartbeatsFollowTheConfiguredIntervalsUpToTheMaximum() throws Exception {
        // Heartbeats run on main-looper time, so idling the shadow looper is what moves them
        // forward.
        agent.playStreamLive("talk", "2026-12-10T09:00:00+08:00", 0, "live", new HashMap<>());
        waitUntil(() -> servers.getTrackedEvents().size() == 1);
        int sent = 1;
        // The gaps of 20, 40 and 100 s give the positions 20_000, 60_000 and 160_000; the 100 s
        // interval then repeats, to 260_000 and 360_000. The sixth idle, 300 s, adds nothing, so
        // min keeps the expected count at 6.
        for (int seconds : new int[]{20, 40, 100, 100, 100, 300}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            int expected = Math.min(++sent, 6);
            waitUntil(() -> servers.getTrackedEvents().size() == expected);
        }
        // A short real wait lets any late extra heartbeat arrive before the exact list is
        // compared.
        Thread.sleep(200);
        assertEquals(List.of("play talk", "heartbeat 20000", "heartbeat 60000", "heartbeat 160000", "heartbeat 260000",
                "heartbeat 360000"), trackedSummary(servers));
    }

    @Test
    public void aFailedSendStaysStoredAndASupersededHeartbeatIsNotSent() throws Exception {
        agent.playStreamLive("talk", "2026-12-10T09:00:00+08:00", 0, "live", new HashMap<>());
        waitUntil(() -> servers.getTrackedEvents().size() == 1);
        servers.trackingDown = true;
        // With tracking down, 60 s of looper time makes the heartbeats at 20_000 and 60_000 due;
        // only the newer one is stored and sent later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(300);
        agent.stop();
        servers.trackingDown = false;
        // The stored heartbeat and the stop go out only on this flush, in the order they were
        // stored.
        agent.flushEventStorage();
        waitUntil(() -> servers.getTrackedEvents().size() == 3);
        assertEquals(List.of("play talk", "heartbeat 60000", "stop talk"), trackedSummary(servers));
    }
}
