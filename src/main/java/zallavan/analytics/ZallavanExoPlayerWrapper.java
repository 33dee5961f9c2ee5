/*
 * Turns ExoPlayer events into analytics calls on a ZallavanMediaItem tracker through a
 * Player.Listener registered in the constructor. On each media item transition, or on READY while
 * the current tracker's format is empty, setNewMediaItem force-stops the current tracker and
 * builds a new one from the player's title, live flag, track format and duration. Every tracker
 * built that way is kept in a list that saveCurrentState and close work over. close detaches the
 * listener and nulls the current tracker, so no later event reaches a tracker.
 */
package zallavan.analytics;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import java.util.ArrayList;
import java.util.List;

public class ZallavanExoPlayerWrapper implements IZallavanMediaPlayer {
    private final ExoPlayer exoPlayer;
    private final List<ZallavanMediaItem> mediaItems = new ArrayList<>();
    /**
     * A placeholder tracker with default settings, so events that arrive before the first
     * transition have a target.
     */
    private ZallavanMediaItem currentMediaItem = ZallavanMediaItem.createItem(new ZallavanMediaSettings());

    // player listener
    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onMediaItemTransition(MediaItem mediaItem, @Player.MediaItemTransitionReason int reason) {
            setNewMediaItem();
            // Clearing the format makes the next READY rebuild the tracker with the formats the
            // player reports then.
            currentMediaItem.getSettings().setFormat("");
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (playbackState == Player.STATE_BUFFERING) {
                currentMediaItem.mediaStartBuffering(exoPlayer.getContentPosition());
            } else if (playbackState == Player.STATE_READY) {
                // An empty format marks a tracker cleared at the last transition.
                if (currentMediaItem.getSettings().getFormat().isEmpty()) {
                    setNewMediaItem();
                }
            } else if (playbackState == Player.STATE_IDLE) {
                currentMediaItem.mediaStop(exoPlayer.getContentPosition());
            } else if (playbackState == Player.STATE_ENDED) {
                currentMediaItem.mediaStop(exoPlayer.getContentPosition());
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Ad playback is treated as a stop; the duration is reread at each content start, so
            // an earlier unset duration gets filled in.
            if (isPlaying && !exoPlayer.isPlayingAd()) {
                setDuration(currentMediaItem.getSettings());
                currentMediaItem.mediaPlay(exoPlayer.getContentPosition());
            } else {
                currentMediaItem.mediaStop(exoPlayer.getContentPosition());
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            currentMediaItem.mediaStop(exoPlayer.getContentPosition());
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                                            Player.PositionInfo newPosition,
                                            int reason) {
            // Closes the span at the position before the jump and, if content is still playing,
            // opens a new one at the new position.
            currentMediaItem.mediaStop(oldPosition.positionMs);
            if (!exoPlayer.isPlayingAd() && exoPlayer.isPlaying()) {
                currentMediaItem.mediaPlay(exoPlayer.getContentPosition());
            }
        }
    };

    public ZallavanExoPlayerWrapper(ExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
        exoPlayer.addListener(listener);
    }

    private void setNewMediaItem() {
        // Null only after close.
        if (currentMediaItem != null) {
            currentMediaItem.mediaForceStop();
        }

        MediaItem mediaItem = exoPlayer.getCurrentMediaItem();
        if (mediaItem == null) {
            // With no current item, the old tracker stays current but is already force-stopped.
            return;
        }

        ZallavanMediaSettings zallavanMediaSettings = new ZallavanMediaSettings();

        if (mediaItem.mediaMetadata.title != null) {
            zallavanMediaSettings.setName(mediaItem.mediaMetadata.title.toString());
        } else if (mediaItem.mediaMetadata.displayTitle != null) {
            zallavanMediaSettings.setName(mediaItem.mediaMetadata.displayTitle.toString());
        }

        // This block alone decides the type only when no format is known. For example, a live
        // stream with neither a video nor an audio format ends as AUDIO_LIVE, and an on-demand
        // item with no format gets no type.
        if (exoPlayer.isCurrentMediaItemLive()) {
            if (exoPlayer.getVideoFormat() != null) {
                zallavanMediaSettings.setType(ZallavanMediaSettings.MediaType.VIDEO_LIVE);
            } else {
                zallavanMediaSettings.setType(ZallavanMediaSettings.MediaType.AUDIO_LIVE);
            }
        }

        zallavanMediaSettings.setPlayerName("EmbeddedExoPlayer");

        // Video wins over audio, so an item with both is typed as video and reports the video MIME
        // type.
        if (exoPlayer.getVideoFormat() != null) {
            if (exoPlayer.isCurrentMediaItemLive()) {
                zallavanMediaSettings.setType(ZallavanMediaSettings.MediaType.VIDEO_LIVE);
            } else {
                zallavanMediaSettings.setType(ZallavanMediaSettings.MediaType.VIDEO_ON_DEMAND);
            }
            zallavanMediaSettings.setFormat(exoPlayer.getVideoFormat().sampleMimeType);
        } else if (exoPlayer.getAudioFormat() != null) {
            if (exoPlayer.isCurrentMediaItemLive()) {
                zallavanMediaSettings.setType(ZallavanMediaSettings.MediaType.AUDIO_LIVE);
            } else {
                zallavanMediaSettings.setType(ZallavanMediaSettings.MediaType.AUDIO_ON_DEMAND);
            }
            zallavanMediaSettings.setFormat(exoPlayer.getAudioFormat().sampleMimeType);
        }

        setDuration(zallavanMediaSettings);

        ZallavanMediaItem zallavanMediaItem = ZallavanMediaItem.createItem(zallavanMediaSettings);
        this.currentMediaItem = zallavanMediaItem;

        // The list grows by one per rebuilt tracker and is emptied only by close.
        mediaItems.add(zallavanMediaItem);
    }

    @Override
    public void saveCurrentState() {
        // Saves every tracker seen, not just the current one.
        for (ZallavanMediaItem zallavanMediaItem : mediaItems) {
            zallavanMediaItem.saveCurrentState();
        }
    }

    @Override
    public void close() {
        // The current tracker is force-stopped before all trackers are closed.
        if (currentMediaItem != null) {
            currentMediaItem.mediaForceStop();
        }

        for (ZallavanMediaItem item : mediaItems) {
            item.close();
        }
        mediaItems.clear();
        exoPlayer.removeListener(listener);
        currentMediaItem = null;
    }

    private void setDuration(ZallavanMediaSettings zallavanMediaSettings) {
        // ExoPlayer reports an unknown duration as C.TIME_UNSET; it is stored as 0 instead.
        if (exoPlayer.getContentDuration() == C.TIME_UNSET) {
            zallavanMediaSettings.setDuration(0L);
        } else {
            zallavanMediaSettings.setDuration(exoPlayer.getContentDuration());
        }
    }
}
