/*
 * Decodes the human interface byte through SerialNumber.getHumanInterfaceByte, so only the first
 * 14 characters matter and the rest of the layout is ignored. The low nibble indexes values(): 0
 * to 4 name a constant, and 5 to 15 give null, so both reader predicates are false for those. The
 * credential controller check uses bit 0x10 on its own, separately from the reader.
 */
package com.assaabloy.shared.dsr.sargent.util;

import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;

/**
 * The reader fitted to a lock, read from the human interface byte of its serial number: the low
 * four bits give the reader (the ordinal of these constants), bit 0x10 marks a credential
 * controller. A multiclass BD reader is a multiclass reader without Bluetooth.
 */
public enum HumanInterface {
    NONE, PROX, ICLASS, MULTICLASS, MULTICLASS_BD;

    private static final int READER_MASK = 0x0F;
    private static final int CREDENTIAL_CONTROLLER_BIT = 0x10;

    public static boolean islockHumanInterfaceMulticlassType(String serialNumber) {
        HumanInterface reader = fromSerialNumber(serialNumber);
        return reader == MULTICLASS || reader == MULTICLASS_BD;
    }

    public static boolean islockHumanInterfaceBDType(String serialNumber) {
        return fromSerialNumber(serialNumber) == MULTICLASS_BD;
    }

    public static boolean islockHumanInterfaceCredentialControllerType(String serialNumber) {
        int humanInterface = new SerialNumber(serialNumber).getHumanInterfaceByte();
        // The -1 failure value is ruled out first, because all its bits are set and it would
        // otherwise pass the 0x10 test.
        return humanInterface >= 0 && (humanInterface & CREDENTIAL_CONTROLLER_BIT) != 0;
    }

    /**
     * The reader of the lock with this serial number, or null when it cannot be read.
     */
    private static HumanInterface fromSerialNumber(String serialNumber) {
        int humanInterface = new SerialNumber(serialNumber).getHumanInterfaceByte();
        if (humanInterface < 0) {
            return null;
        }
        int reader = humanInterface & READER_MASK;
        // For example, byte 0x13 = 19 gives 19 & 0x0F = 3, which is MULTICLASS. Byte 0x14 = 20
        // gives 4, which is MULTICLASS_BD, and its 0x10 bit also marks it as a credential
        // controller.
        return reader < values().length ? values()[reader] : null;
    }
}
