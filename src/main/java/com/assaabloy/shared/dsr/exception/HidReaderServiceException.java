/*
 * Unchecked, so it passes through callers without throws clauses; built from a message alone or
 * from a message and the underlying cause.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * A call to the HID reader behind an access point failed.
 */
public class HidReaderServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HidReaderServiceException(String message) {
        super(message);
    }

    public HidReaderServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
