/*
 * Read-only view of collector settings: string metadata, a tracking URL, a segment configuration
 * and two lists of custom parameters.
 */
package com.cyvinex.s2s.collector;

import java.util.List;

public interface ICollector {

  String getOrigin();

  String getAdvertisingId();

  String getDeviceType();

  String getAppType();

  String getVersion();

  String getUserAgent();

  String getTechnology();

  String getLanguage();

  String getInstanceId();

  String getTrackingUrl();

  String getProjectName();

  SegmentConfig getSegmentConfig();

  /**
   * Content-level and stream-level custom parameters are kept as separate lists.
   */
  List<String> getContentCustomParameter();

  List<String> getStreamCustomParameter();
}
