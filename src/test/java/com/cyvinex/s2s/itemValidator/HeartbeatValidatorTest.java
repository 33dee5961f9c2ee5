/*
 * Checks that HeartbeatValidator rejects bad positions and overlong gaps against a running
 * Heartbeat, and that the first overlong gap stops that heartbeat. It also checks that the
 * collector's cached instance id stays the same across calls.
 */
package com.cyvinex.s2s.itemValidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvinex.s2s.collector.utils.CollectorSharedPrefs;
import com.cyvinex.s2s.heartbeat.Heartbeat;
import com.cyvinex.s2s.heartbeat.HeartbeatSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatValidatorTest {

    @Test
    public void refusesNegativeStartsPositionsGoingBackAndIntervalsOverTheHeartbeats() throws Exception {
        // The heartbeat is enabled with intervals of 20, 40 and 100; the positions below are in
        // ms.
        Heartbeat heartbeat = new Heartbeat(() -> { }, new HeartbeatSettings(true, new Long[]{20L, 40L, 100L}, 0));
        HeartbeatValidator validator = new HeartbeatValidator(heartbeat);
        assertThrows(HeartbeatValidatorException.class, () -> validator.start(-1));
        // Validating before any start throws, and so does a negative start.
        assertThrows(HeartbeatValidatorException.class, () -> validator.validate(0));

        heartbeat.start();
        validator.start(0);
        validator.validate(20_000);
        validator.updateLastPosition(20_000);
        // Once 20_000 is the last position, any earlier position counts as going back.
        assertThrows(HeartbeatValidatorException.class, () -> validator.validate(19_000));
        validator.validate(123_000);
        // Both gaps count from the last position, 20_000: 123_000 is a gap of 103_000 ms and
        // passes, 124_000 is 104_000 ms and fails, beyond the largest interval of 100 s.
        HeartbeatValidatorException tooLong = assertThrows(HeartbeatValidatorException.class, () -> validator.validate(124_000));
        assertTrue(tooLong.getMessage().startsWith("Time interval since last segment is 104000 ms"));
        // The overlong gap also stops the heartbeat, and every later validate throws.
        assertFalse(heartbeat.isHeartbeatActive());
        assertThrows(HeartbeatValidatorException.class, () -> validator.validate(125_000));
    }

    @Test
    public void collectorKeepsOneInstanceId() {
        Context context = RuntimeEnvironment.getApplication();
        String id = CollectorSharedPrefs.Companion.getCachedIDOrCreateNew(context);
        assertEquals(id, CollectorSharedPrefs.Companion.getCachedIDOrCreateNew(context));
        assertEquals(36, id.length());
    }
}
