/*
 * Checked exception that carries the cause when a crypto manager fails to set up its cipher.
 */
package com.assaabloy.shared.dsr.chaosrouter.crypto.exception;

/**
 * The cipher of a crypto manager could not be set up.
 */
public class CryptoException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
