/*
 * Checked exception that keeps the underlying failure of reading or parsing a configuration file
 * as its cause.
 */
package com.assaabloy.dsr.exception;

/**
 * A configuration file could not be read or parsed.
 */
public class ConfigurationFileParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationFileParseException(Throwable cause) {
        super(cause);
    }

    public ConfigurationFileParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
