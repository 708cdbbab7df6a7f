/*
 * Records a pending serial number change for one lock's board: the old internal and new serial
 * numbers, the mode and power type asked for, the actions still to do, and the sync status and
 * time. It is a plain mutable bean, and nothing here checks that the fields fit together.
 */
package com.assaabloy.shared.dsr.model.internal;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * A serial number change asked of a lock's board (enhanced mode on or off, replacement, power type
 * change), one per lock, identified by the lock's id, until the lock reports it done.
 */
public class BoardSerialNumber implements Serializable {

    private static final long serialVersionUID = 1L;

    private String lockId;
    private String oldInternalSerialNumber;
    private String newSerialNumber;
    /**
     * Holds one change kind, kept apart from the list of actions still to perform.
     */
    private BoardSerialNumberBitStatus mode;
    /**
     * Free text; nothing here limits its values.
     */
    private String powerType;
    /**
     * Starts empty rather than null, so the list can be iterated before any setter runs.
     */
    private List<BoardSerialNumberBitStatus> actionsToBePerformed = new ArrayList<>();
    private SerialNumberStatus synchStatus;
    private Timestamp timestamp;

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public String getOldInternalSerialNumber() {
        return oldInternalSerialNumber;
    }

    public void setOldInternalSerialNumber(String oldInternalSerialNumber) {
        this.oldInternalSerialNumber = oldInternalSerialNumber;
    }

    public String getNewSerialNumber() {
        return newSerialNumber;
    }

    public void setNewSerialNumber(String newSerialNumber) {
        this.newSerialNumber = newSerialNumber;
    }

    public BoardSerialNumberBitStatus getMode() {
        return mode;
    }

    public void setMode(BoardSerialNumberBitStatus mode) {
        this.mode = mode;
    }

    public String getPowerType() {
        return powerType;
    }

    public void setPowerType(String powerType) {
        this.powerType = powerType;
    }

    public List<BoardSerialNumberBitStatus> getActionsToBePerformed() {
        // Returns the live list, so callers can add or remove actions in place.
        return actionsToBePerformed;
    }

    public void setActionsToBePerformed(List<BoardSerialNumberBitStatus> actionsToBePerformed) {
        // Copies the given list, so later changes to the caller's list do not reach this object; a
        // null list throws NullPointerException.
        this.actionsToBePerformed = new ArrayList<>(actionsToBePerformed);
    }

    public SerialNumberStatus getSynchStatus() {
        return synchStatus;
    }

    public void setSynchStatus(SerialNumberStatus synchStatus) {
        this.synchStatus = synchStatus;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }
}
