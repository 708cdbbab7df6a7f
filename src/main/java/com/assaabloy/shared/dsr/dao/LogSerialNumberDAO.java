/*
 * Records serial number changes of locks one at a time and removes a lock's whole history by lock
 * id.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.LogSerialNumber;

/**
 * The history of serial number changes of the locks.
 */
public interface LogSerialNumberDAO {

    void save(LogSerialNumber logSerialNumber);

    /**
     * Removes the serial number history of the lock.
     */
    void removeLogSerialNumberData(String lockId);
}
