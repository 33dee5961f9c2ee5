package com.cyvinex.s2s.heartbeat;

/**
 * Plain settings: an on/off switch, interval lengths in seconds, and a heartbeat cap where 0 means
 * no cap.
 */
public class HeartbeatSettings {
    public boolean enabled;
    public Long[] interval;
    public int maximum;

    public HeartbeatSettings(boolean enabled, Long[] interval, int maximum) {
        this.enabled = enabled;
        this.interval = interval;
        this.maximum = maximum;
    }
}
