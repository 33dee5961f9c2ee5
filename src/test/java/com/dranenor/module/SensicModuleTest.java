/*
 * Checks that a live stream tracked on the Sensic module before any environment is synced is held
 * back rather than lost. Nothing reaches the local station servers until AutoModule receives an
 * environment whose base URLs point at them. Then the play and stop arrive in that order, each
 * carrying the stream's identifiers.
 */
package com.dranenor.module;

import static com.renvolia.TestSupport.jsEnv;
import static com.renvolia.TestSupport.trackedEvents;
import static com.renvolia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import servers.StationServers;

@RunWith(RobolectricTestRunner.class)
public class SensicModuleTest {

    @Test
    public void liveStreamTrackedBeforeTheEnvironmentArrivedRunsOnceTheAgentExists() throws Exception {
        StationServers servers = StationServers.start(0);
        try {
            ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
            SensicModule sensicModule = new SensicModule(reactContext);
            sensicModule.trackLiveStream("https://stream.broadcaster.example/6pr");
            sensicModule.stopLiveStream();
            // The count is read straight after the calls, with no waiting, so any event sent
            // before the sync would already fail here.
            assertEquals(0, servers.getTrackedEvents().size());

            // jsEnv points every base URL at these servers, Sensic's under /sensic and the feeds
            // under /feeds, with BRAND_NAME "6pr".
            new AutoModule(reactContext).syncEnvVars(jsEnv(servers.baseUrl(), "/feeds"));
            // waitUntil idles the main looper between checks, so work that the sync posts there
            // can run; it fails after 10 s.
            waitUntil(() -> servers.getTrackedEvents().size() == 2);
            List<JsonObject> events = trackedEvents(servers);
            assertEquals("play", events.get(0).get("type").getAsString());
            assertEquals("stop", events.get(1).get("type").getAsString());
            for (JsonObject event : events) {
                assertEquals("nine_6pr_audio_android", event.get("mediaId").getAsString());
                assertEquals("talk", event.get("contentId").getAsString());
                assertEquals("https://stream.broadcaster.example/6pr", event.get("streamId").getAsString());
            }
        } finally {
            // Runs even when an assertion or the wait fails, so the servers are always shut.
            servers.stop();
        }
    }
}
