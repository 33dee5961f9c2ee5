/*
 * Pulls the private implementation out of a MediaSessionCompat by reflection, then hands back its
 * callback, metadata and playback state, so a test can press transport controls and read what the
 * session last published.
 */
package android.support.v4.media.session;

import android.support.v4.media.MediaMetadataCompat;

import java.lang.reflect.Field;

/**
 * Reaches a MediaSessionCompat as a connected controller would: Robolectric connects no framework controller to it.
 */
public class SessionReader {
    private final MediaSessionCompat.MediaSessionImplApi21 impl;

    public SessionReader(MediaSessionCompat session) throws ReflectiveOperationException {
        Field field = MediaSessionCompat.class.getDeclaredField("mImpl");
        field.setAccessible(true);
        // Throws ClassCastException if the session holds any other implementation type.
        impl = (MediaSessionCompat.MediaSessionImplApi21) field.get(session);
    }

    public MediaSessionCompat.Callback getTransportControls() {
        return impl.getCallback();
    }

    public MediaMetadataCompat getMetadata() {
        return impl.mMetadata;
    }

    public PlaybackStateCompat getPlaybackState() {
        return impl.mPlaybackState;
    }
}
