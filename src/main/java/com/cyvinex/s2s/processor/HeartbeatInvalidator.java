package com.cyvinex.s2s.processor;

import com.cyvinex.s2s.builder.request.RequestHeartbeat;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps track of the most recent heartbeat per segment of a media.
 *
 * <p>This class can identify the previous heartbeat of a segment of a media, and then mark
 * it as invalid (set the property {@code isMostRecent} false).
 */
public class HeartbeatInvalidator {
  private RequestHeartbeat heartbeat;
  private String presentationId;
  private String segmentNumber;
  private final Map<String, Map<String, RequestHeartbeat>> mostRecentHeartbeats =
      new HashMap<>();

  /**
   * Invalidates the most recent heartbeat of a segment of a media.
   * Changes the property {@link RequestHeartbeat#isMostRecent} to {@code false}.
   */
  private void invalidateMostRecentHeartbeat() {
    if (mostRecentHeartbeats.containsKey(presentationId)
        && mostRecentHeartbeats.get(presentationId).containsKey(segmentNumber)) {
      Objects.requireNonNull(mostRecentHeartbeats.get(presentationId)
          .get(segmentNumber)).isMostRecent = false;
    }
  }

  /**
   * Stores a new heartbeat in the {@code mostRecentHeartbeats} map.
   */
  private void storeAsMostRecentHeartbeat() {
    Map<String, RequestHeartbeat> map;
    if (mostRecentHeartbeats.containsKey(presentationId)) {
      map = mostRecentHeartbeats.get(presentationId);
    } else {
      map = new HashMap<>();
    }
    map.put(segmentNumber, heartbeat);
    mostRecentHeartbeats.put(presentationId, map);
  }

  /**
   * Invalidates the latest stored heartbeat of the same segment of the same media,
   * and store the new heartbeat as the latest.
   *
   * @param newHeartbeat the new heartbeat
   */
  public void onNewHeartbeatGenerated(RequestHeartbeat newHeartbeat) {
    newHeartbeat.isMostRecent = true;
    heartbeat = newHeartbeat;
    presentationId = heartbeat.getPresentationId();
    segmentNumber = heartbeat.getSegmentNumber();
    invalidateMostRecentHeartbeat();
    storeAsMostRecentHeartbeat();
  }
}
