/*
 * Pairs a DeviceSpecificCommand with the id it goes to; both are stored as given, and the command
 * must be serializable for the DTO to serialize.
 */
package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;

/**
 * A vendor specific command for one access point.
 */
public class DeviceSpecificCommandDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private final DeviceSpecificCommand deviceSpecificCommand;

    public DeviceSpecificCommandDto(String id, DeviceSpecificCommand deviceSpecificCommand) {
        super(id);
        this.deviceSpecificCommand = deviceSpecificCommand;
    }

    public DeviceSpecificCommand getDeviceSpecificCommand() {
        return deviceSpecificCommand;
    }
}
