/*
 * Records one serial number change as a set of write-only fields: lock id, old and new serial
 * number, mode, power type and timestamp. Only setters are declared, and no constructor, so the
 * inherited id stays unset unless a subclass or setId gives one.
 */
package com.assaabloy.shared.dsr.model.internal;

import java.sql.Timestamp;

/**
 * A record of a serial number change done on a lock: from which serial number to which, in which
 * mode and power type, and when.
 */
public class LogSerialNumber extends PersistenceBase {

    private static final long serialVersionUID = 1L;

    private String lockId;
    private String oldSerialNumber;
    private String newSerialNumber;
    private BoardSerialNumberBitStatus mode;
    private String powerType;
    /**
     * java.sql.Timestamp keeps fractional seconds to nanoseconds, beyond what a plain Date holds.
     */
    private Timestamp timestamp;

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public void setOldSerialNumber(String oldSerialNumber) {
        this.oldSerialNumber = oldSerialNumber;
    }

    public void setNewSerialNumber(String newSerialNumber) {
        this.newSerialNumber = newSerialNumber;
    }

    public void setMode(BoardSerialNumberBitStatus mode) {
        this.mode = mode;
    }

    public void setPowerType(String powerType) {
        this.powerType = powerType;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }
}
