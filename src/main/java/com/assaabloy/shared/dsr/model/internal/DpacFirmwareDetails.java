/*
 * Holds a radio firmware version and the file reference for it, both set once in the constructor
 * and only read afterwards; neither is checked, so either may be null.
 */
package com.assaabloy.shared.dsr.model.internal;

import java.io.Serializable;

/**
 * The radio firmware to load into a DPAC radio: its version and the file that holds it. Passed
 * through to the lock with the DPAC upgrade command.
 */
public class DpacFirmwareDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Final fields mean one instance cannot be changed after construction and can be passed along
     * as it is.
     */
    private final String radioFirmwareVersion;
    private final String radioFirmwareFile;

    public DpacFirmwareDetails(String radioFirmwareVersion, String radioFirmwareFile) {
        this.radioFirmwareVersion = radioFirmwareVersion;
        this.radioFirmwareFile = radioFirmwareFile;
    }

    public String getRadioFirmwareVersion() {
        return radioFirmwareVersion;
    }

    public String getRadioFirmwareFile() {
        return radioFirmwareFile;
    }
}
