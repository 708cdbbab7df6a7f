/*
 * Converts reader prox descriptor records between the ProxDescriptorTableRecord model and
 * fixed-length byte arrays, and between a list of such arrays and the eight numbered descriptor
 * properties of ReaderProxDescriptor. Encoding goes record by record through encode, which checks
 * every field's range and throws IllegalArgumentException on the first bad one. decode reverses it
 * and maps unknown enum bytes to null. A stored table can also be read back as records or have its
 * BLE activity indicator switched. All methods are static and keep no state.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.model.internal.readerconfig.AccessPointProxDescriptorDetails;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderAuthenticationAlgorithm;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderAuthenticationMode;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCardDataType;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCardType;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCommunicationMode;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderDiversificationAlgorithm;
import com.assaabloy.shared.dsr.sargent.r3.FIRMWARE;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ProxDescriptorTableRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns prox descriptor table records into the byte records a reader takes and back. A reader
 * holds up to eight records of RECORD_LENGTH bytes:
 * <pre>
 *  0      slot number
 *  1      card type            (ordinal, 0xFF when not set; likewise for the other enum fields)
 *  2      card data type
 *  3-5    key OID              (six hex digits)
 *  6-8    application id       (six hex digits)
 *  9      authentication mode
 *  10     authentication algorithm
 *  11     diversification algorithm
 *  12     key number
 *  13     communication mode
 *  14-25  file number, file offset, file length, mask begin, mask count, shift direction,
 *         shift count, reverse, special, force sentinel, 37-bit add sentinel, show indicator
 *  26-33  allowable credential lengths: bit n of this big-endian number set when length n is allowed
 *  34-37  PIV fields: up to eight field numbers (1-15), one per nibble, high nibble first,
 *         ended by 0
 * </pre>
 * Every number field holds 0 to 255.
 */
public final class SargentProxDescriptorParser {

    private static final Logger LOGGER = LogManager.getLogger(SargentProxDescriptorParser.class);
    /**
     * Receives the encoded records when parseProxDescriptorTable is asked to log them, separate
     * from the class's own warnings.
     */
    private static final Logger READER_LOGGER = LogManager.getLogger("readerLogger");

    /**
     * Also the number of descriptor properties on ReaderProxDescriptor, which getDescriptor and
     * setDescriptor map by index 0 to 7.
     */
    static final int MAX_RECORDS = 8;
    /**
     * 26 single-byte and id bytes, 8 bytes of allowable map and 4 of PIV fields: 26 + 8 + 4 = 38.
     */
    static final int RECORD_LENGTH = 38;

    private static final int SLOT = 0;
    private static final int CARD_TYPE = 1;
    private static final int CARD_DATA_TYPE = 2;
    /**
     * The key OID and the application id each take ID_BYTES bytes, hence offsets 3 and 6.
     */
    private static final int KEY_OID = 3;
    private static final int APPLICATION_ID = 6;
    private static final int AUTHENTICATION_MODE = 9;
    private static final int AUTHENTICATION_ALGORITHM = 10;
    private static final int DIVERSIFICATION_ALGORITHM = 11;
    private static final int KEY_NUMBER = 12;
    private static final int COMMUNICATION_MODE = 13;
    private static final int FILE_NUMBER = 14;
    private static final int FILE_OFFSET = 15;
    private static final int FILE_LENGTH = 16;
    private static final int MASK_BEGIN = 17;
    private static final int MASK_COUNT = 18;
    private static final int SHIFT_DIRECTION = 19;
    private static final int SHIFT_COUNT = 20;
    private static final int REVERSE = 21;
    private static final int SPECIAL = 22;
    private static final int FORCE_SENTINEL = 23;
    private static final int S37_BIT_ADD_SENTINEL = 24;
    private static final int SHOW_INDICATOR = 25;
    private static final int ALLOWABLE_MAP = 26;
    /**
     * Eight bytes hold the 64 bits of a long, one bit per credential length from 0 to 63.
     */
    private static final int ALLOWABLE_MAP_BYTES = 8;
    private static final int PIV_FIELDS = 34;
    /**
     * Four bytes give eight nibbles, so there are at most eight PIV fields.
     */
    private static final int PIV_FIELDS_BYTES = 4;
    private static final int ID_BYTES = 3;

