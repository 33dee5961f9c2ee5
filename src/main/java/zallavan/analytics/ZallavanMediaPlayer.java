/*
 * Wraps the platform media player so that playback events are reported to a ZallavanMediaItem,
 * alongside any listeners the caller registers. Each setDataSource call queues metadata extraction
 * on a private background thread, which builds a new media item with title, MIME type, duration
 * and audio or video type. The overridden listener setters chain an internal analytics listener
 * ahead of the caller's, and the state methods (start, pause, stop, seekTo, release, reset) report
 * play or stop positions around the platform call. The media item is created by the background
 * task, so reporting only begins once that task has run.
 */
package zallavan.analytics;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class wraps the MediaPlayer class to send media analytics to Zallavan.
 */
public class ZallavanMediaPlayer extends MediaPlayer implements IZallavanMediaPlayer {

    /**
     * Receives play, stop and buffering reports; it is replaced by the background extraction task
     * and is null until that task first runs.
     */
    private ZallavanMediaItem mediaItem;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Set while an extraction task is queued or running, so that overlapping setDataSource calls
     * do not queue a second one.
     */
    private boolean isHandlerRunning = false;


    public ZallavanMediaPlayer() {
        super();

        // Passing null still installs the wrapping listeners, so the internal analytics listeners
        // fire even if the caller never registers its own. The field initializers for those
        // listeners have already run by this point.
        this.setOnCompletionListener(null);
        this.setOnErrorListener(null);
        this.setOnInfoListener(null);
        this.setOnPreparedListener(null);
        this.setOnSeekCompleteListener(null);

        setHandler();
    }


