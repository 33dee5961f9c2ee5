package com.cyvinex.s2s.s2sagent;

public interface StreamPositionCallback {

    /**
     * @return the player's current stream position in ms
     */
    int onCallback();
}
