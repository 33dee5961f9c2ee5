/*
 * Reports playback of a bound player to measurement agents: one agent for content, plus an
 * optional second agent for ads. A main-looper loop polls the PlayerBinding every 500 ms and
 * compares each reading with the previous tick. From that it decides whether each agent gets a
 * play, a stop, a volume update or a restart after a speed change. The lastAdEvent and
 * lastContentEvent fields record the last event sent to each agent, so a play or stop goes out
 * only on a change of state. bindPlayer must come before setParameters and the ad activation
 * methods, because all of them read playerBinding.
 */
package com.cyvinex.s2s.s2sExtension;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.cyvinex.s2s.s2sagent.S2SAgent;
import com.cyvinex.s2s.s2sagent.S2SConfig;
import com.google.ads.interactivemedia.v3.api.BaseManager;

import java.util.HashMap;
import java.util.Map;

public class S2SExtension {

    private final S2SConfig config;
    private HashMap<String, String> customParams;
    private String streamId;
    private PlayerBinding playerBinding;
    /**
     * Created in every constructor, so it is never null here.
     */
    protected S2SAgent contentAgent;
    /**
     * Null until one of the activate methods runs; stopAgents and flushStorage check for that.
     */
    protected S2SAgent adAgent;
    private String contentId;
    private final String adContentId;
    private double currentPlayPositionSeconds;
    private double lastPlayPositionSeconds;
    private double lastAdPlayPositionSeconds;
    /**
     * Wall-clock time of the last ad play; ad stop durations and the ad position callback are
     * measured from it.
     */
    long lastMillisecondsPlayAd = 0;
    /**
     * Signed seconds moved since the previous tick, set by isHugeTimeJump and reset to 0 once a
     * jump is handled; while positive, the content position callback reports the pre-jump
     * position.
     */
    private double timeJumpSeconds;
    private Handler timeObserver;
    /**
     * Sets both the polling period and the seek threshold (3 × 0.5 s = 1.5 s).
     */
    private final Long timerIntervalMS = 500L;
    private final Context context;
    private SensicEvent lastAdEvent;
    private SensicEvent lastContentEvent;
    private float currentPlaybackSpeed;
    private int currentVolume;
    /**
     * Set on ON_STOP; the next tick sees it, stops both agents, flushes their storage and ends the
     * loop.
     */
    private boolean appWentToBackground = false;
    /**
     * Records whether the last content play was live, which picks the stop form in stopAgents.
     */
    private boolean isLive = false;
    private String streamStart;

    public S2SExtension(@NonNull S2SConfig config, @NonNull ContentMetadata contentMetadata, @NonNull Context context) {
        // Both start as stop, so the first playing tick sends a play.
        this.lastAdEvent = this.lastContentEvent = SensicEvent.stop;
        this.contentId = contentMetadata.getContentId();
        this.adContentId = "ad";
        this.customParams = contentMetadata.getCustomParams();
        this.config = config;
        this.context = context.getApplicationContext();
        this.streamStart = contentMetadata.getStreamStart();
        this.contentAgent = new S2SAgent(config.getUrl(),
                config.getMediaId(),
                config.getOptin(),
                config.getExtID(),
                context.getApplicationContext());
    }

    /**
     * Leaves streamStart null, so live plays pass null until setParameters(ContentMetadata) sets
     * it.
     */
    @Deprecated
    public S2SExtension(@NonNull S2SConfig config, @NonNull String contentId,
                        @NonNull HashMap<String, String> customParams, @NonNull Context context) {
        this.lastAdEvent = this.lastContentEvent = SensicEvent.stop;
        this.contentId = contentId;
        this.adContentId = "ad";
        this.customParams = customParams;
        this.config = config;
        this.context = context.getApplicationContext();
        this.contentAgent = new S2SAgent(config.getUrl(),
                config.getMediaId(),
                config.getOptin(),
                config.getExtID(),
                context.getApplicationContext());
    }

    /**
     * Runs on every ON_START, so a session that returns from the background begins again from
     * position 0 with no agent playing.
     */
    private void prepare() {
        this.currentPlayPositionSeconds = 0;
        this.lastPlayPositionSeconds = 0;
        this.lastAdEvent = this.lastContentEvent = SensicEvent.stop;
        this.currentVolume = 0;
        this.currentPlaybackSpeed = 1.0f;
    }

    private void postTimeHandler() {
        if (timeObserver != null) {
            timeObserver.removeMessages(0);
        }
        // The loop reads this field, so the player binding is always polled on the main thread.
        this.timeObserver = new Handler(Looper.getMainLooper());
        timeObserver.postDelayed(this::observeTime, 0);
    }

