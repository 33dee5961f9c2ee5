/*
 * Checks that player positions in ms move forward and that the gaps between them fit the
 * heartbeat's longest interval. start() sets a baseline, callers pass each new position to
 * validate(), and updateLastPosition() advances the baseline. A gap error stops the heartbeat and
 * makes every later validate() throw until start() is called again.
 */
package com.cyvinex.s2s.itemValidator;

import com.cyvinex.s2s.heartbeat.Heartbeat;

/**
 * Simple heuristician that calculates if heartbeat events has been sent reasonably.
 */
public class HeartbeatValidator {

    protected long lastPosition = 0L;
    protected static long toleranceSeconds = 3L;

    protected boolean skipAllAfterValidationError = false;
    protected Heartbeat heartbeat;

    public HeartbeatValidator(Heartbeat heartbeat) {
        this.heartbeat = heartbeat;
    }

    protected void skipIfItemIntervalLargerThanHbInterval(long currentPosition) throws HeartbeatValidatorException {
        long timeSinceLast = currentPosition - lastPosition;
        // Longest interval in seconds plus the tolerance, converted to ms: a 30 s maximum gives
        // 33000, so positions 0 then 34000 fail.
        long allowedTime = ((heartbeat.getMaxHeartbeatInterval()+toleranceSeconds)*1000);

        if (timeSinceLast > allowedTime) {
            heartbeat.stop();

            skipAllAfterValidationError = true;
            String message = "Time interval since last segment is "+timeSinceLast+" ms, should be < "+allowedTime+" ms.";
            message += " Last: "+lastPosition+", current: "+currentPosition+".";
            throw new HeartbeatValidatorException(message);
        }
    }

    public void start(long lastPosition) throws HeartbeatValidatorException {
        if (lastPosition < 0) {
            // A negative baseline also blocks validation until a later start() succeeds.
            skipAllAfterValidationError = true;
            throw new HeartbeatValidatorException("Position must be >= 0.");
        }

        skipAllAfterValidationError = false;
        this.lastPosition = lastPosition;
    }

    public void updateLastPosition(long currentPosition) {
        lastPosition = currentPosition;
    }

    /**
     * Validate current player position.
     *
     * @param currentPosition in ms
     * @throws HeartbeatValidatorException if the position is invalid. An interval error skips all future validation attempts.
     */
    public void validate(long currentPosition) throws HeartbeatValidatorException {
        // only continue if no previous Error has occurred.
        if (skipAllAfterValidationError) {
            throw new HeartbeatValidatorException("Event skipped after validation error!");
        }

        // Going backwards throws but does not set the skip flag, so later positions can still
        // pass.
        if (currentPosition < lastPosition) {
            throw new HeartbeatValidatorException("Current position ("+currentPosition+") is less than last position ("+lastPosition+").");
        }

        // With no timer or timeout scheduled, only the ordering of positions is checked.
        if (heartbeat.isHeartbeatActive()) {
            skipIfItemIntervalLargerThanHbInterval(currentPosition);
        }
    }
}
