/*
 * Unchecked exception with a free-form message and an optional cause, for data sent to an access
 * point that exceeds its capacity.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * The access point cannot take more data (for example more users) than it has room for.
 */
public class AccessPointDataLimitExceededException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AccessPointDataLimitExceededException(String message) {
        super(message);
    }

    public AccessPointDataLimitExceededException(String message, Throwable cause) {
        super(message, cause);
    }
}
