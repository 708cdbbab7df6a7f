/*
 * Each constant is one board change; BoardSerialNumber keeps them both as its mode and in its
 * action list.
 */
package com.assaabloy.shared.dsr.model.internal;

/**
 * The serial number changes that can be asked of a lock's board.
 */
public enum BoardSerialNumberBitStatus {
    ENABLE_ENHANCED_MODE,
    DISABLE_ENHANCED_MODE,
    REPLACE_SERIAL_NUMBER,
    CHANGE_POWERED_TYPE
}
