/*
 * Carries an access point id and, optionally, its serial number; the id-only constructor leaves
 * the serial number null, which is how the schedule and user deltas name an access point.
 */
package com.assaabloy.shared.dsr.model.dto;

/**
 * Identifies the access point a delta is calculated for.
 */
public class AccessPointDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private String serialNumber;

    public AccessPointDto(String id) {
        super(id);
    }

    public AccessPointDto(String id, String serialNumber) {
        super(id);
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
