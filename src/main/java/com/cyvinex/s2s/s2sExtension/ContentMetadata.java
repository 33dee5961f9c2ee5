/*
 * Holds metadata for one piece of content: a content ID, a map of custom string parameters and a
 * stream start value. The getters fill in defaults when the ID or stream start was never set, but
 * return the parameter map exactly as stored.
 */
package com.cyvinex.s2s.s2sExtension;

import java.util.HashMap;

public class ContentMetadata {

    private String contentId;
    private HashMap<String, String> customParams;
    private String streamStart;

    public ContentMetadata(HashMap<String, String> customParams) {
        this.customParams = customParams;
    }

    public String getContentId() {
        // A null ID reads back as "default", so this getter never returns null.
        return contentId != null ? contentId : "default";
    }

    public HashMap<String, String> getCustomParams() {
        return customParams;
    }

    public String getStreamStart() {
        // A null stream start reads back as an empty string rather than null.
        return streamStart != null ? streamStart : "";
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setCustomParams(HashMap<String, String> customParams) {
        this.customParams = customParams;
    }

    public void setStreamStart(String streamStart) {
        this.streamStart = streamStart;
    }
}
