/*
 * Unchecked base exception of the data access layer; IdNotFoundDAOException and
 * LockUnavailableDAOException extend it for specific failures.
 */
package com.assaabloy.shared.dsr.dao;

/**
 * A failure of the data access layer.
 */
public class DAOException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DAOException(String message) {
        super(message);
    }

    public DAOException(String message, Throwable cause) {
        super(message, cause);
    }
}
