/*
 * Both getters call one helper that cuts a fixed slice of the version text and parses it. The
 * helper throws NumberFormatException rather than returning a default, so callers such as
 * FirmwareVersion decide what an unreadable version means.
 */
package com.assaabloy.shared.dsr.model.external.common;

/**
 * Reads the numbers out of a lock controller firmware version such as "3_0p07_cx_v3504":
 * characters 4-5 give the branch (7) and characters 11-14 the build (3504).
 */
public final class LockVersionType {

    private static final int BRANCH_START = 4;
    private static final int BRANCH_END = 6;
    private static final int BUILD_START = 11;
    private static final int BUILD_END = 15;

    private LockVersionType() {
    }

    /**
     * The build number. Throws NumberFormatException when the version has none.
     */
    public static int getLockFirmwareVersionIntegerValue(String firmwareVersion) {
        return number(firmwareVersion, BUILD_START, BUILD_END);
    }

    /**
     * The branch number. Throws NumberFormatException when the version has none.
     */
    public static int getLockFirmwareBranch(String firmwareVersion) {
        return number(firmwareVersion, BRANCH_START, BRANCH_END);
    }

    private static int number(String firmwareVersion, int start, int end) {
        // Rejects text too short for the slice before substring could throw; for example, a
        // 13-character version has no build, because the build slice ends at 15.
        if (firmwareVersion == null || firmwareVersion.length() < end) {
            throw new NumberFormatException("No number at " + start + "-" + (end - 1) + " in firmware version " + firmwareVersion);
        }
        String digits = firmwareVersion.substring(start, end);
        // Allows digits only, so a sign, space or letter in the slice fails here, while the branch
        // "07" still parses to 7.
        if (!digits.matches("[0-9]+")) {
            throw new NumberFormatException("No number at " + start + "-" + (end - 1) + " in firmware version " + firmwareVersion);
        }
        // The slice is at most four ASCII digits, so parseInt cannot overflow or fail at this
        // point.
        return Integer.parseInt(digits);
    }
}
