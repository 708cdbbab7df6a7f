/*
 * Carries a single boolean, the value to reset the firmware-tampered flag with, and calls the
 * BaseDto constructor without an id.
 */
package com.assaabloy.shared.dsr.model.dto;

/**
 * The value the access point's firmware-tampered flag is reset with.
 */
public class ResetFirmwareTemperedDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private final boolean resetFirmwareTampered;

    public ResetFirmwareTemperedDto(boolean resetFirmwareTampered) {
        this.resetFirmwareTampered = resetFirmwareTampered;
    }

    public boolean isResetFirmwareTampered() {
        return resetFirmwareTampered;
    }
}
