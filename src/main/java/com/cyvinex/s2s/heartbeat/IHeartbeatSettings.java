package com.cyvinex.s2s.heartbeat;

/**
 * Heartbeat settings.
 */
public interface IHeartbeatSettings {
    // automatic heartbeats triggered by a timer
    boolean enabled();

    /**
     Intervals array of sending Heartbeat Events.
     The last item of the array will be used as the interval every [last_item]` seconds
     [20, 40, 100] -> at 20s, 60s and 160s, then every 100s (at 260s, etc.)
     */
    int[] interval();

    /**
     Maximum amount of Heartbeat Events that should be sent.
     0 disables the maximum
     */
    int maximum();
}
