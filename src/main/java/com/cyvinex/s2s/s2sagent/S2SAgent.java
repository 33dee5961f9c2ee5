/*
 * Each public call (play, stop, volume) builds an event map on the caller's thread and appends it
 * to eventStorage. Every append queues a flush on one background thread, which posts the stored
 * events in order to the tracking URL. The configuration arrives on the main thread through
 * onCompletion, which builds the Heartbeat and its validator before publishing config. So a
 * non-null config always means the heartbeat exists. Heartbeat callbacks go through the validator,
 * then through the invalidator, and are stored like any other event. Only the latest heartbeat
 * whose isMostRecent is still true is sent.
 */
package com.cyvinex.s2s.s2sagent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.cyvinex.s2s.builder.request.RequestHeartbeat;
import com.cyvinex.s2s.collector.Config;
import com.cyvinex.s2s.collector.ICollectorConfigCallback;
import com.cyvinex.s2s.collector.SegmentConfig;
import com.cyvinex.s2s.collector.useridrequest.IDRequestBody;
import com.cyvinex.s2s.collector.utils.CollectorSharedPrefs;
import com.cyvinex.s2s.heartbeat.Heartbeat;
import com.cyvinex.s2s.heartbeat.HeartbeatSettings;
import com.cyvinex.s2s.itemValidator.HeartbeatValidator;
import com.cyvinex.s2s.itemValidator.HeartbeatValidatorException;
import com.cyvinex.s2s.processor.HeartbeatInvalidator;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Measures one stream: sends its play, stop, volume and heartbeat events to the configured tracking URL.
 *
 * <p>The configuration is loaded from the config URL off the main thread; events made before it has
 * loaded wait in the event storage, and so do events whose sending failed, until the next flush.
 */
public class S2SAgent implements ICollectorConfigCallback {
    private static final String TAG = "S2SAgent";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String mediaId;
    private final IDRequestBody userId;
    /**
     * The loaded configuration is handed back through this handler, so onCompletion runs on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread runs the config load and every flush in submission order, so two flushes
     * never send at the same time. The thread also does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new Gson();
    /**
     * The list is synchronized because events are added by callers while the executor thread
     * copies and removes them.
     */
    private final List<Object> eventStorage = Collections.synchronizedList(new ArrayList<>());
    private final HeartbeatInvalidator heartbeatInvalidator = new HeartbeatInvalidator();

    /**
     * config is volatile because onCompletion writes it on the main thread and flushEventStorage
     * may read it from any caller.
     */
    private volatile Config config;
    private Heartbeat heartbeat;
    private HeartbeatValidator heartbeatValidator;
    private StreamPositionCallback streamPositionCallback;
    private String extensionVersion = "";

    private boolean isPlaying = false;
    private long playStartUptime = 0L;
    private String presentationId;
    /**
     * Starts at 0 with each new presentation and goes up by one when the same streamId is played
     * again.
     */
    private int segmentNumber = 0;
    /**
     * This holds the latest play's stream parameters. It is kept after stop, so the next play can
     * compare its streamId with it.
     */
    private Map<String, Object> streamParams = new LinkedHashMap<>();

    public S2SAgent(String configUrl, String mediaId, Context context) {
        this(configUrl, mediaId, null, null, context);
    }

    public S2SAgent(String configUrl, String mediaId, Boolean optin, Map<String, String> extID, Context context) {
        this.mediaId = mediaId;
        String instanceId = CollectorSharedPrefs.Companion.getCachedIDOrCreateNew(context.getApplicationContext());
        this.userId = new IDRequestBody(instanceId, optin, true, null, null, null, extID);
        // The load is started last, after mediaId and userId are set, since the loaded
        // configuration may flush events that read them.
        loadConfig(configUrl);
    }

