/*
 * Mutable bean with a no-argument constructor and one getter and setter per column, so an import
 * reader can create it and fill each value by name. Every value stays text, including the battery
 * level and the versions. Nothing is parsed or checked here, and any column missing from the file
 * leaves its field null.
 */
package com.assaabloy.shared.dsr.model.external;

/**
 * One access point read from an import file: its serial number, and optionally its id,
 * description, firmware and credential firmware versions and battery level. "NA" as credential
 * version means the lock has no credential controller firmware.
 */
public class AccessPointImportBean {

    private String accessPointId;
    private String serialNumber;
    private String description;
    private String firmwareVersion;
    /**
     * Stored exactly as read, so the NA marker arrives unchanged and only code that compares the
     * text against it gives it meaning.
     */
    private String credVersion;
    private String batteryLevel;

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getCredVersion() {
        return credVersion;
    }

    public void setCredVersion(String credVersion) {
        this.credVersion = credVersion;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
