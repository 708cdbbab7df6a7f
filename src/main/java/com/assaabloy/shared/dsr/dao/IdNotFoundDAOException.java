/*
 * A DAOException raised by lookups by id, such as DoorDAO.getById, so handlers of DAOException
 * catch it too.
 */
package com.assaabloy.shared.dsr.dao;

/**
 * No stored entity has the id asked for.
 */
public class IdNotFoundDAOException extends DAOException {

    private static final long serialVersionUID = 1L;

    public IdNotFoundDAOException(String message) {
        super(message);
    }

    public IdNotFoundDAOException(String message, Throwable cause) {
        super(message, cause);
    }
}
