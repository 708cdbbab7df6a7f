/*
 * A DAOException that always carries the cause of the lock failure, since its only constructor
 * requires one.
 */
package com.assaabloy.shared.dsr.dao;

/**
 * The database lock needed for the operation could not be acquired.
 */
public class LockUnavailableDAOException extends DAOException {

    private static final long serialVersionUID = 1L;

    public LockUnavailableDAOException(String message, Throwable cause) {
        super(message, cause);
    }
}