    private void setHandler() {
        // Metadata extraction can be slow, especially for network sources, so it runs on this
        // dedicated background-priority looper rather than on the calling thread.
        handlerThread = new HandlerThread("MediaPlayerBackgroundThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }


    //////////////////////////////////////
    // Static methods
    //////////////////////////////////////

    /**
     * Creates a ZallavanMediaPlayer for the given resource.
     *
     * @param context - the application context
     * @param uri - the content URI
     * @return a ZallavanMediaPlayer, or null if it is unable to be created.
     */
    public static ZallavanMediaPlayer create(Context context, Uri uri) {
        return create(context, uri, null);
    }

    /**
     * Creates a ZallavanMediaPlayer for the given resource.
     *
     * @param context - the application context
     * @param uri - the content URI
     * @param holder -the holder with the surface to write to the media to
     * @return a ZallavanMediaPlayer, or null if it is unable to be created.
     */
    public static ZallavanMediaPlayer create(Context context, Uri uri, SurfaceHolder holder) {
        return create(context, uri, holder, null, 0);
    }

    /**
     * Creates a ZallavanMediaPlayer for the given resource.
     *
     * @param context - the application context
     * @param uri - the content URI
     * @param holder -the holder with the surface to write the media to
     * @param audioAttributes the audio attributes
     * @param audioSessionId the audio session ID
     * @return a ZallavanMediaPlayer, or null if it is unable to be created.
     */
    public static ZallavanMediaPlayer create(Context context, Uri uri, SurfaceHolder holder, AudioAttributes audioAttributes, int audioSessionId) {
        // Only IOException, IllegalArgumentException and SecurityException are turned into a null
        // result; an IllegalStateException still propagates to the caller.
        try {
            ZallavanMediaPlayer mp = new ZallavanMediaPlayer();
            // When no attributes are given, a default-built AudioAttributes is applied, so the
            // player always has attributes before its data source is set.
            mp.setAudioAttributes(audioAttributes != null ? audioAttributes : new AudioAttributes.Builder().build());
            mp.setAudioSessionId(audioSessionId);
            mp.setDataSource(context, uri);
            if (holder != null) {
                mp.setDisplay(holder);
            }
            // prepare runs synchronously here, so the returned player is already prepared. The
            // prepared callback reports the duration only if the background task has assigned
            // mediaItem by then.
            mp.prepare();
            return mp;
        } catch (IOException ex) {
            Log.d("ZallavanMediaPlayer", "create failed:", ex);
        } catch (IllegalArgumentException ex) {
            Log.d("ZallavanMediaPlayer", "create failed:", ex);
        } catch (SecurityException ex) {
            Log.d("ZallavanMediaPlayer", "create failed:", ex);
        }
        return null;
    }

    /**
     * Creates a ZallavanMediaPlayer for the given resource.
     *
     * @param context - the application context
     * @param resid - the resource identifier
     * @return a ZallavanMediaPlayer, or null if it is unable to be created.
     */
    public static ZallavanMediaPlayer create(Context context, int resid) {
        return create(context, resid, null, 0);
    }

    /**
     * Creates a ZallavanMediaPlayer for the given resource.
     *
     * @param context - the application context
     * @param resid - the resource identifier
     * @param audioAttributes the audio attributes
     * @param audioSessionId the audio session ID
     * @return a ZallavanMediaPlayer, or null if it is unable to be created.
     */
    public static ZallavanMediaPlayer create(Context context, int resid, AudioAttributes audioAttributes, int audioSessionId) {
        try {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(resid);
            // If the resource cannot be opened as a descriptor, null is returned before any player
            // or background thread is created.
            if (afd == null)
            {
                return null;
            }
            ZallavanMediaPlayer mp = new ZallavanMediaPlayer();
            mp.setAudioAttributes(audioAttributes != null ? audioAttributes : new AudioAttributes.Builder().build());
            mp.setAudioSessionId(audioSessionId);
            // Going through this override also queues metadata extraction for the same descriptor
            // range.
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor is closed once it has been handed to setDataSource, and before
            // prepare.
            afd.close();
            mp.prepare();
            return mp;
        } catch (IOException ex) {
            Log.d("ZallavanMediaPlayer", "create failed:", ex);
        } catch (IllegalArgumentException ex) {
            Log.d("ZallavanMediaPlayer", "create failed:", ex);
        } catch (SecurityException ex) {
            Log.d("ZallavanMediaPlayer", "create failed:", ex);
        }
        return null;
    }


    //////////////////////////////////////
    // Wrapper events subscription methods
    //////////////////////////////////////

    @Override
    public void setOnSeekCompleteListener(final MediaPlayer.OnSeekCompleteListener listener) {
        // The anonymous wrapper reads the custom listener field when the event arrives, not when
        // it is registered. After release sets that field to null, only the caller's listener
        // runs.
        super.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (customOnSeekCompleteListener != null) {
                    customOnSeekCompleteListener.onSeekComplete(mp);
                }
                if (listener != null) {
                    listener.onSeekComplete(mp);
                }
            }
        });
    }


    @Override
    public void setOnInfoListener(final MediaPlayer.OnInfoListener listener) {
        super.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // The internal listener always runs first, and its return value is ignored.
                if (customOnInfoListener != null) {
                    customOnInfoListener.onInfo(mp, what, extra);
                }
                // Only the caller's listener decides whether the info event counts as handled;
                // with no caller listener the result is false.
                return  (listener != null && listener.onInfo(mp, what, extra));
            }
        });
    }


    @Override
    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (customOnErrorListener != null) {
                    customOnErrorListener.onError(mp, what, extra);
                }
                // Returning false when the caller has no handler lets the platform go on to call
                // the completion listener. In that case a stop is reported from both the error and
                // the completion paths.
                return listener != null && listener.onError(mp, what, extra);
            }
        });
    }


    @Override
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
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


    ////////// internal events subscription methods //////////

    private OnSeekCompleteListener customOnSeekCompleteListener = new OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // A seek first reports a stop in seekTo, so play is reported again here only if
            // playback is still running when the seek completes.
            if ((isPlaying()) && (mediaItem != null)) {
                mediaItem.mediaPlay(getCurrentPosition());
            }
        }
    };

    private OnInfoListener customOnInfoListener = new OnInfoListener() {
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (mediaItem == null) {
                return false;
            }
            // Rendering start and buffering end both resume play reporting. A buffering end while
            // paused only closes the buffering interval.
            if (what == MEDIA_INFO_VIDEO_RENDERING_START) {
                mediaItem.mediaPlay(getCurrentPosition());
            } else if (what == MEDIA_INFO_BUFFERING_START) {
                mediaItem.mediaStartBuffering(getCurrentPosition());
            } else if (what == MEDIA_INFO_BUFFERING_END) {
                mediaItem.mediaStopBuffering();
                if (isPlaying()) {
                    mediaItem.mediaPlay(getCurrentPosition());
                }
            }
            // Always returns false; the wrapping listener ignores this result anyway.
            return false;
        }
    };

    private OnCompletionListener customOnCompletionListener = new OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            if (mediaItem != null) {
                mediaItem.mediaStop(getCurrentPosition());
            }
        }
    };

    private OnErrorListener customOnErrorListener = new OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mediaItem != null)
            {
                mediaItem.mediaStop(getCurrentPosition());
            }
            return false;
        }
    };

    private OnPreparedListener customOnPreparedListener = new OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            if (mediaItem != null) {
                // With a synchronous prepare this is normally false, so prepared usually records
                // only the duration.
                if (mp.isPlaying()) {
                    mediaItem.mediaPlay(getCurrentPosition());
                }
                if (mediaItem.getSettings() != null) {
                    // The player's own duration replaces the value parsed from metadata, since it
                    // is taken after preparation.
                    mediaItem.getSettings().setDuration(mp.getDuration());
                }
            }
        }
    };


    //////////////////////////////////////
    // Wrapper initialization-related methods
    //////////////////////////////////////

    @Override
    public void setDataSource(MediaDataSource dataSource) throws java.lang.IllegalArgumentException, java.lang.IllegalStateException {
        // Extraction is queued before the platform call. The retriever then reads the source in
        // parallel, independently of the player.
        extractMediaData(null, null, null, null, dataSource, null, 0, 0);
        super.setDataSource(dataSource);
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException {
        extractMediaData(null, null, null, fd, null, null, offset, length);
        super.setDataSource(fd, offset, length);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // This overload passes straight to the platform and does not queue extraction itself.
        super.setDataSource(context, uri, headers);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies) throws IOException {
        extractMediaData(context, uri, null, null, null, headers, 0, 0);
        super.setDataSource(context, uri, headers, cookies);
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        extractMediaData(null, null, path, null, null, null, 0, 0);
        super.setDataSource(path);
    }

    /**
     * Extract the metadata for the media.
     * One of the parameters should be provided, this will determine the extraction method of the metadata.
     *
     * @param context - the application context
     * @param uri - the content URI
     * @param path - the file path
     * @param fd - the file descriptor
     * @param dataSource - the data source
     * @param headers - the request headers
     * @param offset - the data offset within the file descriptor
     * @param length - the length of the data
     */
    private void extractMediaData(final Context context, final Uri uri, final String path, final FileDescriptor fd, final MediaDataSource dataSource, final Map<String,String> headers, final long offset, final long length) {
        // A call made while an earlier task is still pending returns here, so the earlier source's
        // metadata is the one kept.
        if (isHandlerRunning) {
            return;
        }
        isHandlerRunning = true;
        if (mediaItem != null) {
            // The previous item is closed right away, but the field keeps pointing to it until the
            // posted task replaces it.
            mediaItem.close();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaItem = ZallavanMediaItem.createItem(new ZallavanMediaSettings());
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    // Branch order sets priority: a path wins over a descriptor, a descriptor over
                    // a data source, and a URI comes last. With headers the URI is passed as a
                    // plain string, and without headers it is resolved through the context.
                    if (headers != null && path != null) {
                        retriever.setDataSource(path, headers);
                    } else if (path != null) {
                        String scheme = Uri.parse(path).getScheme();
                        // An http or https path goes through the header-taking overload with an
                        // empty map, so the retriever treats it as a network URL rather than a
                        // local file.
                        if("http".equals(scheme) || "https".equals(scheme)) {
                            retriever.setDataSource(path, new HashMap<String, String>());
                        } else {
                            retriever.setDataSource(path);
                        }
                    } else if (fd != null) {
                        retriever.setDataSource(fd, offset, length);
                    } else if (dataSource != null) {
                        retriever.setDataSource(dataSource);
                    } else if (uri != null && context != null && headers != null) {
                        retriever.setDataSource(uri.toString(), headers);
                    } else if (uri != null && context != null) {
                        retriever.setDataSource(context, uri);
                    } else {
                        // No usable source: the early return still passes through finally, so the
                        // running flag is cleared. The freshly created item is kept with default
                        // settings.
                        return;
                    }

                    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    String format = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                    String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // The duration string is in milliseconds, and a missing value becomes 0; for
                    // example "183000" gives 183000. A non-numeric string throws, and the catch
                    // block leaves the new item without these settings.
                    long duration = Long.parseLong(durationStr != null ? durationStr : "0");
                    ZallavanMediaSettings.MediaType type;
                    String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                    // Any source that does not report video "yes", including an unknown one, is
                    // classed as audio on demand.
                    if ("yes".equalsIgnoreCase(hasVideo)) {
                        type = ZallavanMediaSettings.MediaType.VIDEO_ON_DEMAND;
                    } else {
                        type = ZallavanMediaSettings.MediaType.AUDIO_ON_DEMAND;
                    }
                    ZallavanMediaSettings settings = new ZallavanMediaSettings(title, duration, "EmbeddedMediaPlayer", null, "", type, format);
                    mediaItem.setSettings(settings);

                    // close exists on the retriever only from API 29 (Q), so older devices rely on
                    // release alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        retriever.close();
                    }
                    retriever.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Cleared on every outcome (success, early return or exception), so the next
                    // setDataSource can queue extraction again.
                    isHandlerRunning = false;
                }
            }
        });
    }


    //////////////////////////////////////
    // Wrapper player state-related methods
    //////////////////////////////////////

    private void internalStop() {
        if (mediaItem != null) {
            mediaItem.mediaStop(getCurrentPosition());
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        // The stop is reported after the platform call, using the position the player holds once
        // stopped.
        internalStop();
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        // A pause is reported to analytics as a stop, the same as a full stop; start later reports
        // play again.
        internalStop();
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        if (mediaItem != null) {
            mediaItem.mediaPlay(getCurrentPosition());
        }
    }

    @Override
    public void release() {
        if (mediaItem != null) {
            // A position above zero is reported as a normal stop. At zero, for example when
            // playback never started, a forced stop is sent instead.
            int currentPos = getCurrentPosition();
            if (currentPos > 0) {
                mediaItem.mediaStop(currentPos);
            } else {
                mediaItem.mediaForceStop();
            }
            mediaItem.close();
        }
        // Clearing these fields makes any callbacks that arrive late pass through to the caller's
        // listeners only.
        customOnSeekCompleteListener = null;
        customOnInfoListener = null;
        customOnCompletionListener = null;
        customOnErrorListener = null;
        customOnPreparedListener = null;
        // quitSafely lets an already-queued extraction task finish before the looper exits.
        handlerThread.quitSafely();
        super.release();
    }

    @Override
    public void reset() {
        // The closed item stays referenced after reset; the next setDataSource closes it again
        // before replacing it.
        if (mediaItem != null) {
            mediaItem.mediaStop(getCurrentPosition());
            mediaItem.close();
        }
        super.reset();
    }

    @Override
    public void saveCurrentState() {
        if (mediaItem != null) {
            mediaItem.saveCurrentState();
        }
    }

    @Override
    public void close() {
        // Only the media item is closed here; the platform player and the background thread stay
        // alive until release.
        if (mediaItem != null) {
            mediaItem.close();
        }
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        if (mediaItem != null) {
            // The stop is reported at the position before the seek. The seek-complete listener
            // reports play at the new position if playback continues.
            mediaItem.mediaStop(getCurrentPosition());
        }
        super.seekTo(msec);
    }

    @Override
    public void seekTo(long msec, int mode) {
        if (mediaItem != null) {
            mediaItem.mediaStop(getCurrentPosition());
        }
        super.seekTo(msec, mode);
    }
}
