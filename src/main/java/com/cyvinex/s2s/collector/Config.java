package com.cyvinex.s2s.collector;

/**
 * The agent's configuration, loaded as JSON from its configuration URL.
 */
public class Config {
    private String trackingUrl;
    private SegmentConfig segmentConfig = new SegmentConfig();

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public SegmentConfig getSegmentConfig() {
        return segmentConfig;
    }
}
