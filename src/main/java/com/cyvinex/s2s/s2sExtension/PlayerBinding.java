/*
 * Bridges a media player to code that queries its playback state. Subclasses report position,
 * duration, live offset, speed and player health. The base class supplies the device volume and
 * can track Google IMA ad playback. activateGoogleIMASupport registers a listener on the ads
 * manager that sets or clears the shared isPlayingAd flag as ad events arrive, and marks ad
 * support as active so subclasses can consult both protected fields.
 */
package com.cyvinex.s2s.s2sExtension;

import android.content.Context;
import android.media.AudioManager;

import com.cyvinex.s2s.s2sagent.StreamPositionCallback;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.BaseManager;

public abstract class PlayerBinding {

    /**
     * Written by the IMA listener; it stays false until a start, resume or content-pause event
     * arrives.
     */
    protected boolean isPlayingAd = false;
    final Context context;
    /**
     * Set to true by activateGoogleIMASupport and never reset in this class.
     */
    protected boolean isAdSupportActivated;

    protected PlayerBinding(Context context) {
        this.context = context;
    }

    public abstract void activateAdSupport();

    public abstract StreamPositionCallback getStreamPositionCallback();

    public abstract boolean isBufferingOrIdle();

    public abstract String getVideoURL();

    public abstract long getDuration();

    public abstract long getCurrentPosition();

    public abstract boolean isPlaying();

    public abstract boolean isPlayingAd();

    public abstract boolean isLiveStream();

    public abstract float getPlayBackSpeed();

    public abstract long getCurrentLiveOffsetMs();

    public abstract boolean isPlayerDead();

    /**
     * Returns the music-stream volume as a whole percentage of its maximum, truncated by integer
     * division: a volume of 7 out of 15 gives 700 / 15 = 46. If either AudioManager query throws,
     * the method returns 0.
     */
    public int getVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume;
        int currentVolume;
        try {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            return 0;
        }
        return (currentVolume * 100) / maxVolume;
    }

    public void activateGoogleIMASupport(BaseManager adsManager) {
        isAdSupportActivated = true;
        adsManager.addAdEventListener(new AdEvent.AdEventListener() {
            @Override
            public void onAdEvent(AdEvent adEvent) {
                // A content-pause request counts as ad playback because the content yields to the
                // ad. Pause, skip and completion clear the flag, and any other event type leaves
                // it unchanged.
                switch (adEvent.getType()) {

                    case STARTED:
                    case RESUMED:
                    case CONTENT_PAUSE_REQUESTED:
                        isPlayingAd = true;
                        break;

                    case PAUSED:
                    case SKIPPED:
                    case COMPLETED:
                        isPlayingAd = false;
                        break;
                }
            }
        });
    }
}
