/*
 * Parses a controller firmware version once, through createFirmwareVersion, into a branch and a
 * build number that LockVersionType reads from fixed character positions. Each feature question
 * then compares one of these numbers with a fixed threshold. When the version cannot be read, both
 * numbers are -1, which is below every threshold, so every feature check returns false.
 */
package com.assaabloy.shared.dsr.model.external.common;

/**
 * The reader features a lock controller firmware version ("3_0p07_cx_v3504") supports. Only
 * "cx" firmware with a readable branch and build has any of them.
 */
public final class FirmwareVersion {

    private static final String CURRENT_TYPE_MARK = "cx";
    private static final int SENTINEL_CORRECTION_FIX_1_BUILD = 2050;
    private static final int SHOW_INDICATOR_BUILD = 2250;
    private static final int MIFARE_PLUS_BUILD = 2300;
    private static final int HARDWARE_OPTIONS_MFG_BUILD = 2600;
    private static final int FELICA_DESCRIPTOR_BUILD = 3300;
    private static final int FELICA_DESCRIPTOR_BRANCH = 8;
    private static final int UNKNOWN = -1;

    private final int branch;
    private final int build;

    private FirmwareVersion(int branch, int build) {
        this.branch = branch;
        this.build = build;
    }

    public static FirmwareVersion createFirmwareVersion(String firmwareVersion) {
        // The cx mark may appear anywhere and in any letter case, because the text is lowercased
        // first; the digits are still read from fixed positions.
        if (firmwareVersion == null || !firmwareVersion.toLowerCase().contains(CURRENT_TYPE_MARK)) {
            return new FirmwareVersion(UNKNOWN, UNKNOWN);
        }
        // The branch is read before the build. If either read throws, the whole version counts as
        // unknown rather than keeping the half that parsed. For "3_0p07_cx_v3504" this gives
        // branch 7 and build 3504.
        try {
            return new FirmwareVersion(LockVersionType.getLockFirmwareBranch(firmwareVersion),
                    LockVersionType.getLockFirmwareVersionIntegerValue(firmwareVersion));
        } catch (NumberFormatException e) {
            return new FirmwareVersion(UNKNOWN, UNKNOWN);
        }
    }

    /**
     * The lowest build that takes Felica descriptors.
     */
    public static int getFelicaDescriptorVersion() {
        return FELICA_DESCRIPTOR_BUILD;
    }

    /**
     * The lowest controller build that reports its hardware options, credential controller
     * included.
     */
    public static int getFirmwareSupportsHardwareOptionsMfg() {
        return HARDWARE_OPTIONS_MFG_BUILD;
    }

    /**
     * Felica descriptors exist from branch 8 on (the build must also reach
     * getFelicaDescriptorVersion()).
     */
    public boolean isFelicaDescriptorAvailable() {
        // Compares the branch alone; for branch 7 from the example this is false, whatever the
        // build.
        return branch >= FELICA_DESCRIPTOR_BRANCH;
    }

    public boolean isSentinelCorrrectionFix1Available() {
        return build >= SENTINEL_CORRECTION_FIX_1_BUILD;
    }

    /**
     * For build 3504 this check is true, and so are the sentinel correction and show indicator
     * checks.
     */
    public boolean isMifarePlusCardSupported() {
        return build >= MIFARE_PLUS_BUILD;
    }

    public boolean isShowIndicatorSupported() {
        return build >= SHOW_INDICATOR_BUILD;
    }
}