    /**
     * Written for a null enum. decode turns any byte at or past the enum's constant count back
     * into null, so 0xFF reads back as null for enums with fewer than 255 constants.
     */
    private static final int NOT_SET = 0xFF;
    /**
     * Serves both as the upper bound of a number field and as the mask that reads a byte as
     * unsigned.
     */
    private static final int MAX_BYTE = 0xFF;
    /**
     * The largest value a nibble holds; 0 is kept as the end marker, so fields run from 1 to 15.
     */
    private static final int MAX_PIV_FIELD = 0x0F;
    private static final int MAX_ALLOWABLE_LENGTH = 63;
    /**
     * Six zero digits, used for a null id when encoding and in the record templates below.
     */
    private static final String NO_ID = "000000";
    /**
     * String.split takes this as a regular expression; a lone hyphen matches itself.
     */
    private static final String PIV_FIELD_SEPARATOR = "-";

    private SargentProxDescriptorParser() {
    }

    /**
     * Encodes the records in list order. Throws FirmwareException when the firmware cannot take
     * a prox descriptor table. Records past the eighth are dropped.
     *
     * @param logRecords write each encoded record to the reader log
     */
    public static AccessPointProxDescriptorDetails parseProxDescriptorTable(List<ProxDescriptorTableRecord> records, String firmwareVersion,
            boolean logRecords) {
        // Checked before any record is encoded, so an unfit firmware fails without partial work.
        if (!FIRMWARE.isFirmwareApplicableForSetPDT(firmwareVersion, null)) {
            throw new FirmwareException("Firmware version " + firmwareVersion + " does not take a prox descriptor table");
        }
        List<byte[]> table = new ArrayList<>();
        boolean bleCardType = false;
        boolean showIndicator = false;
        for (ProxDescriptorTableRecord record : records) {
            // Checked before encoding, so the ninth record is never encoded; with 10 records, 8
            // are kept and the warning reports 2 dropped.
            if (table.size() == MAX_RECORDS) {
                LOGGER.warn("A prox descriptor table holds {} records; {} records dropped", MAX_RECORDS, records.size() - MAX_RECORDS);
                break;
            }
            // A record with a bad field throws IllegalArgumentException here, and no table is
            // returned.
            byte[] encoded = encode(record);
            if (logRecords) {
                READER_LOGGER.info("Descriptor slot {} {} {}: {}", record.getSlotNumber(), record.getCardType(), record.getCardDataType(), toHex(encoded));
            }
            table.add(encoded);
            // Only BLE records set the two flags. One BLE record makes bleCardType true, and
            // showIndicator is true when any BLE record has a non-zero show indicator; the
            // indicators of other card types are ignored.
            if (record.getCardType() == ProxReaderCardType.PROXREADERCARDTYPE_BLE_H1030X) {
                bleCardType = true;
                showIndicator |= record.getShowIndicator() != 0;
            }
        }
        return new AccessPointProxDescriptorDetails(table, bleCardType, showIndicator);
    }

    /**
     * The stored table of an access point: its records in descriptor order.
     */
    public static ReaderProxDescriptor convertToReaderProxDescriptor(AccessPointProxDescriptorDetails details) {
        // A null input gives null rather than an empty table.
        if (details == null) {
            return null;
        }
        ReaderProxDescriptor readerProxDescriptor = new ReaderProxDescriptor();
        readerProxDescriptor.setBlesupported(details.isBleCardType());
        readerProxDescriptor.setActivityindicator(details.isShowIndicator());
        List<byte[]> table = details.getPdtTable();
        // List position decides the descriptor property, not the slot number byte. Entries past
        // the eighth are ignored, and properties past the list's end are not set.
        for (int i = 0; i < table.size() && i < MAX_RECORDS; i++) {
            setDescriptor(readerProxDescriptor, i, table.get(i));
        }
        return readerProxDescriptor;
    }

