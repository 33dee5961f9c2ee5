package com.cyvinex.s2s.itemValidator;

/**
 * Heartbeat validation error that can be thrown in the HeartbeatValidator.
 */
public class HeartbeatValidatorException extends Exception {
    private final String message;

    /**
     * HeartbeatValidatorException constructor
     * @param msg Error message
     */
    public HeartbeatValidatorException(String msg) {
        message = msg;
    }

    @Override
    public String getMessage() {
        if (message != null) {
            return message;
        }
        return super.getMessage();
    }
}