    /**
     * Each call schedules one tick 500 ms ahead, and the tick calls observeTime again. The loop
     * goes on until the app is in the background or the player is dead. While the player buffers
     * or is idle, the agents are stopped but polling goes on, and position tracking is skipped.
     */
    private void observeTime() {
        final Handler handler = timeObserver;
        handler.postDelayed(() -> {
            if (appWentToBackground) {
                stopAgents();
                flushStorage();
                return;
            }
            if (playerBinding.isPlayerDead()) {
                stopAgents();
                flushStorage();
                return;
            }
            if (playerBinding.isBufferingOrIdle()) {
                stopAgents();
                observeTime();
                return;
            }
            // Negative positions clamp to 0, then milliseconds become seconds, e.g. 12345 ->
            // 12.345.
            this.currentPlayPositionSeconds = Math.max(playerBinding.getCurrentPosition(), 0) / 1000.0;
            playbackSpeedChecker();
            volumeChecker();
            checkStream();
            // Updated only after checkStream, so the jump test compares against the previous tick.
            lastPlayPositionSeconds = currentPlayPositionSeconds;
            if (playerBinding.isPlayingAd()) {
                lastAdPlayPositionSeconds = currentPlayPositionSeconds;
            }
            observeTime();
        }, timerIntervalMS);
    }

    private void playbackSpeedChecker() {
        // Restarts content with fresh options only while content is playing; the speed is recorded
        // either way, so a change made while stopped causes no restart later.
        if (this.currentPlaybackSpeed != playerBinding.getPlayBackSpeed() && lastContentEvent == SensicEvent.play) {
            contentAgent.stop();
            if (playerBinding.isLiveStream()) {
                long liveOffsetMs = playerBinding.getCurrentLiveOffsetMs();
                contentAgent.playStreamLive(contentId, streamStart, (int) liveOffsetMs, playerBinding.getVideoURL(), getOptions(), customParams);
            } else contentAgent.playStreamOnDemand(contentId, playerBinding.getVideoURL(), getOptions(), customParams);
        }
        this.currentPlaybackSpeed = playerBinding.getPlayBackSpeed();
    }

    private void volumeChecker() {
        // The new volume goes to the agent as a decimal string.
        if (this.currentVolume != playerBinding.getVolume()
                && lastContentEvent == SensicEvent.play) contentAgent.volume("" + playerBinding.getVolume());
        this.currentVolume = playerBinding.getVolume();
    }


    /**
     * The checks run in order: seek, not playing, ad, then content. On a seek the method stops the
     * agents and returns; play resumes on the next steady tick. Example: last position 10.0, now
     * 40.0, jump 30 >= 1.5, so content stops at 10000 ms. The next tick reads 40.5, a jump of 0.5,
     * and content plays again.
     */
    private void checkStream() {
        if (isHugeTimeJump()) {
            if (lastAdEvent == SensicEvent.play) {
                // The argument is the milliseconds elapsed since the ad play was sent.
                adAgent.stop(System.currentTimeMillis() - lastMillisecondsPlayAd);
                lastAdEvent = SensicEvent.stop;
            }
            if (lastContentEvent == SensicEvent.play) {
                contentAgent.stop((long) (this.lastPlayPositionSeconds * 1000));
                lastContentEvent = SensicEvent.stop;
            }
            timeJumpSeconds = 0;
            return;
        }
        if (!playerBinding.isPlaying()) {
            stopAgents();
            return;
        }

        // During an ad, content is stopped and the ad agent plays under the stream id with "ads"
        // appended.
        if (playerBinding.isPlayingAd()) {
            if (lastContentEvent == SensicEvent.play) {
                contentAgent.stop();
                lastContentEvent = SensicEvent.stop;
            }
            if (lastAdEvent != SensicEvent.play) {
                lastMillisecondsPlayAd = System.currentTimeMillis();
                adAgent.playStreamOnDemand(adContentId, streamId + "ads", getOptions(), this.customParams);
                lastAdEvent = SensicEvent.play;
            }
            return;
        }

        // Back in content, any running ad is closed before content starts.
        if (lastAdEvent == SensicEvent.play) {
            adAgent.stop(System.currentTimeMillis() - lastMillisecondsPlayAd);
            lastAdEvent = SensicEvent.stop;
        }
        if (lastContentEvent != SensicEvent.play) {
            playContentAgent();
            lastContentEvent = SensicEvent.play;
        }
    }

    private void stopAgents() {
        if (lastAdEvent == SensicEvent.play && adAgent != null) {
            adAgent.stop(System.currentTimeMillis() - lastMillisecondsPlayAd);
            lastAdEvent = SensicEvent.stop;
        }
        if (lastContentEvent == SensicEvent.play) {
            // Live content stops without a position; on-demand content stops at the last tick's
            // position in milliseconds.
            if (isLive) contentAgent.stop();
            else contentAgent.stop((long) (lastPlayPositionSeconds * 1000));
            lastContentEvent = SensicEvent.stop;
        }
    }

