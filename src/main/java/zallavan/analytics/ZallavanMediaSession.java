/*
 * Groups media items and players so that their state can be saved, and all of them closed,
 * together. Instances are created only through the package-level factory. close closes every item
 * and then every player, empties both lists and removes the session from Zallavan.
 */
package zallavan.analytics;

import java.util.ArrayList;
import java.util.List;

public class ZallavanMediaSession {

    private final List<ZallavanMediaItem> mediaItems = new ArrayList<>();
    private final List<IZallavanMediaPlayer> mediaPlayers = new ArrayList<>();


    ////////// constructors //////////

    private ZallavanMediaSession() { }


    /**
     * This package-level factory is the only way to create a session, since the constructor is
     * private.
     */
    static ZallavanMediaSession openNewSession() {
        return new ZallavanMediaSession();
    }


    //////////////////////////////////////
    // Public methods
    //////////////////////////////////////

    public void addMediaItem(ZallavanMediaItem mediaItem) {
        mediaItems.add(mediaItem);
    }


    public void attachPlayer(IZallavanMediaPlayer mediaPlayer) {
        this.mediaPlayers.add(mediaPlayer);
    }


    /**
     * Closes the session and the contained media items and players.
     */
    public void close() {
        // Items are closed before players. Both lists are emptied, so a second close finds nothing
        // left to close.
        for (ZallavanMediaItem mediaItem : mediaItems) {
            mediaItem.close();
        }
        mediaItems.clear();
        for (IZallavanMediaPlayer mediaPlayer : mediaPlayers) {
            mediaPlayer.close();
        }
        mediaPlayers.clear();
        // After this call the session is no longer registered with Zallavan.
        Zallavan.removeMediaSession(this);
    }

    //////////////////////////////////////
    // Internal methods
    //////////////////////////////////////

    void saveCurrentState() {
        // Package-level; saves the state of every item first, then every attached player.
        for (ZallavanMediaItem mediaItem : mediaItems) {
            mediaItem.saveCurrentState();
        }
        for (IZallavanMediaPlayer mediaPlayer : mediaPlayers) {
            mediaPlayer.saveCurrentState();
        }
    }

}
