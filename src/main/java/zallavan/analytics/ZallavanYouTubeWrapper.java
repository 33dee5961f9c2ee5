/*
 * Wraps a YouTubePlayer so its callbacks are reported to ZallavanMediaItem objects while still
 * reaching the app's own listeners. Those listeners are passed to the constructor and called after
 * the tracking step. Each loaded video gets a new item, built from the player's duration, that
 * becomes current and is appended to a list. Play, pause, stop, buffering and seek events go to
 * the current item with the player's current time. saveCurrentState and close walk that list, and
 * close also detaches both listeners from the player and clears the wrapper's references.
 */
package zallavan.analytics;

import com.google.android.youtube.player.YouTubePlayer;

import java.util.ArrayList;
import java.util.List;

public class ZallavanYouTubeWrapper implements IZallavanMediaPlayer {

    /**
     * Starts as a placeholder with default settings so that events before the first load have a
     * target. It is not added to mediaItems, so saveCurrentState and close do not reach it.
     */
    private ZallavanMediaItem currentMediaItem;
    /**
     * Every item created on load, in load order; only close clears it.
     */
    private final List<ZallavanMediaItem> mediaItems;
    private final YouTubePlayer youtubePlayer;
    private YouTubePlayer.PlayerStateChangeListener playerStateChangeListener;
    private YouTubePlayer.PlaybackEventListener playbackEventListener;

    public ZallavanYouTubeWrapper(YouTubePlayer youtubePlayer, YouTubePlayer.PlayerStateChangeListener playerStateChangeListener, YouTubePlayer.PlaybackEventListener playbackEventListener) {
        currentMediaItem = ZallavanMediaItem.createItem(new ZallavanMediaSettings());
        mediaItems = new ArrayList<>();

        this.youtubePlayer = youtubePlayer;
        this.playerStateChangeListener = playerStateChangeListener;
        this.playbackEventListener = playbackEventListener;
        // The player holds only the wrappers installed here, and the app's listeners are reached
        // through the fields.
        setListeners();
    }

    private void setListeners() {
        youtubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
            @Override
            public void onLoading() {
                if (playerStateChangeListener != null) {
                    playerStateChangeListener.onLoading();
                }
            }

            @Override
            public void onLoaded(String videoId) {
                // The new item is created before the app hears of the load, so events the app
                // triggers from onLoaded go to the new item.
                setNewMediaItem();
                if (playerStateChangeListener != null) {
                    playerStateChangeListener.onLoaded(videoId);
                }
            }

            @Override
            public void onAdStarted() {
                if (playerStateChangeListener != null) {
                    playerStateChangeListener.onAdStarted();
                }
            }

            @Override
            public void onVideoStarted() {
                if (playerStateChangeListener != null) {
                    playerStateChangeListener.onVideoStarted();
                }
            }

            @Override
            public void onVideoEnded() {
                if (playerStateChangeListener != null) {
                    playerStateChangeListener.onVideoEnded();
                }
            }

            @Override
            public void onError(YouTubePlayer.ErrorReason errorReason) {
                if (playerStateChangeListener != null) {
                    playerStateChangeListener.onError(errorReason);
                }
            }
        });

        youtubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPlaying() {
                // Each playback callback reports to the item first and then forwards. The time is
                // read from the player at callback time.
                currentMediaItem.mediaPlay(youtubePlayer.getCurrentTimeMillis());
                if (playbackEventListener != null) {
                    playbackEventListener.onPlaying();
                }
            }

            @Override
            public void onPaused() {
                currentMediaItem.mediaStop(youtubePlayer.getCurrentTimeMillis());
                if (playbackEventListener != null) {
                    playbackEventListener.onPaused();
                }
            }

            @Override
            public void onStopped() {
                currentMediaItem.mediaStop(youtubePlayer.getCurrentTimeMillis());
                if (playbackEventListener != null) {
                    playbackEventListener.onStopped();
                }
            }

            @Override
            public void onBuffering(boolean isBuffering) {
                if (isBuffering) {
                    currentMediaItem.mediaStartBuffering(youtubePlayer.getCurrentTimeMillis());
                } else {
                    currentMediaItem.mediaStopBuffering();
                }
                if (playbackEventListener != null) {
                    playbackEventListener.onBuffering(isBuffering);
                }
            }

            @Override
            public void onSeekTo(int newPositionMillis) {
                // A seek force-stops the item without a position, and the next onPlaying reports
                // play from the new point.
                currentMediaItem.mediaForceStop();
                if (playbackEventListener != null) {
                    playbackEventListener.onSeekTo(newPositionMillis);
                }
            }
        });
    }

    private void setNewMediaItem() {
        if (currentMediaItem != null) {
            // The previous item is force-stopped but kept in the list, so it is still saved and
            // closed later.
            currentMediaItem.mediaForceStop();
        }

        ZallavanMediaSettings settings = new ZallavanMediaSettings();
        settings.setPlayerName("YouTubePlayer");
        // The duration is read at load time. For example, 212000 ms gives VIDEO_ON_DEMAND, while 0
        // gives VIDEO_LIVE.
        settings.setDuration(youtubePlayer.getDurationMillis());

        // A zero duration means a live stream
        if (settings.getDuration() == 0) {
            settings.setType(ZallavanMediaSettings.MediaType.VIDEO_LIVE);
        } else {
            settings.setType(ZallavanMediaSettings.MediaType.VIDEO_ON_DEMAND);
        }

        currentMediaItem = ZallavanMediaItem.createItem(settings);
        mediaItems.add(currentMediaItem);
    }

    @Override
    public void saveCurrentState() {
        for (ZallavanMediaItem mediaItem : mediaItems) {
            mediaItem.saveCurrentState();
        }
    }

    @Override
    public void close() {
        for (ZallavanMediaItem mediaItem : mediaItems) {
            mediaItem.close();
        }
        mediaItems.clear();
        currentMediaItem = null;
        // The listener fields are nulled and then the player's wrappers are detached. No later
        // callback can then reach currentMediaItem, which is now null.
        playerStateChangeListener = null;
        playbackEventListener = null;
        youtubePlayer.setPlayerStateChangeListener(null);
        youtubePlayer.setPlaybackEventListener(null);
    }
}
