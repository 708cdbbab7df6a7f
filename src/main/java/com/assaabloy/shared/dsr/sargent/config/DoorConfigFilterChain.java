/*
 * Declares how lock configuration is filtered. Callers describe the lock in a parameter map, run
 * items or a command through doFilter, and then log what was dropped. Because the chain keeps that
 * record, filtering must come before logging.
 */
package com.assaabloy.shared.dsr.sargent.config;

import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.ImportedDoor;
import com.assaabloy.shared.dsr.model.internal.PersistenceBase;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;

import java.util.EnumMap;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * Removes the configuration a lock cannot take, judged from what is known of the lock (its
 * serial number, firmware version, door). A chain remembers what it removed until it is logged.
 */
public interface DoorConfigFilterChain {

    /**
     * Keys of the parameter map. The implementation casts the serial number and firmware version
     * values to String and DOOR to Door, so values of any other type fail with ClassCastException.
     */
    enum FilterParamters {
        DEVICE_SERIAL_NUMBER, DEVICE_FIRMWARE_VERSION, DOOR
    }

    /**
     * Removes from items (config items or system config items) those the lock cannot take.
     */
    void doFilter(Set<? extends PersistenceBase> items, EnumMap<FilterParamters, Object> parameters);

    /**
     * Removes from the command's payload the items the lock cannot take. Returns false when the
     * payload held such items and none is left, so there is nothing to send.
     */
    boolean doFilter(DeviceSpecificCommand command, EnumMap<FilterParamters, Object> parameters);

    /**
     * Reports everything this chain has dropped so far against the one door given.
     */
    void logFilteredItems(Logger logger, Door door);

    void logFilteredItemsForImportedDoor(Logger logger, ImportedDoor door);
}
