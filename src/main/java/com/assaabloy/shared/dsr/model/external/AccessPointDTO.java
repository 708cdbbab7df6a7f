/*
 * Adds device details to the callback view of an access point. Every field is text except the
 * controller firmware update date. Each field starts null and is set on its own through its
 * setter. Nothing here checks or converts values, so their formatting depends entirely on the code
 * that fills them. The id stays fixed through the AccessPoint constructor.
 */
package com.assaabloy.shared.dsr.model.external;

import java.util.Date;

/**
 * The fuller access point view: besides what {@link AccessPoint} shows, the IP address, firmware
 * upgrade state, formatted voltages and network details.
 */
public class AccessPointDTO extends AccessPoint {

    private String ipAddress;
    /**
     * A field separate from the inherited serial number, so the two can hold different values at
     * the same time.
     */
    private String actualSerialNumber;
    /**
     * Free text, not a SynchronizationStatus, and separate from the inherited syncStatus; nothing
     * keeps the two in step.
     */
    private String statusDescription;
    private String radioFirmwareVersion;
    /**
     * The update state is text, and the last update time is kept as the given Date reference, so
     * changes to that Date show through.
     */
    private String controllerFirmwareUpdateStatus;
    private Date controllerFirmwareLastUpdateDate;
    /**
     * Held as text rather than a number, so a caller must parse it before comparing or doing
     * arithmetic with it.
     */
    private String firmwareUploadPercentage;
    /**
     * The installed version and the one being installed are separate fields, so a view can show
     * both while an upgrade runs.
     */
    private String firmwareVersion;
    private String firmwareVersionInProg;
    /**
     * Independent of statusDescription; setting one never touches the other.
     */
    private String description;
    /**
     * A date held as text, so no parsing or range check happens when it is set.
     */
    private String exceptedBatteryReplacementDate;
    private String newFirmwareStatus;
    /**
     * The battery, auxiliary and coin cell voltages are all text, already formatted by the caller,
     * so units and precision are whatever that caller chose.
     */
    private String batteryVoltage;
    private String auxiliaryVoltage;
    private String coinCellVoltage;
    /**
     * Signal strength, network name and security type of the device's network link, each stored as
     * plain text.
     */
    private String rssi;
    private String ssid;
    private String securityType;
    /**
     * A third serial number field, independent of both serialNumber and actualSerialNumber.
     */
    private String lockInternalSerialNumber;

    /**
     * Passes the id to AccessPoint, where it is final and has no setter.
     */
    public AccessPointDTO(String id) {
        super(id);
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getActualSerialNumber() {
        return actualSerialNumber;
    }

    public void setActualSerialNumber(String actualSerialNumber) {
        this.actualSerialNumber = actualSerialNumber;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public String getRadioFirmwareVersion() {
        return radioFirmwareVersion;
    }

    public void setRadioFirmwareVersion(String radioFirmwareVersion) {
        this.radioFirmwareVersion = radioFirmwareVersion;
    }

    public String getControllerFirmwareUpdateStatus() {
        return controllerFirmwareUpdateStatus;
    }

    public void setControllerFirmwareUpdateStatus(String controllerFirmwareUpdateStatus) {
        this.controllerFirmwareUpdateStatus = controllerFirmwareUpdateStatus;
    }

    public Date getControllerFirmwareLastUpdateDate() {
        return controllerFirmwareLastUpdateDate;
    }

    public void setControllerFirmwareLastUpdateDate(Date controllerFirmwareLastUpdateDate) {
        this.controllerFirmwareLastUpdateDate = controllerFirmwareLastUpdateDate;
    }

    public String getFirmwareUploadPercentage() {
        return firmwareUploadPercentage;
    }

    public void setFirmwareUploadPercentage(String firmwareUploadPercentage) {
        this.firmwareUploadPercentage = firmwareUploadPercentage;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersionInProg() {
        return firmwareVersionInProg;
    }

    public void setFirmwareVersionInProg(String firmwareVersionInProg) {
        this.firmwareVersionInProg = firmwareVersionInProg;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExceptedBatteryReplacementDate() {
        return exceptedBatteryReplacementDate;
    }

    public void setExceptedBatteryReplacementDate(String exceptedBatteryReplacementDate) {
        this.exceptedBatteryReplacementDate = exceptedBatteryReplacementDate;
    }

    public String getNewFirmwareStatus() {
        return newFirmwareStatus;
    }

    public void setNewFirmwareStatus(String newFirmwareStatus) {
        this.newFirmwareStatus = newFirmwareStatus;
    }

    public String getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(String batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public String getAuxiliaryVoltage() {
        return auxiliaryVoltage;
    }

    public void setAuxiliaryVoltage(String auxiliaryVoltage) {
        this.auxiliaryVoltage = auxiliaryVoltage;
    }

    public String getCoinCellVoltage() {
        return coinCellVoltage;
    }

    public void setCoinCellVoltage(String coinCellVoltage) {
        this.coinCellVoltage = coinCellVoltage;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getSecurityType() {
        return securityType;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    public String getLockInternalSerialNumber() {
        return lockInternalSerialNumber;
    }

    public void setLockInternalSerialNumber(String lockInternalSerialNumber) {
        this.lockInternalSerialNumber = lockInternalSerialNumber;
    }
}
