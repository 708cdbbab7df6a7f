/*
 * Lists every code a log entry or alarm can carry. Because value() returns name(), renaming a
 * constant also changes the text the external log model sees, and the archive line writes codes by
 * the same name.
 */
package com.assaabloy.shared.dsr.model.internal.log;

/**
 * What a log entry reports. {@link #value()} is the name shared with the external log model.
 */
public enum LogCode {
    ACCESS_GRANTED,
    ACCESS_GRANTED_ONE_TIME_USER,
    ACCESS_DENIED,
    COMMUNICATION_ERROR,
    COMMUNICATION_END,
    LOG_RETRIEVED,
    MISSED_CALLBACKS_FROM_DSR,
    BATTERY_REPLACED,
    FIRMWARE_TAMPERED,
    INTEGRITY_CHECK_FAILED,
    RESPONSETYPE_PINEXISTS,
    ACCESSPOINT_ENABLE_ENHANCED_MODE,
    ACCESSPOINT_DISABLE_ENHANCED_MODE,
    ACCESSPOINT_CHANGE_POWER_TYPE,
    BULK_IMPORT_STATUS,
    REMOTE_AUTHORIZATION_REQUEST;

    public String value() {
        return name();
    }
}
