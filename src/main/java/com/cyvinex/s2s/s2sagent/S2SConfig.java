package com.cyvinex.s2s.s2sagent;

import java.util.Map;

/**
 * What an S2SAgent is created with: its configuration URL, media id, and the user's opt-in and external ids.
 */
public class S2SConfig {
    private final String url;
    private final String mediaId;
    private final Boolean optin;
    private final Map<String, String> extID;

    public S2SConfig(String url, String mediaId, Boolean optin, Map<String, String> extID) {
        this.url = url;
        this.mediaId = mediaId;
        this.optin = optin;
        this.extID = extID;
    }

    public String getUrl() {
        return url;
    }

    public String getMediaId() {
        return mediaId;
    }

    public Boolean getOptin() {
        return optin;
    }

    public Map<String, String> getExtID() {
        return extID;
    }
}
