package com.cyvinex.s2s.builder.request;

import java.util.Map;

/**
 * A heartbeat event of one segment of a presentation; only the most recent one of a segment is sent.
 */
public class RequestHeartbeat {
    public boolean isMostRecent = true;
    private final String presentationId;
    private final String segmentNumber;
    private final Map<String, Object> body;

    public RequestHeartbeat(String presentationId, String segmentNumber, Map<String, Object> body) {
        this.presentationId = presentationId;
        this.segmentNumber = segmentNumber;
        this.body = body;
    }

    public String getPresentationId() {
        return presentationId;
    }

    public String getSegmentNumber() {
        return segmentNumber;
    }

    public Map<String, Object> getBody() {
        return body;
    }
}
