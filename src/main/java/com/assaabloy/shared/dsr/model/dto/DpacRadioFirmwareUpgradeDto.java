/*
 * Carries the inputs of a DPAC radio upgrade: the firmware details plus two controller firmware
 * strings, one loaded for the upgrade and one to end with. All three are stored as passed, without
 * checks, so null values reach whoever reads the DTO.
 */
package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.internal.DpacFirmwareDetails;

/**
 * A DPAC radio firmware upgrade for one access point, with the controller firmware to load for the
 * upgrade and the controller firmware to end with.
 */
public class DpacRadioFirmwareUpgradeDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private final DpacFirmwareDetails dpacFirmwareDetails;
    /**
     * Both controller firmware arguments are plain strings, so passing them in swapped order still
     * compiles; the constructor takes this one before targetControllerFirmware.
     */
    private final String dpacControllerFirmware;
    private final String targetControllerFirmware;

    public DpacRadioFirmwareUpgradeDto(String id, DpacFirmwareDetails dpacFirmwareDetails, String dpacControllerFirmware,
            String targetControllerFirmware) {
        super(id);
        this.dpacFirmwareDetails = dpacFirmwareDetails;
        this.dpacControllerFirmware = dpacControllerFirmware;
        this.targetControllerFirmware = targetControllerFirmware;
    }

    public DpacFirmwareDetails getDpacFirmwareDetails() {
        return dpacFirmwareDetails;
    }

    public String getDpacControllerFirmware() {
        return dpacControllerFirmware;
    }

    public String getTargetControllerFirmware() {
        return targetControllerFirmware;
    }
}
