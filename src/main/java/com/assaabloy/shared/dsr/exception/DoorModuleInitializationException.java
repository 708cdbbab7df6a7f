/*
 * Checked exception, so code that initialises door modules must handle it; the cause constructor
 * keeps the underlying failure.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * A door module could not be initialised; the router goes on without it.
 */
public class DoorModuleInitializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public DoorModuleInitializationException(String message) {
        super(message);
    }

    public DoorModuleInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
