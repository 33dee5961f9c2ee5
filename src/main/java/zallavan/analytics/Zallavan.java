package zallavan.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's entry point: opens media sessions and keeps the media records they save, in order.
 */
public class Zallavan {

    private static final List<ZallavanMediaSession> mediaSessions = new ArrayList<>();
    private static final List<Map<String, String>> mediaData = new ArrayList<>();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ZallavanMediaData");
        thread.setDaemon(true);
        return thread;
    });


    //////////////////////////////////////
    // Public methods
    //////////////////////////////////////

    /**
     * Opens a media session, which stays open until it is closed.
     *
     * @return the new session
     */
    public static ZallavanMediaSession openMediaSession() {
        ZallavanMediaSession mediaSession = ZallavanMediaSession.openNewSession();
        synchronized (mediaSessions) {
            mediaSessions.add(mediaSession);
        }
        return mediaSession;
    }

    /**
     * Has every open media session save the current state of its items and players.
     */
    public static void saveMediaSessionsState() {
        for (ZallavanMediaSession mediaSession : getOpenMediaSessions()) {
            mediaSession.saveCurrentState();
        }
    }

    public static List<ZallavanMediaSession> getOpenMediaSessions() {
        synchronized (mediaSessions) {
            return new ArrayList<>(mediaSessions);
        }
    }

    /**
     * Takes the stored media records, in order, as an upload would: after the pending asynchronous saves.
     *
     * @return the records taken out of the store
     */
    public static List<Map<String, String>> takeMediaData() {
        try {
            return executor.submit(() -> {
                synchronized (mediaData) {
                    List<Map<String, String>> records = new ArrayList<>(mediaData);
                    mediaData.clear();
                    return records;
                }
            }).get();
        } catch (InterruptedException | ExecutionException ex) {
            return new ArrayList<>();
        }
    }

    //////////////////////////////////////
    // Internal methods
    //////////////////////////////////////

    static void removeMediaSession(ZallavanMediaSession mediaSession) {
        synchronized (mediaSessions) {
            mediaSessions.remove(mediaSession);
        }
    }

    static void saveMediaData(Map<String, String> data) {
        synchronized (mediaData) {
            mediaData.add(data);
        }
    }

    static void saveMediaDataAsync(Map<String, String> data) {
        executor.execute(() -> saveMediaData(data));
    }
}
