package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.exception.DeviceSpecificCommandValidationException;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;

/**
 * Service for saving device specific commands for a communication endpoint device.
 */
@FunctionalInterface
public interface DeviceSpecificCommandService {

  /**
   * Save a device specific command on the communication endpoint device with the supplied id.
   * 
   * @param deviceId
   *            the id of the access point (reader/lock)
   * @param command
   *            The command that will be executed by the device
   */
  public void saveDeviceSpecificCommand(String deviceId, DeviceSpecificCommand command) throws DeviceSpecificCommandValidationException;
}
