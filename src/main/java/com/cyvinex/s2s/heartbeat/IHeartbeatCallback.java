package com.cyvinex.s2s.heartbeat;

/**
 * Callback that Heartbeat runs when a timeout or repeat fires.
 */
public interface IHeartbeatCallback {
    void onCompletion();
}
