/*
 * Wraps a raw serial string and decodes single fields on demand by fixed character index, without
 * caching and without checking the whole value first. isValid is the full check: it combines a
 * format regex with each field getter, so every getter returns null or -1 on bad input rather than
 * throwing. Most getters require exactly 16 characters through hasLength, while
 * getHumanInterfaceByte needs only 14. getDoorType builds a new DoorType from the power code on
 * every call.
 */
package com.assaabloy.shared.dsr.sargent.r3;

import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.sargent.util.HumanInterface;

/**
 * A lock's board serial number. A valid one has 16 characters, digits and upper-case letters:
 * <pre>
 *  0-1    target company code
 *  2-8    unit number
 *  9      mode: '0' normal, '1' enhanced
 *  10     power: 'B' batteries, 'P' power over Ethernet, 'E' external power
 *  11     network module: a Wi-Fi radio code (see {@link RadioModule}), 'W' wired Ethernet, 'N' none
 *  12-13  human interface byte in hex (see {@link HumanInterface})
 *  14-15  hardware revision, two digits
 * </pre>
 * Battery locks are of door type SxPx_Batteries, the others of SxPx_Powered.
 */
public class SerialNumber {

    public static final int LENGTH = 16;
    static final int MODE_INDEX = 9;
    static final int POWER_INDEX = 10;
    static final int NETWORK_INDEX = 11;
    static final int HUMAN_INTERFACE_INDEX = 12;
    static final int REVISION_INDEX = 14;

    private static final char NORMAL_MODE = '0';
    private static final char ENHANCED_MODE = '1';
    private static final char WIRED_NETWORK = 'W';
    private static final char NO_NETWORK = 'N';

    static final String BATTERIES_DOOR_TYPE_ID = "SxPx_Batteries";
    static final String POWERED_DOOR_TYPE_ID = "SxPx_Powered";
    /** Row ids of the two door types in the reference data. */
    static final String BATTERIES_DOOR_TYPE_KEY = "5D4C2A10-7B3E-4F21-SXPX-BATTERIES";
    static final String POWERED_DOOR_TYPE_KEY = "5D4C2A10-7B3E-4F21-SXPX-POWERED";

    public enum FirmwareVersionType {
        CURRENT, LEGACY
    }

    public enum Power {
        BATTERIES('B'), POE('P'), EXTERNAL_POWER('E');

        private final char code;

        Power(char code) {
            this.code = code;
        }

        /**
         * Searches the constants one by one and returns null for an unknown character, where
         * valueOf would throw.
         */
        static Power fromCode(char code) {
            for (Power power : values()) {
                if (power.code == code) {
                    return power;
                }
            }
            return null;
        }
    }

    public enum Network {
        WIFI, ETHERNET, NONE
    }

    /**
     * Can be null or of any length, because the constructor does not check it.
     */
    private final String serialNumber;

    public SerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean isValid() {
        // The regex checks only the length and the character set, so the field meanings are
        // checked next. For example, "AB12345670BW1F02" passes every later check: mode '0', power
        // 'B', network 'W', byte "1F" = 31, and revision "02".
        if (serialNumber == null || !serialNumber.matches("[0-9A-Z]{" + LENGTH + "}")) {
            return false;
        }
        char mode = serialNumber.charAt(MODE_INDEX);
        // Once the regex has passed, hasLength is always true, so a null or -1 from these getters
        // can only come from an unknown code in that position.
        return (mode == NORMAL_MODE || mode == ENHANCED_MODE)
                && getPower() != null
                && getNetwork() != null
                && getHumanInterfaceByte() >= 0
                && Character.isDigit(serialNumber.charAt(REVISION_INDEX))
                && Character.isDigit(serialNumber.charAt(REVISION_INDEX + 1));
    }

    public boolean isEnhancedMode() {
        // Returns false for any string that is not exactly 16 characters long, even when character
        // 9 is '1'.
        return hasLength() && serialNumber.charAt(MODE_INDEX) == ENHANCED_MODE;
    }

    /**
     * This serial number with its mode character set to enhanced or normal.
     */
    public String toMode(boolean enhanced) {
        if (!hasLength()) {
            return serialNumber;
        }
        // Strings are immutable, so the mode character is replaced in a copied array. Every other
        // character is kept as it was, even an invalid one, because toMode does not validate.
        char[] chars = serialNumber.toCharArray();
        chars[MODE_INDEX] = enhanced ? ENHANCED_MODE : NORMAL_MODE;
        return new String(chars);
    }

    /**
     * The power supply, or null when the serial number does not name a known one.
     */
    public Power getPower() {
        // An unknown power character makes Power.fromCode return null, which in turn makes isValid
        // false.
        return hasLength() ? Power.fromCode(serialNumber.charAt(POWER_INDEX)) : null;
    }

    /**
     * The door type the power supply gives, or null when the power supply is unknown.
     */
    public DoorType getDoorType() {
        Power power = getPower();
        if (power == null) {
            return null;
        }
        // Only batteries selects the battery door type; POE and EXTERNAL_POWER both give the
        // powered type.
        if (power == Power.BATTERIES) {
            return new DoorType(BATTERIES_DOOR_TYPE_KEY, BATTERIES_DOOR_TYPE_ID, "SxPx Batteries");
        }
        return new DoorType(POWERED_DOOR_TYPE_KEY, POWERED_DOOR_TYPE_ID, "SxPx Powered");
    }

    public String getTargetCompany() {
        return hasLength() ? serialNumber.substring(0, 2) : null;
    }

    /**
     * The kind of network the lock reaches the server over, or null for an unknown code.
     */
    public Network getNetwork() {
        if (!hasLength()) {
            return null;
        }
        char code = serialNumber.charAt(NETWORK_INDEX);
        // Any character that a RadioModule owns means Wi-Fi, whichever module it is. Radio codes
        // are tested before 'W' and 'N'.
        if (RadioModule.fromCode(code) != null) {
            return Network.WIFI;
        }
        if (code == WIRED_NETWORK) {
            return Network.ETHERNET;
        }
        return code == NO_NETWORK ? Network.NONE : null;
    }

    /**
     * The human interface byte (characters 12 and 13 read as hex), or -1 when it cannot be read.
     */
    public int getHumanInterfaceByte() {
        // Needs only 14 characters rather than exactly 16, so a string that is too short or too
        // long for the other getters can still yield a byte here.
        if (serialNumber == null || serialNumber.length() < HUMAN_INTERFACE_INDEX + 2) {
            return -1;
        }
        String hex = serialNumber.substring(HUMAN_INTERFACE_INDEX, HUMAN_INTERFACE_INDEX + 2);
        // Two hex digits give 0 to 255, for example "1F" gives 31, which leaves -1 free to mark
        // failure. Lower-case digits parse here, although the regex in isValid rejects them.
        return hex.matches("[0-9A-Fa-f]{2}") ? Integer.parseInt(hex, 16) : -1;
    }

    /**
     * Guards the getters that read from fixed positions: only an exact length of 16 passes, so a
     * string with extra characters makes them return null.
     */
    private boolean hasLength() {
        return serialNumber != null && serialNumber.length() == LENGTH;
    }
}
