package com.renvolia;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowLooper;

import servers.StationServers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class TestSupport {

    /** Runs the main looper's tasks until the condition holds, while other threads work; fails after 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, because idling the main looper does not move real time.
        // A condition that never holds still ends the test after 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            // Each round runs the main looper's due tasks, so callbacks posted there can make the
            // condition true. The sleep gives worker threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what the background threads' loopers hold, such as the Zallavan wrappers' metadata reading. */
    public static void idleBackgroundLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The main looper is skipped because waitUntil drives it. Loopers of threads that have
            // ended, such as a closed wrapper's, are skipped too.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The environment that JS hands over, every base URL pointing at the given server. */
    public static WritableMap jsEnv(String baseUrl, String feedsPath) {
        Map<String, Object> env = new HashMap<>();
        env.put("API_QUERIES_BASE_URL", baseUrl + "/queries");
        // feedsPath is appended as given, so "/feeds" reaches the feed contexts of StationServers.
        env.put("API_FEED_BASE_URL", baseUrl + feedsPath);
        env.put("SENSIC_BASE_URL", baseUrl + "/sensic");
        env.put("BRAND_NAME", "6pr");
        env.put("BRAND_LOCATION", "PERTH");
        return Arguments.makeNativeMap(env);
    }

    /** The S2S events the servers received, in order. */
    public static List<JsonObject> trackedEvents(StationServers servers) {
        List<JsonObject> events = new ArrayList<>();
        for (String event : servers.getTrackedEvents()) {
            events.add(JsonParser.parseString(event).getAsJsonObject());
        }
        return events;
    }

    /** Each S2S event received as "type contentId", and a heartbeat's as "heartbeat streamPosition". */
    public static List<String> trackedSummary(StationServers servers) {
        List<String> summary = new ArrayList<>();
        for (JsonObject event : trackedEvents(servers)) {
            String type = event.get("type").getAsString();
            // Any event other than a heartbeat must carry contentId; without it, get gives null
            // and the call throws.
            summary.add(type + " " + event.get(type.equals("heartbeat") ? "streamPosition" : "contentId").getAsString());
        }
        return summary;
    }

    /** A WAV file of silence, 8 kHz mono 16-bit PCM, that ExoPlayer plays under Robolectric. */
    public static File silentWav(int seconds) throws IOException {
        // Mono 16-bit PCM takes 2 bytes per sample. For 10 s that is 160 000 data bytes, after a
        // 44-byte header.
        int rate = 8_000, dataLength = rate * 2 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        // These are the standard WAV header fields: the RIFF size is the file length minus 8, then
        // the fmt chunk (16 bytes, PCM, 1 channel, 8000 Hz, 16000 bytes/s, block align 2, 16
        // bits). The data bytes stay zero, which is silence.
        wav.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataLength);
        File file = File.createTempFile("silence", ".wav");
        // The temp file is removed when the JVM exits.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file;
    }

    /**
     * Plays the file on the ExoPlayer until its position reaches the given one. Robolectric's audio track plays at
     * once: without the audio renderer, the player's own clock sets the pace.
     */
    public static void playUntil(ExoPlayer exoPlayer, File file, long positionMs) {
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
        exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
        exoPlayer.prepare();
        exoPlayer.play();
        waitUntil(() -> {
            // Idling the main looper for 10 ms also advances Robolectric's SystemClock, which the
            // player's position is read from. Without this the position would not grow.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // For 4 000 ms this takes about 400 rounds, near 4 s of real sleeping against the 10 s
            // limit.
            return exoPlayer.getContentPosition() >= positionMs;
        });
    }
}
