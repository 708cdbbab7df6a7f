/*
 * Unchecked; the one-argument constructor sets failed to false.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * A firmware version cannot be judged, or a firmware upgrade failed. When failed is true, the
 * failure has already been recorded on the access point's upgrade status.
 */
public class FirmwareException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * When true, a handler can skip recording the failure on the upgrade status a second time.
     */
    private final boolean failed;

    public FirmwareException(String message) {
        this(message, false);
    }

    public FirmwareException(String message, boolean failed) {
        super(message);
        this.failed = failed;
    }

    public boolean isFailed() {
        return failed;
    }
}
