/*
 * Groups the enums used to read and write HID card descriptor fields; the private constructor
 * keeps the holder class itself from being created. Field positions come from DescriptorItemId,
 * and enum-valued fields map to constants by ordinal, so reordering any constant changes what
 * stored descriptors mean.
 */
package com.assaabloy.shared.dsr.model.external.common;

/**
 * The values of an HID card descriptor in a reader profile. A descriptor is a list of decimal
 * fields in DescriptorItemId order; enum-valued fields hold the ordinal of the constant.
 */
public final class DescriptorEnums {

    private DescriptorEnums() {
    }

    /**
     * The fields of a descriptor; each ordinal is the field's index.
     */
    public enum DescriptorItemId {
        /**
         * Index 0. The last constant, PIV_DESFIRE, is index 25, so a full descriptor has 26
         * fields.
         */
        CARD_TYPE,
        CARD_DATA_TYPE,
        DESCRIPTOR_NUMBER,
        APPLICATION_ID,
        AUTHENTICATION_MODE,
        AUTHENTICATION_ALGORITHM,
        DIVERSIFICATION_ALGORITHM,
        KEY_16_BYTES,
        KEY_NUMBER,
        KEY_AB_SELECT,
        COMMUNICATION_MODE,
        FILE_NUMBER,
        FILE_START,
        FILE_LENGTH,
        MASKBEGIN,
        MASKCOUNT,
        SHIFTDIRECTION,
        SHIFTCOUNT,
        REVERSE,
        SPECIAL,
        SHOW_INDICATOR,
        BLUETOOTH_TWIST_GO,
        PIVFIELDS,
        PIVFIELDSORDER,
        PIV_BCD_FORMAT,
        PIV_DESFIRE
    }

    /**
     * An on/off field: "1" is on, anything else off.
     */
    public enum State {
        /**
         * Each constant carries both the text it is written as and its boolean meaning, so either
         * form can be produced without a lookup.
         */
        DISABLE("0", false), ENABLE("1", true);

        private final String value;
        private final boolean on;

        State(String value, boolean on) {
            this.value = value;
            this.on = on;
        }

        public static State fromValue(String value) {
            // Trims surrounding whitespace first, so " 1 " gives ENABLE, while null, "0", "2" or
            // any other text gives DISABLE.
            return value != null && ENABLE.value.equals(value.trim()) ? ENABLE : DISABLE;
        }

        public boolean booleanValue() {
            return on;
        }

        public String stringValue() {
            return value;
        }
    }

    /**
     * Stored in the CARD_TYPE field by ordinal, for example 4 for PIV_PAC and 13 for
     * FELICA_OCTO_NON_C.
     */
    public enum CardType {
        MIFARE_DESFIRE_EV1,
        MIFARE_CLASSIC,
        MIFARE_CLASSIC_4K,
        MIFARE_CLASSIC_1K_4K,
        PIV_PAC,
        ICLASS_H1030X,
        LF_H1030X,
        BLE_H1030X,
        MIFARE_PLUS_S,
        MIFARE_PLUS_X,
        MIFARE_PLUS_S_X,
        MIFARE_ULTRALIGHT,
        SEOS_H1030X,
        FELICA_OCTO_NON_C;

        public static boolean isMifareClassicOrDesfire(CardType cardType) {
            // Uses reference comparison, so a null card type returns false, as do the Mifare Plus,
            // Ultralight and all other types.
            return cardType == MIFARE_DESFIRE_EV1 || cardType == MIFARE_CLASSIC || cardType == MIFARE_CLASSIC_4K
                    || cardType == MIFARE_CLASSIC_1K_4K;
        }
    }

    /**
     * Card data types without PACS; the ordinals match CardDataTypesWithPacs.
     */
    public enum CardDataTypes {
        /**
         * CSN is 0 and APPLICATION is 1 in both enums, so a value read with one can be looked up
         * in the other unless it is PACS, which is 2.
         */
        CSN, APPLICATION
    }

    public enum CardDataTypesWithPacs {
        CSN, APPLICATION, PACS
    }

    /**
     * The card data type field of a PIV PAC descriptor.
     */
    public enum PivPacCardDataType {
        RAW_200_BIT, BCD_MSB
    }

    public enum AuthenticationMode {
        NATIVE, ISO
    }

    /**
     * AES is ordinal 2 here and also in ProxReaderAuthenticationAlgorithm, so converting by
     * ordinal keeps the algorithm.
     */
    public enum AuthenticationAlgorithm {
        ALGORITHM_2K3DES, ALGORITHM_3K3DES, ALGORITHM_AES
    }

    public enum DiversificationAlgorithm {
        ALGORITHM_NONE, ALGORITHM_AES128
    }
}
