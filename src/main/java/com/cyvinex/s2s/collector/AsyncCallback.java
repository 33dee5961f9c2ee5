/*
 * A single hook that takes no arguments and returns nothing, called to signal completion.
 */
package com.cyvinex.s2s.collector;

public interface AsyncCallback {

  void onFinish();
}