    private void loadConfig(String configUrl) {
        executor.execute(() -> {
            // A response that is not 2xx is turned into an exception, so it ends in the same log
            // line as a network failure.
            try (Response response = httpClient.newCall(new Request.Builder().url(configUrl).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                Config loaded = gson.fromJson(response.body().string(), Config.class);
                mainHandler.post(() -> onCompletion(loaded, true));
            } catch (Exception e) {
                // If loading fails, config stays null, so flushEventStorage returns at once and
                // events only build up in storage.
                Log.e(TAG, "Failed to load the configuration from " + configUrl + ": " + e.getMessage());
            }
        });
    }

    @Override
    public void onCompletion(Config config, boolean configChanged) {
        SegmentConfig segmentConfig = config.getSegmentConfig();
        // The int intervals are widened to boxed longs for HeartbeatSettings, so [10000, 30000]
        // becomes [10000L, 30000L].
        Long[] interval = Arrays.stream(segmentConfig.interval()).asLongStream().boxed().toArray(Long[]::new);
        heartbeat = new Heartbeat(this::onHeartbeat,
                new HeartbeatSettings(segmentConfig.enabled(), interval, segmentConfig.maximum()));
        heartbeatValidator = new HeartbeatValidator(heartbeat);
        // config is set only after heartbeat and heartbeatValidator exist, because play and
        // flushEventStorage treat a non-null config as ready.
        this.config = config;
        // A play that came before the configuration did not start heartbeats; they start here
        // instead.
        if (isPlaying) {
            startHeartbeat();
        }
        // This sends the events stored while the configuration was loading.
        flushEventStorage();
    }

    public void setStreamPositionCallback(StreamPositionCallback streamPositionCallback) {
        this.streamPositionCallback = streamPositionCallback;
    }

    public void setExtensionVersion(String extensionVersion) {
        this.extensionVersion = extensionVersion;
    }

    public void playStreamOnDemand(String contentId, String streamId, Map<String, String> options,
                                   Map<String, String> customParams) {
        play(contentId, streamId, null, 0, options, customParams);
    }

    public void playStreamLive(String contentId, String streamStart, int streamOffset, String streamId,
                               Map<String, String> customParams) {
        playStreamLive(contentId, streamStart, streamOffset, streamId, null, customParams);
    }

    public void playStreamLive(String contentId, String streamStart, int streamOffset, String streamId,
                               Map<String, String> options, Map<String, String> customParams) {
        play(contentId, streamId, streamStart, streamOffset, options, customParams);
    }

    public void stop() {
        // The position is read before stop(long) clears isPlaying, so the fallback clock still
        // gives the elapsed play time rather than 0.
        stop(getStreamPosition());
    }

    public void stop(long streamPosition) {
        // A stop when nothing is playing does nothing, so repeated stops store only one stop
        // event.
        if (!isPlaying) {
            return;
        }
        isPlaying = false;
        // heartbeat is null until the configuration has loaded.
        if (heartbeat != null) {
            heartbeat.stop();
        }
        store(buildEvent("stop", streamPosition));
    }

    public void volume(String volume) {
        Map<String, Object> event = buildEvent("volume", getStreamPosition());
        event.put("volume", volume);
        store(event);
    }

    /**
     * Sends the stored events, in order; an event whose sending fails stays stored, with those after it.
     */
    public void flushEventStorage() {
        // The config is read once into a local, so the queued task sends every event to the same
        // tracking URL.
        final Config current = config;
        if (current == null) {
            return;
        }
        executor.execute(() -> {
            // The task iterates over a copy. Events added meanwhile are picked up by the flush
            // that their own store call queued.
            for (Object event : new ArrayList<>(eventStorage)) {
                Object body = event;
                if (event instanceof RequestHeartbeat) {
                    RequestHeartbeat requestHeartbeat = (RequestHeartbeat) event;
                    // A heartbeat whose isMostRecent is false gets no body and is dropped from
                    // storage without being sent.
                    body = requestHeartbeat.isMostRecent ? requestHeartbeat.getBody() : null;
                }
                // On the first failed send the task stops, leaving this event and all later ones
                // stored. The next store or onCompletion tries them again.
                if (body != null && !send(current.getTrackingUrl(), gson.toJson(body))) {
                    return;
                }
                eventStorage.remove(event);
            }
        });
    }

    private boolean send(String trackingUrl, String json) {
        Request request = new Request.Builder().url(trackingUrl).post(RequestBody.create(JSON, json)).build();
        try (Response response = httpClient.newCall(request).execute()) {
            // A non-2xx answer counts as a failure just like an exception, so the event stays
            // stored.
            return response.isSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to send an event, it stays stored: " + e.getMessage());
            return false;
        }
    }

    private void play(String contentId, String streamId, String streamStart, int streamOffset,
                      Map<String, String> options, Map<String, String> customParams) {
        // Playing while already playing stores a stop event for the previous stream first.
        if (isPlaying) {
            stop();
        }
        // The same streamId continues the presentation with the next segment, and a new one starts
        // a fresh UUID at segment 0. For example, plays of a, a, b give segments 0 and 1, then 0
        // under a new id.
        if (!streamId.equals(streamParams.get("streamId"))) {
            presentationId = UUID.randomUUID().toString();
            segmentNumber = 0;
        } else {
            segmentNumber++;
        }
        streamParams = new LinkedHashMap<>();
        streamParams.put("contentId", contentId);
        streamParams.put("streamId", streamId);
        // For on-demand plays, liveStart is null and liveOffset is 0.
        streamParams.put("liveStart", streamStart);
        streamParams.put("liveOffset", streamOffset);
        streamParams.put("options", options);
        streamParams.put("customParams", customParams);
        isPlaying = true;
        // This uptime is the base of the fallback stream position when no callback is set.
        playStartUptime = SystemClock.uptimeMillis();
        store(buildEvent("play", getStreamPosition()));
        // Before the configuration loads, heartbeat is null; onCompletion starts the heartbeat
        // later if the play is still running.
        if (config != null) {
            startHeartbeat();
        }
    }

    private void startHeartbeat() {
        heartbeat.start();
        try {
            // If the validator refuses the starting position, this is only logged and the
            // heartbeat timer keeps running.
            heartbeatValidator.start(getStreamPosition());
        } catch (HeartbeatValidatorException e) {
            Log.w(TAG, "Heartbeats refused: " + e.getMessage());
        }
    }

    private void onHeartbeat() {
        long streamPosition = getStreamPosition();
        try {
            // A rejected position stores no event and leaves the validator's last position
            // unchanged.
            heartbeatValidator.validate(streamPosition);
        } catch (HeartbeatValidatorException e) {
            Log.w(TAG, "Heartbeat not sent: " + e.getMessage());
            return;
        }
        heartbeatValidator.updateLastPosition(streamPosition);
        RequestHeartbeat requestHeartbeat = new RequestHeartbeat(presentationId, String.valueOf(segmentNumber),
                buildEvent("heartbeat", streamPosition));
        // The invalidator sees the new heartbeat before it is stored, so it can act on the
        // heartbeats already in storage.
        heartbeatInvalidator.onNewHeartbeatGenerated(requestHeartbeat);
        store(requestHeartbeat);
    }

    private long getStreamPosition() {
        if (streamPositionCallback != null) {
            // The player's int position in ms is widened to long. The callback takes precedence
            // over the uptime clock, even when stopped.
            return streamPositionCallback.onCallback();
        }
        // Without a callback, the position is the time elapsed since play, so a play at uptime
        // 10_000 read at 13_500 gives 3500. When not playing it is 0.
        return isPlaying ? SystemClock.uptimeMillis() - playStartUptime : 0L;
    }

    private Map<String, Object> buildEvent(String type, long streamPosition) {
        // A LinkedHashMap keeps insertion order, so Gson writes the keys in this order: type and
        // mediaId first, the stream parameters, then the fixed fields.
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", type);
        event.put("mediaId", mediaId);
        event.putAll(streamParams);
        event.put("streamPosition", streamPosition);
        event.put("presentationId", presentationId);
        event.put("segmentNumber", segmentNumber);
        event.put("extensionVersion", extensionVersion);
        event.put("timestamp", System.currentTimeMillis());
        // The user's id request body goes into every event and is serialized by Gson as a nested
        // object.
        event.put("user", userId);
        return event;
    }

    private void store(Object event) {
        // Every stored event triggers a flush, which also retries any earlier events left after a
        // failure.
        eventStorage.add(event);
        flushEventStorage();
    }
}
