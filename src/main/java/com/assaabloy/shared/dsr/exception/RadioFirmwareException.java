/*
 * Unchecked exception covering both the upgrade and the read case, built from a message alone or
 * from a message and its cause.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * A radio firmware upgrade or radio firmware read on an access point failed.
 */
public class RadioFirmwareException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RadioFirmwareException(String message) {
        super(message);
    }

    public RadioFirmwareException(String message, Throwable cause) {
        super(message, cause);
    }
}
