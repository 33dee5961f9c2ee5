/*
 * A PlayerBinding that answers every query from its public fields or from fixed values, so a test
 * changes the player by assigning those fields between looper ticks.
 */
package com.cyvinex.s2s.s2sExtension;

import android.content.Context;

import com.cyvinex.s2s.s2sagent.StreamPositionCallback;

/** A player that a test or an example drives through its fields. */
public class SimulatedPlayer extends PlayerBinding {
    public boolean playing, buffering;
    public long position;
    public float speed = 1.0f;
    public int volume = 50;

    public SimulatedPlayer(Context context) {
        super(context);
    }

    @Override public void activateAdSupport() { isAdSupportActivated = true; }
    /**
     * The cast to int keeps positions exact only up to Integer.MAX_VALUE ms, about 24 days.
     */
    @Override public StreamPositionCallback getStreamPositionCallback() { return () -> (int) position; }
    @Override public boolean isBufferingOrIdle() { return buffering; }
    @Override public String getVideoURL() { return "https://video.example/episode.m3u8"; }
    /**
     * A fixed duration of one hour, 3_600_000 ms, for a stream that is not live and has a live
     * offset of 0.
     */
    @Override public long getDuration() { return 3_600_000L; }
    @Override public long getCurrentPosition() { return position; }
    @Override public boolean isPlaying() { return playing; }
    @Override public boolean isPlayingAd() { return isPlayingAd; }
    @Override public boolean isLiveStream() { return false; }
    @Override public float getPlayBackSpeed() { return speed; }
    @Override public long getCurrentLiveOffsetMs() { return 0; }
    @Override public boolean isPlayerDead() { return false; }
    @Override public int getVolume() { return volume; }

    /**
     * isPlayingAd is inherited from PlayerBinding, so this sets the value that isPlayingAd()
     * reports.
     */
    public void setPlayingAd(boolean playingAd) {
        isPlayingAd = playingAd;
    }
}
