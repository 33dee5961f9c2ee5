/*
 * Defines two playback event constants, play and stop.
 */
package com.cyvinex.s2s.s2sExtension;

public enum SensicEvent {
    play, stop
}
