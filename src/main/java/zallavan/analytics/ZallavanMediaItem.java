/*
 * Collects listening statistics for one media session by recording played segments and buffering
 * time, then sending them as string fields through Zallavan. Play, stop and buffering calls open
 * and close a segment; only segments longer than one second are kept. For live and ad items,
 * positions come from wall-clock time elapsed since play rather than from the caller.
 * saveCurrentState flushes the data gathered so far, and close ends the session, after which every
 * call does nothing.
 */
package zallavan.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZallavanMediaItem {

    private ZallavanMediaSettings settings;
    /**
     * Finished segments since the last save; saveData clears them, so each save reports only new
     * playback.
     */
    private final List<ZallavanSegment> segments = new ArrayList<>();
    private ZallavanSegment currentSegment;

    /**
     * Wall-clock start of the open buffering period, or 0 when not buffering.
     */
    private long bufferingStart = 0;
    private long bufferingTime = 0;

    /**
     * Wall-clock time of the last mediaPlay, or 0 when not playing; close uses it to decide
     * whether a segment is still open.
     */
    private long playStart = 0;

    private boolean sessionValid = true;
    private boolean dummyPlaybackPosition = false;

    private ZallavanMediaItem() {
    }

    /**
     * Live and ad items get dummyPlaybackPosition, so their segments start at 0 and end at the
     * elapsed milliseconds.
     */
    public static ZallavanMediaItem createItem(ZallavanMediaSettings settings) {
        ZallavanMediaItem mediaItem = new ZallavanMediaItem();
        mediaItem.settings = settings;
        if (settings.getType().equals(ZallavanMediaSettings.MediaType.VIDEO_LIVE) || settings.getType().equals(ZallavanMediaSettings.MediaType.AUDIO_LIVE) || settings.getType().equals(ZallavanMediaSettings.MediaType.AD)) {
            mediaItem.dummyPlaybackPosition = true;
        }
        return mediaItem;
    }

// Public methods

    public ZallavanMediaSettings getSettings() { return settings; }

    public void setSettings(ZallavanMediaSettings settings) { this.settings = settings; }

    public void mediaPlay(long playStart) {
        if (!sessionValid) {
            return;
        }

        if (dummyPlaybackPosition) {
            playStart = 0;
        }

        // Stopping buffering before opening the segment ends any open buffering period at the
        // moment playback starts.
        this.playStart = System.currentTimeMillis();
        mediaStopBuffering();

        currentSegment = new ZallavanSegment();
        currentSegment.first = playStart;
    }

    public void mediaStop(long playEnd) {
        if (!sessionValid) {
            return;
        }

        if (dummyPlaybackPosition) {
            // For example, stopping 4500 ms after play gives the segment 0 to 4500.
            playEnd = playStart != 0 ? System.currentTimeMillis() - playStart : 0;
        }

        playStart = 0;
        mediaStopBuffering();
        // A segment is kept only if it ends after it starts and lasts over 1000 ms, so playing
        // from 5000 to 5800 is dropped.
        if (playEnd > 0 && currentSegment != null && currentSegment.first < playEnd) {
            currentSegment.second = playEnd;

            // Only consider segments that are longer than 1s
            if (currentSegment.second - currentSegment.first > 1000) {
                segments.add(currentSegment);
            }
        }

        currentSegment = null;
    }

    /**
     * Ignores any caller position and ends the segment at its start plus the elapsed wall-clock
     * time.
     */
    public void mediaForceStop() {
        if (!sessionValid) {
            return;
        }

        long playEnd = 0;
        if (playStart != 0) {
            playEnd = System.currentTimeMillis() - playStart;
        }

        playStart = 0;
        mediaStopBuffering();
        if (playEnd > 0 && currentSegment != null) {
            currentSegment.second = currentSegment.first + playEnd;

            // Only consider segments that are longer than 1s
            if (currentSegment.second - currentSegment.first > 1000) {
                segments.add(currentSegment);
            }
        }

        currentSegment = null;
    }

    /**
     * Closes the open segment like mediaStop but leaves buffering running; mediaPlay or mediaStop
     * later adds its length to bufferingTime.
     */
    public void mediaStartBuffering(long playEnd) {
        if (!sessionValid) {
            return;
        }

        bufferingStart = System.currentTimeMillis();

        if (dummyPlaybackPosition) {
            playEnd = playStart != 0 ? System.currentTimeMillis() - playStart : 0;
        }

        playStart = 0;
        if (playEnd > 0 && currentSegment != null && currentSegment.first < playEnd) {
            currentSegment.second = playEnd;

            // Only consider segments that are longer than 1s
            if (currentSegment.second - currentSegment.first > 1000) {
                segments.add(currentSegment);
            }
        }

        currentSegment = null;
    }

    public void mediaStopBuffering() {
        if (!sessionValid) {
            return;
        }

        if (bufferingStart != 0) {
            bufferingTime += System.currentTimeMillis() - bufferingStart;
        }
        bufferingStart = 0;
    }

    public void saveCurrentState() { saveData(false); }

    public void close() {
        if (!sessionValid) {
            return;
        }

        if (playStart != 0) {
            // The end is the segment start plus time played, which mediaStop recomputes anyway for
            // dummy-position items.
            long playEnd = currentSegment.first + System.currentTimeMillis() - playStart;
            mediaStop(playEnd);
        }

        // Invalidating the session before saving turns all later calls into no-ops.
        sessionValid = false;
        currentSegment = null;
        bufferingStart = 0;

        // Closing sends the data asynchronously; saveCurrentState sends it synchronously.
        saveData(true);
    }

// Private methods

    private synchronized void saveData(boolean closeSession) {
        try {
            long totalTime = 0;
            JSONArray segmentsArray = new JSONArray();

            for (ZallavanSegment segment : segments) {
                totalTime += segment.second - segment.first;
                JSONObject segmentJSON = new JSONObject();
                segmentJSON.put("start", segment.first);
                segmentJSON.put("end", segment.second);
                segmentsArray.put(segmentJSON);
            }

            // Don't save if we have no data
            if (totalTime <= 0) {
                return;
            }

            // Prepare object for writing
            Map<String, String> data = new HashMap<>();
            data.put("upload_media_name", settings.getName());
            data.put("upload_media_player_name", settings.getPlayerName());
            data.put("upload_media_player_id", settings.getPlayerID());
            data.put("upload_media_category", settings.getCategory());
            data.put("upload_media_format", settings.getFormat());
            data.put("upload_media_type", settings.getType().name());

            if (settings.getType().equals(ZallavanMediaSettings.MediaType.VIDEO_LIVE) || settings.getType().equals(ZallavanMediaSettings.MediaType.AUDIO_LIVE)) {
                // Live streams have no fixed length, so Long.MAX_VALUE is reported as their
                // duration.
                data.put("upload_media_duration", String.valueOf(Long.MAX_VALUE));
            } else {
                data.put("upload_media_duration", settings.getDuration() + "");
            }

            data.put("upload_media_buffering", bufferingTime + "");
            data.put("upload_media_time", totalTime + "");
            data.put("upload_media_segments", segmentsArray.toString());

            if (closeSession) {
                Zallavan.saveMediaDataAsync(data);
            } else {
                Zallavan.saveMediaData(data);
            }
        } catch (Exception ex) {
            // ignored; collected data is discarded below
        } finally {
            bufferingTime = 0;
            segments.clear();
        }
    }
}
