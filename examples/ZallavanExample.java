/*
 * Records media analytics for two players in a single Zallavan session. An ExoPlayer wrapper is
 * attached and played for 4000 ms of looper time, then paused. A ZallavanMediaPlayer is attached
 * and played for 6000 ms, then paused. Both play the same silent WAV file. The open sessions then
 * save their state before the session is closed and the players released. takeMediaData then
 * prints the records in the order they were stored.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.renvolia.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import zallavan.analytics.Zallavan;
import zallavan.analytics.ZallavanExoPlayerWrapper;
import zallavan.analytics.ZallavanMediaPlayer;
import zallavan.analytics.ZallavanMediaSession;

/**
 * Zallavan media analytics: a session with an ExoPlayer and a MediaPlayer wrapped, played, paused and closed.
 * Run: mvn -q test -Dtest=ZallavanExample
 */
@RunWith(RobolectricTestRunner.class)
public class ZallavanExample {

    @Test
    public void run() throws Exception {
        File audio = TestSupport.silentWav(20);
        ZallavanMediaSession session = Zallavan.openMediaSession();

        ExoPlayer exoPlayer = new ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        session.attachPlayer(new ZallavanExoPlayerWrapper(exoPlayer));
        TestSupport.playUntil(exoPlayer, audio, 4_000);
        exoPlayer.pause();

        // Robolectric's shadow media player can only prepare paths registered here; MediaInfo
        // gives a 20_000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(20_000, 0));
        ZallavanMediaPlayer mediaPlayer = new ZallavanMediaPlayer();
        session.attachPlayer(mediaPlayer);
        mediaPlayer.setDataSource(audio.getPath());
        // Background loopers are idled after setDataSource so that its queued work runs before
        // prepare.
        TestSupport.idleBackgroundLoopers();
        mediaPlayer.prepare();
        mediaPlayer.start();
        play(6_000);
        mediaPlayer.pause();

        // saveMediaSessionsState only reaches sessions in the open list, so it has to run before
        // the session is closed.
        Zallavan.saveMediaSessionsState();
        session.close();
        exoPlayer.release();
        mediaPlayer.release();
        System.out.println("Media records stored:");
        // takeMediaData runs on the same single-thread executor as saveMediaDataAsync, so saves
        // queued before it are included in these records.
        for (Map<String, String> record : Zallavan.takeMediaData()) {
            System.out.println("  " + record);
        }
    }

    private static void play(long milliseconds) {
        // Idling advances the main looper's clock by the given time and runs everything that falls
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }
}
