/*
 * Schedules heartbeat callbacks on the main looper from a list of interval lengths in seconds.
 * start() clears any earlier schedule, then posts one-shot timeouts at the running sums of the
 * intervals, and the last of these also begins a repeating timer that uses the final interval.
 * Each firing goes through buildHeartbeatEvent, which counts heartbeats and stops all scheduling
 * once the configured maximum is reached. stop() and isHeartbeatActive share the timeout array and
 * the repeating handler as the record of what is scheduled.
 */
package com.cyvinex.s2s.heartbeat;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;

public class Heartbeat {
    /**
     * Multiplier from interval units to ms, so intervals are treated as seconds.
     */
    protected Long milliseconds = 1000L;
    private final IHeartbeatCallback buildHeartbeat;
    private final HeartbeatSettings heartbeatConfig;
    private int heartbeatNumber = 0;
    private Handler heartbeatInterval;
    private Handler[] timeouts = new Handler[0];

    public Heartbeat(
            IHeartbeatCallback buildHeartbeat,
            HeartbeatSettings heartbeatConfig
    ) {
        this.buildHeartbeat = buildHeartbeat;
        this.heartbeatConfig = heartbeatConfig;
    }

    /**
     * With a maximum of 3, the first three calls count up and run the callback, and the fourth
     * call stops all scheduling instead.
     */
    protected void buildHeartbeatEvent(Heartbeat instance) {
        if (instance.isMaxHeartbeatReached()) {
            instance.stop();
            return;
        }

        instance.heartbeatNumber += 1;
        instance.buildHeartbeat.onCompletion();
    }

    /**
     * @return value in seconds
     */
    public Long getMaxHeartbeatInterval() {
        Long ret = 0L;

        if (isHeartbeatEnabled() && (heartbeatConfig.interval.length > 0 )) {
            for(Long intervalItem: heartbeatConfig.interval) {
                if (intervalItem > ret) {
                    ret = intervalItem;
                }
            }
        }

        return ret;
    }

    public boolean isHeartbeatActive() {
        return !(heartbeatInterval == null && (timeouts == null || timeouts.length <= 0));
    }

    protected boolean isHeartbeatEnabled() {
        return this.heartbeatConfig.enabled;
    }

    protected boolean isMaxHeartbeatReached() {
        return !(heartbeatConfig.maximum == 0) && (heartbeatNumber >= heartbeatConfig.maximum);
    }

    /**
     * Runs fn after ms, then reposts itself, so it repeats until stop() sets heartbeatInterval to
     * null.
     */
    public void observeTime(IHeartbeatCallback fn, Long ms) {
        if (heartbeatInterval == null) {
            return;
        }

        heartbeatInterval.postDelayed(() -> {
            fn.onCompletion();
            observeTime(fn, ms);
        }, ms);
    }

    public void setInterval(IHeartbeatCallback fn, Long ms) {
        heartbeatInterval = new Handler(Looper.getMainLooper());
        observeTime(fn, ms);
    }

    public Handler setTimeout(IHeartbeatCallback fn, Long ms) {
        final Handler timeoutObject = new Handler(Looper.getMainLooper());

        timeoutObject.postAtTime(fn::onCompletion, (SystemClock.uptimeMillis() + ms));

        return timeoutObject;
    }

    public void start() {
        stop();

        if (isHeartbeatEnabled()) {
            int heartbeatsCount = heartbeatConfig.interval.length;
            if (heartbeatsCount < 1) {
                return;
            }

            heartbeatNumber = 0;

            Long[] intervals = heartbeatConfig.interval.clone();
            // This is the last interval, used both for the final timeout and as the repeat period.
            Long firstTimeoutMs = intervals[(intervals.length - 1)];
            Long timeoutCountdownMs = 0L;
            // After stop() this.timeouts is empty, so the copy is all nulls, sized one past the
            // interval count; stop() skips null slots.
            Handler[] timeouts = Arrays.copyOf(this.timeouts, intervals.length + 1);

            for(int index = 0; index < (intervals.length - 1); index++) {
                timeoutCountdownMs += intervals[index];

                timeouts[index] = setTimeout(() -> buildHeartbeatEvent(this), (timeoutCountdownMs * milliseconds));
            }

            timeoutCountdownMs += firstTimeoutMs;

            // Example: intervals {5, 10, 30} give timeouts at 5 s and 15 s, then this one at 45 s,
            // which fires a heartbeat and starts repeating every 30 s.
            timeouts[timeouts.length - 1] = setTimeout(() -> {
                buildHeartbeatEvent(this);
                setInterval(() -> buildHeartbeatEvent(this), (firstTimeoutMs * milliseconds));
            }, (timeoutCountdownMs * milliseconds));

            this.timeouts = timeouts;
        }
    }

    public void stop() {
        for (Handler timeout : timeouts) {
            if (timeout != null) {
                // Posted runnables carry message code 0, so this drops the pending post.
                timeout.removeMessages(0);
            }
        }
        if (heartbeatInterval != null) {
            heartbeatInterval.removeMessages( 0 );
            heartbeatInterval = null;
        }
        timeouts = new Handler[0];
    }
}
