/*
 * Unchecked exception built from a message, or a message and the underlying cause, so it
 * propagates without any throws clause.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * Configuring the radio of an access point failed.
 */
public class RadioConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RadioConfigurationException(String message) {
        super(message);
    }

    public RadioConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
