/*
 * Names the device-specific command types whose settings are kept per door, and looks a type up by
 * its exact command name.
 */
package com.assaabloy.shared.dsr.model.internal.command;

/**
 * The device-specific commands whose settings are kept for a door.
 */
public enum DeviceSpecificCommandType {
    SETCONFIGPARAM,
    FILTERS,
    ALARMCONFIG,
    SYSTEMCONFIG;

    /**
     * @return the command type with exactly this name, or null if there is none
     */
    public static DeviceSpecificCommandType contains(String commandName) {
        // The match is case-sensitive, and a null name matches nothing, so "setconfigparam" or
        // null both give null rather than an exception.
        for (DeviceSpecificCommandType type : values()) {
            if (type.name().equals(commandName)) {
                return type;
            }
        }
        return null;
    }
}
