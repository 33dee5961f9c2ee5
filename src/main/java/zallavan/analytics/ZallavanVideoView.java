/*
 * Wraps the platform VideoView so each playback event is also reported to a ZallavanMediaItem. The
 * start, pause, seek, suspend and stop overrides call the item directly. Private listeners,
 * chained ahead of any the app sets, report rendering, buffering, completion, errors and seek
 * completion. Setting a URI with headers queues a metadata read on a background HandlerThread,
 * which builds a fresh item and fills its settings with title, MIME type, duration and media kind.
 * The shared mediaItem field is null until that task runs and again after stopPlayback. Close ends
 * the background looper, so later extraction tasks are not run.
 */
package zallavan.analytics;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

public class ZallavanVideoView extends VideoView implements IZallavanMediaPlayer {

    /**
     * Item that receives the playback reports. Every use checks it for null because it is replaced
     * on the background thread and cleared by stopPlayback.
     */
    private ZallavanMediaItem mediaItem;
    /**
     * Posts metadata extraction onto handlerThread's looper; it is created once per view in the
     * constructor.
     */
    private Handler handler;
    private HandlerThread handlerThread;

    public ZallavanVideoView(Context context) {
        this(context, null);
    }

    public ZallavanVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZallavanVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setListeners();
        // The thread is started once here and is only ended by close.
        setHandler();
    }

    // Installs the wrapping listeners so the custom tracking listeners are always called
    private void setListeners() {
        // Each overridden setter wraps null. A later app call to the same setter replaces this
        // wrapper with one that still calls the private listener first.
        setOnCompletionListener(null);
        setOnErrorListener(null);
        setOnInfoListener(null);
        setOnPreparedListener(null);
    }

    private void setHandler() {
        // Background priority keeps the blocking retriever calls off the UI thread's priority
        // level.
        handlerThread = new HandlerThread("VideoViewBackgroundThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void setOnInfoListener(final MediaPlayer.OnInfoListener listener) {
        // The private listener runs first and its return value is ignored. The result comes from
        // the app's listener, or is false when none is set.
        super.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (customOnInfoListener != null) {
                    customOnInfoListener.onInfo(mp, what, extra);
                }
                if (listener != null) {
                    return listener.onInfo(mp, what, extra);
                }
                return false;
            }
        });
    }

    @Override
    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (customOnCompletionListener != null) {
                    customOnCompletionListener.onCompletion(mp);
                }
                if (listener != null) {
                    listener.onCompletion(mp);
                }
            }
        });
    }

    @Override
    public void setOnErrorListener(final MediaPlayer.OnErrorListener listener) {
        // Same chaining as the info wrapper: the private listener's false is discarded, and the
        // app listener alone decides whether the error counts as handled.
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (customOnErrorListener != null) {
                    customOnErrorListener.onError(mp, what, extra);
                }
                if (listener != null) {
                    return listener.onError(mp, what, extra);
                }
                return false;
            }
        });
    }

    @Override
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (customOnPreparedListener != null) {
                    customOnPreparedListener.onPrepared(mp);
                }
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            }
        });
    }

    @Override
    public void setVideoURI(final Uri uri) {
        // Passes straight through; only the header-taking overload below queues metadata
        // extraction.
        super.setVideoURI(uri);
    }

    @Override
    public void setVideoURI(Uri uri, Map<String, String> headers) {
        // Extraction is queued before the player is given the URI, so it runs in the background
        // while the view prepares. The uri must be non-null, since toString is called on it first.
        extractMediaData(uri.toString(), headers);
        super.setVideoURI(uri, headers);
    }

    private void extractMediaData(final String videoURL, final Map<String, String> headers) {
        // Drops any extraction still queued from an earlier URI so that only the latest one runs.
        // A task already running is not interrupted.
        handler.removeCallbacksAndMessages(null);
        // The previous item is closed on the calling thread. The field keeps pointing at it until
        // the posted task replaces it.
        if (mediaItem != null) {
            mediaItem.close();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fresh item is created before any metadata is read. If a later step throws,
                    // the catch leaves this item with default settings.
                    mediaItem = ZallavanMediaItem.createItem(new ZallavanMediaSettings());
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                    // Given headers are passed as is. Without them, http and https URLs still use
                    // the header overload with an empty map, while anything else goes through the
                    // single-string overload, which the platform treats as a file path.
                    if (headers != null) {
                        retriever.setDataSource(videoURL, headers);
                    } else {
                        String protocol = Uri.parse(videoURL).getScheme();
                        if ("http".equals(protocol) || "https".equals(protocol)) {
                            retriever.setDataSource(videoURL, new HashMap<String, String>());
                        } else {
                            retriever.setDataSource(videoURL);
                        }
                    }

                    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

                    String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // A missing duration becomes 0, and a non-numeric value makes parseLong throw
                    // into the catch below. For example, "125000" gives 125000 ms.
                    if (durationString == null) {
                        durationString = "0";
                    }
                    long duration = Long.parseLong(durationString);

                    String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                    ZallavanMediaSettings.MediaType type;
                    // Only a HAS_VIDEO value of "yes", in any case, marks video. A null or any
                    // other value falls to audio on demand.
                    if (hasVideo != null && hasVideo.equalsIgnoreCase("yes")) {
                        type = ZallavanMediaSettings.MediaType.VIDEO_ON_DEMAND;
                    } else {
                        type = ZallavanMediaSettings.MediaType.AUDIO_ON_DEMAND;
                    }

                    ZallavanMediaSettings settings = new ZallavanMediaSettings(title, duration, "EmbeddedVideoView", null, "", type, mimeType);
                    mediaItem.setSettings(settings);

                    // MediaMetadataRetriever is AutoCloseable only from API 29, hence the version
                    // check before close. Release runs on every version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        retriever.close();
                    }
                    retriever.release();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    // IZallavanMediaPlayer interface
    @Override
    public void saveCurrentState() {
        // Only the current item is saved, so this does nothing before extraction has run or after
        // stopPlayback.
        if (mediaItem != null) {
            mediaItem.saveCurrentState();
        }
    }

    @Override
    public void close() {
        if (mediaItem != null) {
            mediaItem.close();
        }
        // quitSafely lets messages already due finish and then stops the looper. Tasks posted
        // after that are not run.
        handlerThread.quitSafely();
    }

    @Override
    public void pause() throws IllegalStateException {
        // The platform pause runs first, so the reported position is where playback halted.
        super.pause();
        if (mediaItem != null) {
            mediaItem.mediaStop(getCurrentPosition());
        }
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        if (mediaItem != null) {
            mediaItem.mediaPlay(getCurrentPosition());
        }
    }

    @Override
    public void stopPlayback() {
        if (mediaItem != null) {
            // A position above 0 reports a normal stop there. At 0, for example when stopped
            // before playback began, mediaForceStop is used instead.
            int currentPosition = getCurrentPosition();
            if (currentPosition > 0) {
                mediaItem.mediaStop(currentPosition);
            } else {
                mediaItem.mediaForceStop();
            }
            mediaItem.close();
        }
        // Cleared even when already null, so tracking stays off until a later header-taking
        // setVideoURI creates a new item.
        mediaItem = null;
        super.stopPlayback();
    }

    @Override
    public void seekTo(int milliseconds) throws IllegalStateException {
        if (mediaItem != null) {
            // The stop is reported at the pre-seek position. The seek-complete listener later
            // reports play at the new position if playback continues.
            mediaItem.mediaStop(getCurrentPosition());
        }
        super.seekTo(milliseconds);
    }

    @Override
    public void suspend() {
        super.suspend();
        if (mediaItem != null) {
            mediaItem.mediaStop(getCurrentPosition());
        }
    }


    // Custom listeners
    private final MediaPlayer.OnSeekCompleteListener customOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Registered from onPrepared directly on the MediaPlayer, since VideoView offers no
            // setter for it. It reports play only if the view is still playing after the seek.
            if (isPlaying() && mediaItem != null) {
                mediaItem.mediaPlay(getCurrentPosition());
            }
        }
    };

    private final MediaPlayer.OnInfoListener customOnInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            if (mediaItem == null) {
                return false;
            }

            // Rendering start reports play, and buffering start reports its position. Buffering
            // end reports play again only if playback is still running.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                mediaItem.mediaPlay(getCurrentPosition());
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                mediaItem.mediaStartBuffering(getCurrentPosition());
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                mediaItem.mediaStopBuffering();
                if (isPlaying()) {
                    mediaItem.mediaPlay(getCurrentPosition());
                }
            }

            // Always false, so this listener never marks an event as handled; the wrapper takes
            // its result from the app listener.
            return false;
        }
    };

    private final MediaPlayer.OnCompletionListener customOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mediaItem != null) {
                // Completion is reported as a stop at the final position.
                mediaItem.mediaStop(getCurrentPosition());
            }
        }
    };

    private final MediaPlayer.OnErrorListener customOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mediaItem != null) {
                mediaItem.mediaStop(getCurrentPosition());
            }
            return false;
        }
    };

    private final MediaPlayer.OnPreparedListener customOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Attached on every prepare, so it is in place on whichever MediaPlayer instance was
            // just prepared.
            mediaPlayer.setOnSeekCompleteListener(customOnSeekCompleteListener);

            if (mediaItem != null) {
                // Play is reported here only when playback is already under way at prepare time.
                // Otherwise start or rendering start reports it.
                if (mediaPlayer.isPlaying()) {
                    mediaItem.mediaPlay(getCurrentPosition());
                }

                if (mediaItem.getSettings() != null) {
                    // The player's duration in milliseconds overrides the retriever's value, but
                    // only once extraction has set settings.
                    mediaItem.getSettings().setDuration(mediaPlayer.getDuration());
                }
            }
        }
    };
}
