/*
 * Checked, unlike the door communication exceptions, so callers must handle or declare the
 * timeout.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * No answer to a command came back within the time waited for it.
 */
public class CommandTimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandTimeoutException(String message) {
        super(message);
    }
}
