package com.cyvinex.s2s.collector;

import com.cyvinex.s2s.heartbeat.IHeartbeatSettings;

/**
 * The heartbeat settings of the agent's configuration, as its JSON holds them.
 */
public class SegmentConfig implements IHeartbeatSettings {
    private boolean enabled;
    private int[] interval = new int[0];
    private int maximum;

    @Override
    public boolean enabled() {
        return enabled;
    }

    @Override
    public int[] interval() {
        return interval;
    }

    @Override
    public int maximum() {
        return maximum;
    }
}
