/*
 * Package-private completion hook with no arguments, so only code in this package can use it.
 */
package com.cyvinex.s2s.collector;

interface ICollectorTimestampCallback {

  void onFinished();
}