    // A position change of three timer intervals or more counts as a seek.
    private boolean isHugeTimeJump() {
        // During an ad the jump is measured against the last ad position, otherwise against the
        // last content position.
        this.timeJumpSeconds = playerBinding.isPlayingAd()
                ? this.currentPlayPositionSeconds - this.lastAdPlayPositionSeconds
                : this.currentPlayPositionSeconds - this.lastPlayPositionSeconds;
        return Math.abs(this.timeJumpSeconds) >= 3 * (timerIntervalMS / 1000.0);
    }

    private void playContentAgent() {
        if (playerBinding.isLiveStream()) {
            long liveOffsetMs = playerBinding.getCurrentLiveOffsetMs();
            // The live offset is truncated to int milliseconds.
            contentAgent.playStreamLive(contentId, streamStart, (int) liveOffsetMs, streamId, getOptions(), customParams);
            isLive = true;
        } else {
            contentAgent.playStreamOnDemand(contentId, streamId, getOptions(), customParams);
            isLive = false;
        }
        lastContentEvent = SensicEvent.play;
    }

    /**
     * Built fresh on each call with values as strings, e.g. speed 1.5 gives "1.5".
     */
    private Map<String, String> getOptions() {
        Map<String, String> options = new HashMap<>();
        options.put("volume", "" + playerBinding.getVolume());
        options.put("speed", "" + playerBinding.getPlayBackSpeed());
        return options;
    }

    private void flushStorage() {
        if (adAgent != null) adAgent.flushEventStorage();
        if (contentAgent != null) contentAgent.flushEventStorage();
    }

    /**
     * Uses the video URL when it is non-empty, or else a random number string, so each call
     * without a URL yields a different id.
     */
    private String getStreamId() {
        if (playerBinding.getVideoURL() != null && !playerBinding.getVideoURL().isEmpty()) {
            return playerBinding.getVideoURL();
        }
        return "" + Math.random();
    }

    /**
     * Also recomputes streamId from the bound player, so bindPlayer must have run first.
     */
    public void setParameters(@NonNull ContentMetadata contentMetadata) {
        this.contentId = contentMetadata.getContentId();
        this.customParams = contentMetadata.getCustomParams();
        this.streamStart = contentMetadata.getStreamStart();
        this.streamId = getStreamId();
    }

    @Deprecated
    public void setParameters(@NonNull String contentId,
                              @NonNull HashMap<String, String> customParams) {
        this.contentId = contentId;
        this.customParams = customParams;
        this.streamId = getStreamId();
    }

    public void bindPlayer(@NonNull PlayerBinding playerBinding, @NonNull LifecycleOwner lifecycleOwner) {
        this.playerBinding = playerBinding;
        this.streamId = getStreamId();
        // While a forward jump is pending, the content position stays at the pre-jump position in
        // milliseconds; otherwise the player's own callback supplies it.
        this.contentAgent.setStreamPositionCallback(() -> {
            if (this.timeJumpSeconds > 0) return (int) (this.lastPlayPositionSeconds * 1000);
            else return this.playerBinding.getStreamPositionCallback().onCallback();
        });
        lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            // ON_START resets state and restarts the loop; ON_STOP only raises the flag, and the
            // loop ends itself on its next tick.
            if (event == Lifecycle.Event.ON_START) {
                appWentToBackground = false;
                prepare();
                postTimeHandler();
            } else if (event == Lifecycle.Event.ON_STOP) appWentToBackground = true;
        });
    }

    /**
     * Creates the ad agent with the same config as content; its position is the milliseconds since
     * the ad play. Needs bindPlayer first.
     */
    public void activateNativeAdSupport() {
        this.adAgent = new S2SAgent(config.getUrl(),
                config.getMediaId(),
                config.getOptin(),
                config.getExtID(),
                this.context);
        this.adAgent.setStreamPositionCallback(() -> (int) (System.currentTimeMillis() - this.lastMillisecondsPlayAd));
        this.adAgent.setExtensionVersion("1.18.2");
        this.playerBinding.activateAdSupport();
    }

    /**
     * Same ad agent setup as native support, but the IMA manager goes to the binding.
     */
    public void activateGoogleIMASupport(@NonNull BaseManager adsManager) {
        this.adAgent = new S2SAgent(config.getUrl(),
                config.getMediaId(),
                config.getOptin(),
                config.getExtID(),
                this.context);
        this.adAgent.setStreamPositionCallback(() -> (int) (System.currentTimeMillis() - lastMillisecondsPlayAd));
        this.adAgent.setExtensionVersion("1.18.2");
        this.playerBinding.activateGoogleIMASupport(adsManager);
    }
}
