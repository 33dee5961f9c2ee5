/*
 * Drives the Zallavan wrappers around MediaPlayer, VideoView, ExoPlayer and the YouTube player
 * under Robolectric, then reads back the record each leaves in Zallavan's shared store. Before
 * each test the store is emptied and Robolectric's metadata retriever and media player are told
 * what the URL holds: a 60 s video titled "The interview". Playback time passes by idling the main
 * looper's clock, by setting the VideoView shadow's position, or by setting the test player's
 * current time. recordFields then drains the store and requires exactly one record.
 */
package zallavan.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.youtube.player.YouTubePlayer;
import com.renvolia.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZallavanPlayersTest {
    private static final String URL = "https://media.broadcaster.example/interview.mp4";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void describeTheMedia() {
        // Called here only to empty the store, so that an earlier test's record cannot break the
        // one-record check.
        Zallavan.takeMediaData();
        // The shadows key their canned data by this DataSource, so each wrapper must be handed the
        // same URL string.
        DataSource source = DataSource.toDataSource(URL);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "The interview");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        // Robolectric's MediaInfo takes the duration, 60 s, and a preparation delay of 0, so
        // prepare completes at once.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    private static void play(long milliseconds) {
        // idleFor moves Robolectric's main-looper clock forward by the given time and runs
        // whatever falls due, which is how play time accrues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** The fields of the one record stored, named without their "upload_media_" prefix. */
    private static List<String> recordFields(String... names) {
        List<Map<String, String>> records = Zallavan.takeMediaData();
        // A second record would mean a player saved twice or a record leaked from before.
        assertEquals(1, records.size());
        List<String> fields = new ArrayList<>();
        for (String name : names) {
            fields.add(records.get(0).get("upload_media_" + name));
        }
        return fields;
    }

    @Test
    public void mediaPlayerMeasuresStartPauseSeekAndRelease() throws Exception {
        ZallavanMediaPlayer mediaPlayer = new ZallavanMediaPlayer();
        mediaPlayer.setDataSource(URL);
        // Metadata is read on a background looper; idling it here makes name, type and format
        // known before playback starts.
        TestSupport.idleBackgroundLoopers();
        mediaPlayer.prepare();
        mediaPlayer.start();
        play(5_000);
        mediaPlayer.pause();
        mediaPlayer.seekTo(20_000);
        play(100);
        mediaPlayer.start();
        play(3_000);
        mediaPlayer.release();
        // Played 0 to 5000, paused, sought to 20000, then played 3000 more, giving two segments
        // and a time of 5000 + 3000 = 8000. The 100 ms idle while paused adds no play time.
        assertEquals(List.of("The interview", "EmbeddedMediaPlayer", "VIDEO_ON_DEMAND", "video/mp4", "8000",
                "[{\"start\":0,\"end\":5000},{\"start\":20000,\"end\":23000}]"),
                recordFields("name", "player_name", "type", "format", "time", "segments"));
    }

    @Test
    public void videoViewMeasuresStartPauseAndStopPlayback() throws Exception {
        ZallavanVideoView videoView = new ZallavanVideoView(context);
        videoView.setVideoURI(Uri.parse(URL), new HashMap<>());
        TestSupport.idleBackgroundLoopers();
        videoView.start();
        // The shadow does not move the position by itself, so its private currentPosition is set:
        // pause reads 6000 and stopPlayback later reads 9000.
        ReflectionHelpers.setField(shadowOf(videoView), "currentPosition", 6_000); // the video plays on
        videoView.pause();
        videoView.start();
        ReflectionHelpers.setField(shadowOf(videoView), "currentPosition", 9_000);
        videoView.stopPlayback();
        // The duration 60000 comes from the registered metadata. The time is 9000: 6000 before the
        // pause plus 3000 after resuming at 6000.
        assertEquals(List.of("The interview", "EmbeddedVideoView", "VIDEO_ON_DEMAND", "60000", "9000"),
                recordFields("name", "player_name", "type", "duration", "time"));

        // The wrapper's private background thread; close must end it, and the join waits up to 5 s
        // before checking.
        HandlerThread backgroundThread = ReflectionHelpers.getField(videoView, "handlerThread");
        videoView.close();
        backgroundThread.join(5_000);
        assertFalse(backgroundThread.isAlive());
    }

    @Test
    public void exoPlayerWrapperMeasuresAPlayerPlayingThenStopped() throws Exception {
        // Ten seconds of silence, so the duration checked below is 10000.
        File file = TestSupport.silentWav(10);
        ExoPlayer exoPlayer = new ExoPlayer.Builder(context).build();
        ZallavanExoPlayerWrapper wrapper = new ZallavanExoPlayerWrapper(exoPlayer);
        // playUntil disables the audio renderer so the player's clock, stepped 10 ms per idle,
        // sets the pace; it returns once the position reaches 4000.
        TestSupport.playUntil(exoPlayer, file, 4_000);
        exoPlayer.stop();
        wrapper.close();
        exoPlayer.release();
        List<String> fields = recordFields("player_name", "duration", "time");
        assertEquals(List.of("EmbeddedExoPlayer", "10000"), fields.subList(0, 2));
        // Only a lower bound holds, since the position may pass 4000 by part of a step before the
        // loop sees it.
        assertTrue(Long.parseLong(fields.get(2)) >= 4_000);
    }

    @Test
    public void youTubeWrapperMeasuresThePlayerAndCallsTheCallersListeners() {
        List<String> callerCalls = new ArrayList<>();
        TestYouTubePlayer youTubePlayer = new TestYouTubePlayer();
        // The caller's own listeners are handed to the wrapper, which is expected to set itself on
        // the player and pass each callback on to them.
        ZallavanYouTubeWrapper wrapper = new ZallavanYouTubeWrapper(youTubePlayer,
                new YouTubePlayer.PlayerStateChangeListener() {
                    @Override public void onLoading() { }
                    @Override public void onLoaded(String videoId) { callerCalls.add("loaded " + videoId); }
                    @Override public void onAdStarted() { }
                    @Override public void onVideoStarted() { }
                    @Override public void onVideoEnded() { }
                    @Override public void onError(YouTubePlayer.ErrorReason errorReason) { }
                },
                new YouTubePlayer.PlaybackEventListener() {
                    @Override public void onPlaying() { callerCalls.add("playing"); }
                    @Override public void onPaused() { callerCalls.add("paused"); }
                    @Override public void onStopped() { }
                    @Override public void onBuffering(boolean isBuffering) { }
                    @Override public void onSeekTo(int newPositionMillis) { }
                });
        // The test fires the listeners that the wrapper set on the player, as the YouTube player
        // would.
        youTubePlayer.stateListener.onLoaded("abc123");
        youTubePlayer.currentTime = 1_000;
        youTubePlayer.playbackListener.onPlaying();
        youTubePlayer.currentTime = 4_000;
        youTubePlayer.playbackListener.onPaused();
        wrapper.saveCurrentState();
        // Played from 1000 to 4000, so the time is 3000; the duration 60000 comes from
        // getDurationMillis.
        assertEquals(List.of("YouTubePlayer", "VIDEO_ON_DEMAND", "60000", "3000"),
                recordFields("player_name", "type", "duration", "time"));
        assertEquals(List.of("loaded abc123", "playing", "paused"), callerCalls);

        wrapper.close(); // the player no longer calls the closed wrapper
        // Both listeners must be set back to null on the player.
        assertNull(youTubePlayer.stateListener);
        assertNull(youTubePlayer.playbackListener);
    }

    /** The YouTube player that the wrapper's caller hands in. */
    static class TestYouTubePlayer implements YouTubePlayer {
        /**
         * Holds whatever listener was set last, so the test can fire it and check for null after
         * close.
         */
        PlayerStateChangeListener stateListener;
        PlaybackEventListener playbackListener;
        /**
         * Milliseconds, set by the test to move the reported playback position.
         */
        int currentTime;

        @Override public void setPlayerStateChangeListener(PlayerStateChangeListener listener) { stateListener = listener; }
        @Override public void setPlaybackEventListener(PlaybackEventListener listener) { playbackListener = listener; }
        @Override public int getCurrentTimeMillis() { return currentTime; }
        @Override public int getDurationMillis() { return 60_000; }
    }
}
