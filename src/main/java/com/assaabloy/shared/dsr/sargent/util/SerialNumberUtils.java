/*
 * Switches the mode character of a serial number after parsing it with SerialNumberParser. A valid
 * input therefore comes back trimmed with its mode flipped, while an invalid one comes back
 * untouched and is logged as a warning.
 */
package com.assaabloy.shared.dsr.sargent.util;

import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumberParser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SerialNumberUtils {

    private static final Logger LOGGER = LogManager.getLogger(SerialNumberUtils.class);

    private SerialNumberUtils() {
    }

    /**
     * The serial number of the same lock in the other mode: a normal one becomes enhanced and an
     * enhanced one normal. An invalid serial number is returned unchanged.
     */
    public static String convertSerialNumberToNormalOrEnhancedMode(String serialNumber) {
        SerialNumber parsed = SerialNumberParser.parseSerial(serialNumber);
        if (!parsed.isValid()) {
            LOGGER.warn("Serial number {} is not valid and keeps its mode", serialNumber);
            return serialNumber;
        }
        // For example, "AB12345670BW1F02" has mode '0', so toMode(true) gives "AB12345671BW1F02".
        // Calling the method twice restores the trimmed input.
        return parsed.toMode(!parsed.isEnhancedMode());
    }
}
