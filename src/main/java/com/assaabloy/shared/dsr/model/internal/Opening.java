/*
 * Holds an opening's reader name, cylinder serial number and transfer status, all fixed at
 * construction. The status is a plain String, so any value is accepted, and getStatus is the only
 * accessor.
 */
package com.assaabloy.shared.dsr.model.internal;

/**
 * An opening: the cylinder (by serial number) fitted to a reader, with the status of its transfer
 * to the access control system (TO_BE_CREATED, TO_BE_ASSIGN, TO_BE_UPDATED, TO_BE_DELETED).
 */
public class Opening extends PersistenceBase {

    private static final long serialVersionUID = 1L;

    private String readerName;
    private String cylinderSerialNumber;
    private String status;

    protected Opening() {
    }

    public Opening(String id, String readerName, String cylinderSerialNumber, String status) {
        super(id);
        this.readerName = readerName;
        this.cylinderSerialNumber = cylinderSerialNumber;
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
