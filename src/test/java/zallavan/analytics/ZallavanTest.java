/*
 * Tests Zallavan's measuring core without any player: sessions opened through Zallavan, and media
 * items fed play, stop and buffering calls with positions in milliseconds. Each test first empties
 * the shared store, then reads back what saveCurrentState or close wrote. It checks the fields,
 * which play segments are kept, and that a closed item writes nothing more.
 */
package zallavan.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZallavanTest {

    @Before
    public void emptyTheStore() {
        Zallavan.takeMediaData();
    }

    /**
     * Every item has the same settings apart from the media type; 3_600_000 is the duration in ms,
     * read back as "3600000".
     */
    private static ZallavanMediaItem item(ZallavanMediaSettings.MediaType type) {
        return ZallavanMediaItem.createItem(new ZallavanMediaSettings("Drive", 3_600_000L, "Player", "p1", "radio", type, "audio/mpeg"));
    }

    @Test
    public void sessionOpenedThroughZallavanSavesItsItemsAndPlayersAndCloses() {
        List<String> playerCalls = new ArrayList<>();
        ZallavanMediaSession session = Zallavan.openMediaSession();
        ZallavanMediaItem item = item(ZallavanMediaSettings.MediaType.AUDIO_ON_DEMAND);
        session.addMediaItem(item);
        session.attachPlayer(new IZallavanMediaPlayer() {
            @Override public void saveCurrentState() { playerCalls.add("save"); }
            @Override public void close() { playerCalls.add("close"); }
        });
        assertTrue(Zallavan.getOpenMediaSessions().contains(session));

        item.mediaPlay(0);
        item.mediaStop(5_000);
        // Saves every open session, so the one item's 0 to 5000 play becomes a single record with
        // time 5000.
        Zallavan.saveMediaSessionsState();
        List<Map<String, String>> records = Zallavan.takeMediaData();
        assertEquals(1, records.size());
        assertEquals("5000", records.get(0).get("upload_media_time"));

        session.close();
        // Closing the session saves its player first and then closes it.
        assertEquals(List.of("save", "close"), playerCalls);
        assertFalse(Zallavan.getOpenMediaSessions().contains(session));
        // Close adds no record, though the item was saved once already.
        assertEquals(0, Zallavan.takeMediaData().size());
    }

    @Test
    public void keepsSegmentsOverOneSecondAndWritesTheRecordsFields() throws Exception {
        ZallavanMediaItem item = item(ZallavanMediaSettings.MediaType.AUDIO_ON_DEMAND);
        item.saveCurrentState();
        // An item that never played stores nothing.
        assertEquals(0, Zallavan.takeMediaData().size());

        item.mediaPlay(0);
        // 0 to 1000 lasts exactly one second, not over it, so this segment is dropped and adds
        // nothing to the time.
        item.mediaStop(1_000);
        item.mediaPlay(10_000);
        // Buffering ends the running segment at 12000. The sleeps count as wall-clock buffering,
        // so two 30 ms waits give at least 60.
        item.mediaStartBuffering(12_000);
        Thread.sleep(30);
        item.mediaPlay(12_000);
        item.mediaStartBuffering(14_000);
        Thread.sleep(30);
        item.mediaStopBuffering();
        item.saveCurrentState();
        Map<String, String> record = Zallavan.takeMediaData().get(0);
        // The time 4000 is the two kept segments, 2000 each.
        assertEquals(List.of("Drive", "Player", "p1", "radio", "audio/mpeg", "AUDIO_ON_DEMAND", "3600000", "4000"),
                List.of(record.get("upload_media_name"), record.get("upload_media_player_name"), record.get("upload_media_player_id"),
                        record.get("upload_media_category"), record.get("upload_media_format"), record.get("upload_media_type"),
                        record.get("upload_media_duration"), record.get("upload_media_time")));
        assertEquals("[{\"start\":10000,\"end\":12000},{\"start\":12000,\"end\":14000}]", record.get("upload_media_segments"));
        assertTrue(Long.parseLong(record.get("upload_media_buffering")) >= 60);
    }

    @Test
    public void liveItemsMeasureWallTimeAndCloseSavesOnceThenIsInert() throws Exception {
        ZallavanMediaItem item = item(ZallavanMediaSettings.MediaType.AUDIO_LIVE);
        // For a live item the position passed in is not used: the segment starts at 0 and ends at
        // the wall-clock time elapsed, at least 1100 after the sleep.
        item.mediaPlay(987_654);
        Thread.sleep(1_100);
        item.close();
        Map<String, String> record = Zallavan.takeMediaData().get(0);
        // Live items report Long.MAX_VALUE as the duration, not the 3600000 from the settings.
        assertEquals(String.valueOf(Long.MAX_VALUE), record.get("upload_media_duration"));
        JSONArray segment = new JSONArray(record.get("upload_media_segments"));
        assertEquals(0, segment.getJSONObject(0).getLong("start"));
        assertTrue(segment.getJSONObject(0).getLong("end") >= 1_100);

        item.mediaPlay(0);
        item.mediaStop(5_000);
        item.saveCurrentState();
        // After close, play, stop and save are inert: nothing is stored.
        assertEquals(0, Zallavan.takeMediaData().size());
    }

    @Test
    public void closingWhilePlayingEndsTheSegmentAtThePositionReached() throws Exception {
        ZallavanMediaItem item = item(ZallavanMediaSettings.MediaType.AUDIO_ON_DEMAND);
        // On demand, closing while playing ends the segment at the start plus the wall time
        // elapsed: 60000 + at least 1100.
        item.mediaPlay(60_000);
        Thread.sleep(1_100);
        item.close();
        JSONArray segment = new JSONArray(Zallavan.takeMediaData().get(0).get("upload_media_segments"));
        assertEquals(60_000, segment.getJSONObject(0).getLong("start"));
        assertTrue(segment.getJSONObject(0).getLong("end") >= 61_100);
    }
}
