/*
 * Unchecked exception whose message is the given text followed by the rejected value in
 * parentheses.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * A value given to the router is not one it can use.
 */
public class UnknownValueException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnknownValueException(String value, String message) {
        super(message + " (value: " + value + ")");
    }
}