    /**
     * The records of a stored table, in descriptor order. A null table gives an empty list.
     */
    public static List<ProxDescriptorTableRecord> getDescriptorMap(ReaderProxDescriptor readerProxDescriptor) {
        List<ProxDescriptorTableRecord> records = new ArrayList<>();
        if (readerProxDescriptor == null) {
            return records;
        }
        for (int i = 0; i < MAX_RECORDS; i++) {
            // Unset descriptors are skipped, so a table with descriptors 0 and 2 gives a list of
            // two records; decode throws if a stored array is not RECORD_LENGTH bytes.
            byte[] descriptor = getDescriptor(readerProxDescriptor, i);
            if (descriptor != null) {
                records.add(decode(descriptor));
            }
        }
        return records;
    }

    /**
     * Switches the BLE activity indicator of a stored table on or off: the show indicator of
     * every BLE record, and the table's flag, which is on only when a BLE record shows it.
     */
    public static ReaderProxDescriptor turnOnOffActivityIndicator(ReaderProxDescriptor readerProxDescriptor, boolean on) {
        if (readerProxDescriptor == null) {
            return null;
        }
        boolean indicatorShown = false;
        for (int i = 0; i < MAX_RECORDS; i++) {
            byte[] descriptor = getDescriptor(readerProxDescriptor, i);
            // Arrays of another length are left alone, and the card type byte is compared with the
            // ordinal that encode wrote.
            if (descriptor != null && descriptor.length == RECORD_LENGTH
                    && (descriptor[CARD_TYPE] & MAX_BYTE) == ProxReaderCardType.PROXREADERCARDTYPE_BLE_H1030X.ordinal()) {
                // The change goes into a copy that replaces the descriptor, leaving the old array
                // unchanged for anyone still holding it.
                byte[] changed = descriptor.clone();
                changed[SHOW_INDICATOR] = (byte) (on ? 1 : 0);
                setDescriptor(readerProxDescriptor, i, changed);
                // The flag ends true only when turning on and at least one BLE record exists;
                // turning on a table without BLE records leaves it false.
                indicatorShown = on;
            }
        }
        readerProxDescriptor.setActivityindicator(indicatorShown);
        return readerProxDescriptor;
    }

    /**
     * A DESFire EV1 record reading PACS data with ISO authentication and AES keys.
     */
    public static ProxDescriptorTableRecord getDesfireCardEV1_PAC(int slotNumber) {
        // Fields not set here keep the values a new ProxDescriptorTableRecord has; encode accepts
        // slotNumber only from 0 to 255.
        ProxDescriptorTableRecord record = new ProxDescriptorTableRecord();
        record.setSlotNumber(slotNumber);
        record.setCardType(ProxReaderCardType.PROXREADERCARDTYPE_MIFARE_DESFIRE_EV1);
        record.setCardDataType(ProxReaderCardDataType.PROXREADERCARDDATATYPE_PACS);
        record.setKeyOid(NO_ID);
        record.setApplicationId(NO_ID);
        record.setAuthenticationMode(ProxReaderAuthenticationMode.PROXREADERAUTHENTICATIONMODE_ISO);
        record.setAuthenticationAlgorithm(ProxReaderAuthenticationAlgorithm.PROXREADERAUTHENTICATIONALGORITHM_AES);
        record.setDiversificationAlgorithm(ProxReaderDiversificationAlgorithm.PROXREADERDIVERSIFICATIONALGORITHM_AES128);
        return record;
    }

    /**
     * A SEOS record reading the card's application data.
     */
    public static ProxDescriptorTableRecord getSeosCardApplication(int slotNumber) {
        ProxDescriptorTableRecord record = new ProxDescriptorTableRecord();
        record.setSlotNumber(slotNumber);
        record.setCardType(ProxReaderCardType.PROXREADERCARDTYPE_SEOS_H1030_X);
        record.setCardDataType(ProxReaderCardDataType.PROXREADERCARDDATATYPE_APPLICATION);
        record.setKeyOid(NO_ID);
        record.setApplicationId(NO_ID);
        return record;
    }

