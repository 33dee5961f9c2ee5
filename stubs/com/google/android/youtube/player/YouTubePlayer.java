// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry serves:
// the interface with only the members and listener types that ZallavanYouTubeWrapper calls.
// The YouTube player itself is handed in by the wrapper's caller.
package com.google.android.youtube.player;

public interface YouTubePlayer {

  enum ErrorReason {
    UNKNOWN
  }

  interface PlayerStateChangeListener {
    void onLoading();

    void onLoaded(String videoId);

    void onAdStarted();

    void onVideoStarted();

    void onVideoEnded();

    void onError(ErrorReason errorReason);
  }

  interface PlaybackEventListener {
    void onPlaying();

    void onPaused();

    void onStopped();

    void onBuffering(boolean isBuffering);

    void onSeekTo(int newPositionMillis);
  }

  void setPlayerStateChangeListener(PlayerStateChangeListener listener);

  void setPlaybackEventListener(PlaybackEventListener listener);

  int getCurrentTimeMillis();

  int getDurationMillis();
}
