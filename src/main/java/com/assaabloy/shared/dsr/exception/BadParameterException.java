/*
 * Unchecked exception carrying only a message about a rejected parameter.
 */
package com.assaabloy.shared.dsr.exception;

public class BadParameterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BadParameterException(String message) {
        super(message);
    }
}
