package com.assaabloy.shared.dsr.model.external.common;

/**
 * Works out how many bytes the reader must read from a card file to get a credential of
 * credentialBitLength bits that starts offsetBitInBlock bits into the file. The reader starts
 * at the byte holding the first bit (offset / 8), so the bits before it in that byte are read as
 * well. For example 20 bits at offset 10 start in byte 1 and need 22 bits, that is 3 bytes.
 */
public class MaskShiftCalculator {

    private static final int BITS_PER_BYTE = 8;

    private final int offsetBitInBlock;
    private final int credentialBitLength;
    private final Integer maxBufferBytes;

    /**
     * @param maxBufferBytes the most bytes the reader can take, or null for no limit
     */
    public MaskShiftCalculator(int offsetBitInBlock, int credentialBitLength, Integer maxBufferBytes) {
        // Negative values are refused here, so the calculation can assume both are zero or more.
        if (offsetBitInBlock < 0 || credentialBitLength < 0) {
            throw new IllegalArgumentException("Offset " + offsetBitInBlock + " and length " + credentialBitLength + " must not be negative");
        }
        this.offsetBitInBlock = offsetBitInBlock;
        this.credentialBitLength = credentialBitLength;
        this.maxBufferBytes = maxBufferBytes;
    }

    /**
     * Validates the offset and length at construction, then computes the byte count from them on
     * each call, capped by the optional reader limit.
     */
    public int getCredentialsBufferToBeSentToReader() {
        // Only the offset within its byte counts, because the whole bytes before it are skipped;
        // an offset of 16 adds 0 extra bits.
        int bits = offsetBitInBlock % BITS_PER_BYTE + credentialBitLength;
        // Ceiling division: 26 bits become (26 + 7) / 8 = 4 bytes, while exactly 24 bits stay at
        // 3.
        int bytes = (bits + BITS_PER_BYTE - 1) / BITS_PER_BYTE;
        // With a limit of 3, that 4 is cut to 3; a null limit returns the computed count
        // unchanged.
        return maxBufferBytes == null ? bytes : Math.min(bytes, maxBufferBytes);
    }
}
