/*
 * Builds a SerialNumber from a raw string after trimming surrounding whitespace, and logs a debug
 * message when the result fails isValid. The result is returned either way, so the caller decides
 * what to do with an invalid one.
 */
package com.assaabloy.shared.dsr.sargent.r3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads a lock's board serial number (layout in {@link SerialNumber}).
 */
public final class SerialNumberParser {

    private static final Logger LOGGER = LogManager.getLogger(SerialNumberParser.class);

    private SerialNumberParser() {
    }

    /**
     * Never throws: an unreadable serial number gives a SerialNumber whose isValid() is false and
     * whose fields are null where they cannot be read.
     */
    public static SerialNumber parseSerial(String serialNumber) {
        // Trimming lets a padded value still reach exactly 16 characters; a null input passes
        // through as null.
        SerialNumber parsed = new SerialNumber(serialNumber == null ? null : serialNumber.trim());
        if (!parsed.isValid()) {
            // The log shows the untrimmed input as it was received.
            LOGGER.debug("Serial number {} is not a valid lock serial number", serialNumber);
        }
        return parsed;
    }
}
