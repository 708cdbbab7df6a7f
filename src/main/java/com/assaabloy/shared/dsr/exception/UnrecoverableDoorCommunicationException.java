/*
 * Narrower case of UnrecoverableDsrRuntimeException, so handling that catches the parent type also
 * catches door communication failures; both constructors pass straight through to it.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * Talking to a door failed in a way that retrying will not fix.
 */
public class UnrecoverableDoorCommunicationException extends UnrecoverableDsrRuntimeException {

    private static final long serialVersionUID = 1L;

    public UnrecoverableDoorCommunicationException(String message) {
        super(message);
    }

    public UnrecoverableDoorCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