    /**
     * Fields are written at the offsets of the layout above, and a null enum is written as 0xFF. A
     * number outside 0 to 255, a malformed id, a bad allowable length or bad PIV fields throws
     * IllegalArgumentException.
     */
    static byte[] encode(ProxDescriptorTableRecord record) {
        byte[] bytes = new byte[RECORD_LENGTH];
        bytes[SLOT] = toByte("slot number", record.getSlotNumber());
        bytes[CARD_TYPE] = ordinal(record.getCardType());
        bytes[CARD_DATA_TYPE] = ordinal(record.getCardDataType());
        putId(bytes, KEY_OID, "key OID", record.getKeyOid());
        putId(bytes, APPLICATION_ID, "application id", record.getApplicationId());
        bytes[AUTHENTICATION_MODE] = ordinal(record.getAuthenticationMode());
        bytes[AUTHENTICATION_ALGORITHM] = ordinal(record.getAuthenticationAlgorithm());
        bytes[DIVERSIFICATION_ALGORITHM] = ordinal(record.getDiversificationAlgorithm());
        bytes[KEY_NUMBER] = toByte("key number", record.getKeyNumber());
        bytes[COMMUNICATION_MODE] = ordinal(record.getCommunicationMode());
        bytes[FILE_NUMBER] = toByte("file number", record.getFileNumber());
        bytes[FILE_OFFSET] = toByte("file offset", record.getFileOffset());
        bytes[FILE_LENGTH] = toByte("file length", record.getFileLength());
        bytes[MASK_BEGIN] = toByte("mask begin", record.getMaskBegin());
        bytes[MASK_COUNT] = toByte("mask count", record.getMaskCount());
        bytes[SHIFT_DIRECTION] = toByte("shift direction", record.getShiftDirection());
        bytes[SHIFT_COUNT] = toByte("shift count", record.getShiftCount());
        bytes[REVERSE] = toByte("reverse", record.getReverse());
        bytes[SPECIAL] = toByte("special", record.getSpecial());
        bytes[FORCE_SENTINEL] = toByte("force sentinel", record.getForceSentinel());
        bytes[S37_BIT_ADD_SENTINEL] = toByte("37-bit add sentinel", record.getS37BitAddSentinel());
        bytes[SHOW_INDICATOR] = toByte("show indicator", record.getShowIndicator());
        putAllowableMap(bytes, record.getAllowableMap());
        putPivFields(bytes, record.getPivFields());
        return bytes;
    }

    /**
     * The inverse of encode for a RECORD_LENGTH array. Round trips differ in a few ways: ids come
     * back upper-case (0a0b0c becomes 0A0B0C), an empty allowable list comes back null, and PIV
     * fields are rebuilt without spaces.
     */
    static ProxDescriptorTableRecord decode(byte[] bytes) {
        if (bytes.length != RECORD_LENGTH) {
            throw new IllegalArgumentException("A prox descriptor record has " + RECORD_LENGTH + " bytes, not " + bytes.length);
        }
        ProxDescriptorTableRecord record = new ProxDescriptorTableRecord();
        record.setSlotNumber(unsigned(bytes, SLOT));
        record.setCardType(constant(ProxReaderCardType.values(), bytes, CARD_TYPE));
        record.setCardDataType(constant(ProxReaderCardDataType.values(), bytes, CARD_DATA_TYPE));
        record.setKeyOid(getId(bytes, KEY_OID));
        record.setApplicationId(getId(bytes, APPLICATION_ID));
        record.setAuthenticationMode(constant(ProxReaderAuthenticationMode.values(), bytes, AUTHENTICATION_MODE));
        record.setAuthenticationAlgorithm(constant(ProxReaderAuthenticationAlgorithm.values(), bytes, AUTHENTICATION_ALGORITHM));
        record.setDiversificationAlgorithm(constant(ProxReaderDiversificationAlgorithm.values(), bytes, DIVERSIFICATION_ALGORITHM));
        record.setKeyNumber(unsigned(bytes, KEY_NUMBER));
        record.setCommunicationMode(constant(ProxReaderCommunicationMode.values(), bytes, COMMUNICATION_MODE));
        record.setFileNumber(unsigned(bytes, FILE_NUMBER));
        record.setFileOffset(unsigned(bytes, FILE_OFFSET));
        record.setFileLength(unsigned(bytes, FILE_LENGTH));
        record.setMaskBegin(unsigned(bytes, MASK_BEGIN));
        record.setMaskCount(unsigned(bytes, MASK_COUNT));
        record.setShiftDirection(unsigned(bytes, SHIFT_DIRECTION));
        record.setShiftCount(unsigned(bytes, SHIFT_COUNT));
        record.setReverse(unsigned(bytes, REVERSE));
        record.setSpecial(unsigned(bytes, SPECIAL));
        record.setForceSentinel(unsigned(bytes, FORCE_SENTINEL));
        record.setS37BitAddSentinel(unsigned(bytes, S37_BIT_ADD_SENTINEL));
        record.setShowIndicator(unsigned(bytes, SHOW_INDICATOR));
        record.setAllowableMap(getAllowableMap(bytes));
        record.setPivFields(getPivFields(bytes));
        return record;
    }

