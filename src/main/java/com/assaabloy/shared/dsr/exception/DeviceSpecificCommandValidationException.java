/*
 * Checked exception with only a message, so callers that validate such commands must catch or
 * declare it.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * A device specific command is malformed or names settings the access point does not have.
 */
public class DeviceSpecificCommandValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeviceSpecificCommandValidationException(String message) {
        super(message);
    }
}
