/*
 * Mutable view of an access point. The id is fixed at construction, and every other field starts
 * null or false and is filled through its setter. AccessPointDTO extends this class, so anything
 * set here also appears in that fuller view.
 */
package com.assaabloy.shared.dsr.model.external;

import com.assaabloy.shared.dsr.model.external.log.LogEntry;

import java.util.Date;

/**
 * An access point as sent to callback endpoints.
 */
public class AccessPoint {

    /**
     * Set only by the constructor and has no setter, so an instance's id never changes.
     */
    private final String id;
    private AccessPointType accessPointType;
    /**
     * Both flags stay false until their setters are called.
     */
    private boolean online;
    private boolean confirmed;
    private String serialNumber;
    /**
     * Null until set, so readers must handle a missing status as well as the enum values.
     */
    private SynchronizationStatus syncStatus;
    /**
     * Both dates are kept as the given Date references, so later changes to a passed Date show
     * through here.
     */
    private Date lastSeen;
    private Date timeOfLastCommunicationError;
    /**
     * The object held here keeps a live list, so values added to it after it is set still appear
     * through this access point.
     */
    private AccessPointAttributes accessPointAttributes;
    /**
     * Null while no alarm has been set.
     */
    private LogEntry lastAlarm;

    public AccessPoint(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public AccessPointType getAccessPointType() {
        return accessPointType;
    }

    public void setAccessPointType(AccessPointType accessPointType) {
        this.accessPointType = accessPointType;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public SynchronizationStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SynchronizationStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public Date getTimeOfLastCommunicationError() {
        return timeOfLastCommunicationError;
    }

    public void setTimeOfLastCommunicationError(Date timeOfLastCommunicationError) {
        this.timeOfLastCommunicationError = timeOfLastCommunicationError;
    }

    public AccessPointAttributes getAccessPointAttributes() {
        return accessPointAttributes;
    }

    public void setAccessPointAttributes(AccessPointAttributes accessPointAttributes) {
        this.accessPointAttributes = accessPointAttributes;
    }

    public LogEntry getLastAlarm() {
        return lastAlarm;
    }

    public void setLastAlarm(LogEntry lastAlarm) {
        this.lastAlarm = lastAlarm;
    }
}
