/*
 * Names the states a firmware upgrade of a door can be in.
 */
package com.assaabloy.shared.dsr.model.internal;

public enum FirmwareUpgradeStatus {
    INITIATED,
    INPROGRESS,
    INTERMED_FW_UPLOAD_SUCCESS,
    UPLOAD_SUCCESS,
    UPLOAD_FAILED,
    SUCCESS,
    FAILED
}
