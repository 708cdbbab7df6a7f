/*
 * Maps the network character of a serial number to a radio module by searching each constant's
 * code string. Because the search is over a string, one constant can own several characters, as
 * the second constant does with both 'A' and 'J'.
 */
package com.assaabloy.shared.dsr.sargent.r3;

/**
 * The Wi-Fi radio module of a lock, named by character 11 of its serial number.
 */
public enum RadioModule {
    GAINSPAN_2011("G"), GAINSPAN_1500("AJ"), REDPINE("H");

    private static final int SERIAL_NUMBER_INDEX = 11;

    private final String codes;

    RadioModule(String codes) {
        this.codes = codes;
    }

    /**
     * The radio module of the lock with this (internal) serial number, or null when it has none
     * or the serial number is too short.
     */
    public static RadioModule getGainspanModule(String serialNumber) {
        // The length must exceed 11 so that charAt(11) exists, which means a 12-character string
        // is enough; SerialNumber's own getters require exactly 16.
        if (serialNumber == null || serialNumber.length() <= SERIAL_NUMBER_INDEX) {
            return null;
        }
        return fromCode(serialNumber.charAt(SERIAL_NUMBER_INDEX));
    }

    /**
     * Returns the first constant, in declaration order, whose code string contains the character,
     * or null when none does. For 'J', the first constant does not match and the second does;
     * SerialNumber.getNetwork treats any match as Wi-Fi.
     */
    static RadioModule fromCode(char code) {
        for (RadioModule module : values()) {
            if (module.codes.indexOf(code) >= 0) {
                return module;
            }
        }
        return null;
    }
}
