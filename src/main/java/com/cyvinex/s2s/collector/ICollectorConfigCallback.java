/*
 * Completion hook that receives a Config and a flag telling whether it changed.
 */
package com.cyvinex.s2s.collector;

public interface ICollectorConfigCallback {

  void onCompletion(Config config, boolean configChanged);
}
