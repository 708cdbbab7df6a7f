/*
 * Holds one constant per firmware branch, each carrying the branch number and a minimum version as
 * plain ints. Only branch 7 with version 3504 is defined, so any other branch has no entry here.
 */
package com.assaabloy.shared.dsr.sargent.r3;

/**
 * The lowest controller firmware per branch that can run reader operations on SE32 readers.
 */
public enum LockFirmwareForSE32 {
    BRANCH_07(7, 3504);

    private final int firmwareBranch;
    private final int firmwareVersion;

    LockFirmwareForSE32(int firmwareBranch, int firmwareVersion) {
        this.firmwareBranch = firmwareBranch;
        this.firmwareVersion = firmwareVersion;
    }

    public int getFirmwareBranch() {
        return firmwareBranch;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }
}
