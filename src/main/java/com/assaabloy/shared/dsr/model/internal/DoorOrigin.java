/*
 * Lists the origins a door may be recorded with, including UNKNOWN.
 */
package com.assaabloy.shared.dsr.model.internal;

/**
 * How a door came to be known: registered by its lock, or imported.
 */
public enum DoorOrigin {
    UNKNOWN,
    EAC_IMPORT,
    OTA_IMPORT
}
