/*
 * Each constant names one event after which a door is reprovisioned, such as a firmware tamper, a
 * failed integrity check or a board serial number change.
 */
package com.assaabloy.shared.dsr.model.internal;

/**
 * Why a door's provisioning data was last reloaded; stored by name in its RELOAD_REASON attribute.
 */
public enum AccessPointReloadReason {
    FIRMWARE_TAMPERED,
    INTEGRITY_CHECK_FAILURE,
    RESPONSETYPE_PINEXISTS,
    CLEAR_ALLACCESSPOINT,
    REPLACE_SERIAL_NUMBER,
    CHANGE_POWERED_TYPE,
    DISABLE_ENHANCED_MODE,
    ENABLE_ENHANCED_MODE
}