    /**
     * 255 becomes the byte -1 and reads back as 255 through unsigned; 256 or -1 throws.
     */
    private static byte toByte(String field, int value) {
        if (value < 0 || value > MAX_BYTE) {
            throw new IllegalArgumentException("Prox descriptor " + field + " " + value + " is not between 0 and " + MAX_BYTE);
        }
        return (byte) value;
    }

    private static byte ordinal(Enum<?> constant) {
        return (byte) (constant == null ? NOT_SET : constant.ordinal());
    }

    private static int unsigned(byte[] bytes, int index) {
        // Masks off sign extension, so the byte -1 gives 255.
        return bytes[index] & MAX_BYTE;
    }

    private static <E extends Enum<E>> E constant(E[] values, byte[] bytes, int index) {
        int value = unsigned(bytes, index);
        // An out-of-range byte, including NOT_SET, gives null rather than an exception.
        return value < values.length ? values[value] : null;
    }

    private static void putId(byte[] bytes, int index, String field, String hex) {
        // Surrounding spaces are dropped, and a null id is written as three zero bytes.
        String id = hex == null ? NO_ID : hex.trim();
        if (!id.matches("[0-9A-Fa-f]{" + (2 * ID_BYTES) + "}")) {
            throw new IllegalArgumentException("Prox descriptor " + field + " " + hex + " is not " + (2 * ID_BYTES) + " hex digits");
        }
        for (int i = 0; i < ID_BYTES; i++) {
            // Each pair of digits becomes one byte: 1A2B3C gives 0x1A, 0x2B and 0x3C.
            bytes[index + i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
        }
    }

    private static String getId(byte[] bytes, int index) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < ID_BYTES; i++) {
            id.append(String.format("%02X", unsigned(bytes, index + i)));
        }
        return id.toString();
    }

    private static void putAllowableMap(byte[] bytes, List<Integer> allowableLengths) {
        long mask = 0;
        if (allowableLengths != null) {
            for (Integer length : allowableLengths) {
                if (length == null || length < 0 || length > MAX_ALLOWABLE_LENGTH) {
                    throw new IllegalArgumentException("Allowable credential length " + length + " is not between 0 and " + MAX_ALLOWABLE_LENGTH);
                }
                // Each length sets one bit, so duplicates count once; a null or empty list leaves
                // the mask at 0.
                mask |= 1L << length;
            }
        }
        for (int i = 0; i < ALLOWABLE_MAP_BYTES; i++) {
            // Big-endian, so byte 26 takes bits 56 to 63. For lengths 8 and 26 the mask is
            // 0x04000100, and bytes 26 to 33 are 00 00 00 00 04 00 01 00.
            bytes[ALLOWABLE_MAP + i] = (byte) (mask >>> (8 * (ALLOWABLE_MAP_BYTES - 1 - i)));
        }
    }

    private static List<Integer> getAllowableMap(byte[] bytes) {
        long mask = 0;
        for (int i = 0; i < ALLOWABLE_MAP_BYTES; i++) {
            // Rebuilds the long most significant byte first, matching putAllowableMap.
            mask = (mask << 8) | unsigned(bytes, ALLOWABLE_MAP + i);
        }
        // No bit set gives null, not an empty list.
        if (mask == 0) {
            return null;
        }
        List<Integer> lengths = new ArrayList<>();
        // Lengths come back in ascending order, whatever order they were given in.
        for (int length = 0; length <= MAX_ALLOWABLE_LENGTH; length++) {
            if ((mask & (1L << length)) != 0) {
                lengths.add(length);
            }
        }
        return lengths;
    }

    private static void putPivFields(byte[] bytes, String pivFields) {
        if (pivFields == null || pivFields.trim().isEmpty()) {
            return;
        }
        // split drops trailing empty parts, so 2-5- gives two fields, while an empty middle part
        // such as 2--5 fails the number parse below.
        String[] fields = pivFields.trim().split(PIV_FIELD_SEPARATOR);
        if (fields.length > 2 * PIV_FIELDS_BYTES) {
            throw new IllegalArgumentException("PIV fields " + pivFields + " name more than " + (2 * PIV_FIELDS_BYTES) + " fields");
        }
        for (int i = 0; i < fields.length; i++) {
            int field;
            try {
                field = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("PIV field " + fields[i] + " is not a number", e);
            }
            if (field < 1 || field > MAX_PIV_FIELD) {
                throw new IllegalArgumentException("PIV field " + field + " is not between 1 and " + MAX_PIV_FIELD);
            }
            int index = PIV_FIELDS + i / 2;
            // Even positions overwrite the byte with the field in the high nibble, and odd
            // positions OR it into the low nibble: 2-5-9 gives 0x25 at byte 34 and 0x90 at byte
            // 35. Untouched nibbles stay 0 from the new array and end the list.
            bytes[index] = (byte) (i % 2 == 0 ? field << 4 : bytes[index] | field);
        }
    }

    private static String getPivFields(byte[] bytes) {
        List<String> fields = new ArrayList<>();
        // Reads nibbles high first and stops at the first 0; when all eight are filled there is no
        // end marker, and the loop stops after eight.
        for (int i = 0; i < 2 * PIV_FIELDS_BYTES; i++) {
            int value = unsigned(bytes, PIV_FIELDS + i / 2);
            int field = i % 2 == 0 ? value >>> 4 : value & MAX_PIV_FIELD;
            if (field == 0) {
                break;
            }
            fields.add(String.valueOf(field));
        }
        // Bytes 0x25 0x90 give 2-5-9; a first nibble of 0 gives null.
        return fields.isEmpty() ? null : String.join(PIV_FIELD_SEPARATOR, fields);
    }

    /**
     * Upper-case hex of the whole record, used only for the reader log line.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & MAX_BYTE));
        }
        return hex.toString();
    }

    /**
     * Maps an index from 0 to 7 to the matching fixed descriptor property; any other index throws.
     */
    private static byte[] getDescriptor(ReaderProxDescriptor table, int index) {
        switch (index) {
            case 0:
                return table.getDescriptor0();
            case 1:
                return table.getDescriptor1();
            case 2:
                return table.getDescriptor2();
            case 3:
                return table.getDescriptor3();
            case 4:
                return table.getDescriptor4();
            case 5:
                return table.getDescriptor5();
            case 6:
                return table.getDescriptor6();
            case 7:
                return table.getDescriptor7();
            default:
                throw new IllegalArgumentException("A prox descriptor table has no descriptor " + index);
        }
    }

    /**
     * The write counterpart of getDescriptor, with the same index range.
     */
    private static void setDescriptor(ReaderProxDescriptor table, int index, byte[] descriptor) {
        switch (index) {
            case 0:
                table.setDescriptor0(descriptor);
                break;
            case 1:
                table.setDescriptor1(descriptor);
                break;
            case 2:
                table.setDescriptor2(descriptor);
                break;
            case 3:
                table.setDescriptor3(descriptor);
                break;
            case 4:
                table.setDescriptor4(descriptor);
                break;
            case 5:
                table.setDescriptor5(descriptor);
                break;
            case 6:
                table.setDescriptor6(descriptor);
                break;
            case 7:
                table.setDescriptor7(descriptor);
                break;
            default:
                throw new IllegalArgumentException("A prox descriptor table has no descriptor " + index);
        }
    }
}
