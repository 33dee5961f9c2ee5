/*
 * Reports live audio stream playback from React Native to an S2SAgent, which is built
 * asynchronously from environment values requested in the constructor. Calls that arrive before
 * the agent exists are queued under a shared lock and replayed in arrival order once it is
 * created. Later calls run at once on the caller's thread.
 */
package com.dranenor.module;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.cyvinex.s2s.s2sagent.S2SAgent;
import com.dranenor.auto.data.EnvHelper;
import com.dranenor.auto.data.EnvKey;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SensicModule extends ReactContextBaseJavaModule {

    private S2SAgent agent;
    /**
     * Holds tracking calls made while agent is still null; guarded by lock and drained once by the
     * environment callback.
     */
    private final List<Runnable> pendingActions = new ArrayList<>();
    private final Object lock = new Object();

    /**
     * The XXX offset prints Z for UTC and otherwise a form such as +10:00.
     */
    private static final DateTimeFormatter ISO_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    public SensicModule(ReactApplicationContext context) {
        super(context);
        initializeAgent();
    }

    private void initializeAgent() {
        EnvHelper.INSTANCE.getAsync(
                Arrays.asList(EnvKey.SENSIC_BASE_URL, EnvKey.BRAND_NAME),
                env -> {
                    String baseUrl = env.get(EnvKey.SENSIC_BASE_URL);
                    String brandName = env.get(EnvKey.BRAND_NAME);
                    String s2sConfigurationUrl = baseUrl + "/s2s-android.json";

                    // Create the agent and take over queued actions under the lock, run them outside it
                    List<Runnable> actions;
                    synchronized (lock) {
                        agent = new S2SAgent(
                                s2sConfigurationUrl,
                                "nine_" + brandName + "_audio_android",
                                getReactApplicationContext()
                        );
                        actions = new ArrayList<>(pendingActions);
                        pendingActions.clear();
                    }
                    for (Runnable action : actions) {
                        action.run();
                    }
                });
    }

    /**
     * Because the null check and the drain in initializeAgent share lock, each action is either
     * queued before the drain or finds agent set, so none is lost.
     */
    private void runWhenReady(Runnable action) {
        synchronized (lock) {
            if (agent == null) {
                pendingActions.add(action);
                return;
            }
        }
        action.run();
    }

    @Override
    public String getName() {
        return "SensicModule";
    }

    @ReactMethod
    public void trackLiveStream(String streamId) {
        // Taken at call time, not when a queued action finally runs, so a late agent still gets
        // the real start.
        String startTime = ZonedDateTime.now().format(ISO_FORMATTER);

        runWhenReady(() -> {
            Map<String, String> params = new HashMap<>();
            agent.playStreamLive("talk", startTime, 0, streamId, params);
        });
    }

    @ReactMethod
    public void stopLiveStream() {
        // Routed through the queue so a stop issued before setup replays after any earlier queued
        // start.
        runWhenReady(() -> agent.stop());
    }
}
