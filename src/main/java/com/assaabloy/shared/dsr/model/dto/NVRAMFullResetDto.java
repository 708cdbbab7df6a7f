/*
 * Carries one flag for a data clear; it uses BaseDto's no-argument constructor, so its id is
 * always null.
 */
package com.assaabloy.shared.dsr.model.dto;

/**
 * Tells a clear of the access point data whether the whole NVRAM is to be reset as well.
 */
public class NVRAMFullResetDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private final boolean needNVRAMFullReset;

    public NVRAMFullResetDto(boolean needNVRAMFullReset) {
        this.needNVRAMFullReset = needNVRAMFullReset;
    }

    public boolean getNeedNVRAMFullReset() {
        return needNVRAMFullReset;
    }
}
