/*
 * Holds one minimum CURRENT build per firmware feature and answers whether a lock's version string
 * meets it. Every feature check goes through isMetBy, which classifies the version by its "cx"
 * mark, treats LEGACY as lacking the feature, and compares the build from getFirmwareVersion with
 * the constant's threshold. The thresholds are shared mutable state, because setNewVersion changes
 * a constant for every caller in the JVM. The downgrade checks first settle what they can from
 * version types in decideWithoutBuilds, and only then compare builds and branches.
 */
package com.assaabloy.shared.dsr.sargent.r3;

import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.model.external.common.LockVersionType;
import com.assaabloy.shared.dsr.sargent.util.HumanInterface;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller firmware rules. Each constant is the lowest build of CURRENT ("cx") firmware that
 * has a feature; LEGACY firmware has none of them. Versions look like "3_0p07_cx_v3504" (branch 7,
 * build 3504, see {@link LockVersionType}).
 * <p>
 * The isValidFirmwareFor... and isFirmwareApplicableFor... checks throw FirmwareException when
 * the version cannot be judged: it is blank, or CURRENT without a readable build.
 */
public enum FIRMWARE {
    FIT_FOR_TIME_ZONE_AMO(1800),
    FIT_FOR_SYSTEM_CONFIG(1900),
    FIT_FOR_PROX_DESCRIPTOR_TABLE(1943),
    FIT_FOR_INTEGRITY_CHECK(2000),
    FIT_FOR_RADIO_FIRMWARE_VERSION(2000),
    FIT_FOR_MIFARE_CSN(2150),
    FIT_FOR_ENHANCE_MODE(2200),
    FIT_FOR_ACTIVITY_INDICATOR(2250),
    FIT_FOR_NEW_DOOR_ALARM(2350),
    FIT_FOR_PIV(2400),
    /** The lowest build a lock may be taken back to within its branch. */
    LOWEST_DOWNGRADE_TARGET(1943);

    private static final Logger LOGGER = LogManager.getLogger(FIRMWARE.class);
    /**
     * Matched case-insensitively anywhere in the version, so "CX" or any string containing cx
     * counts as CURRENT.
     */
    private static final String CURRENT_TYPE_MARK = "cx";

    /**
     * Declared volatile so that a threshold changed by setNewVersion on one thread is seen by
     * checks running on others.
     */
    private volatile int minimumBuild;

    FIRMWARE(int minimumBuild) {
        this.minimumBuild = minimumBuild;
    }

    /**
     * Sets the lowest build from a firmware version ("3_0p07_cx_v2200") or a bare build ("2200").
     * A blank or unreadable value leaves the current one.
     */
    public void setNewVersion(String version) {
        if (StringUtils.isBlank(version)) {
            return;
        }
        String value = version.trim();
        // When parsing throws, the assignment never happens and minimumBuild keeps its old value.
        try {
            minimumBuild = StringUtils.isNumeric(value) ? Integer.parseInt(value) : LockVersionType.getLockFirmwareVersionIntegerValue(value);
        } catch (NumberFormatException e) {
            LOGGER.warn("Ignoring unreadable firmware version {} for {}", version, name());
        }
    }

    /**
     * CURRENT for "cx" firmware, LEGACY for any other, null when the version is blank.
     */
    public static SerialNumber.FirmwareVersionType findFirmwareVersionType(String firmwareVersion) {
        // Blank covers null, empty and whitespace-only versions.
        if (StringUtils.isBlank(firmwareVersion)) {
            return null;
        }
        return StringUtils.containsIgnoreCase(firmwareVersion, CURRENT_TYPE_MARK) ? SerialNumber.FirmwareVersionType.CURRENT
                : SerialNumber.FirmwareVersionType.LEGACY;
    }

    /**
     * The build of CURRENT firmware. Throws FirmwareException for any other.
     */
    public static int getFirmwareVersion(String firmwareVersion) {
        // Blank and LEGACY versions both throw here, and an unreadable CURRENT build is rethrown
        // as FirmwareException carrying the parse message.
        if (findFirmwareVersionType(firmwareVersion) != SerialNumber.FirmwareVersionType.CURRENT) {
            throw new FirmwareException("Firmware version " + firmwareVersion + " has no build number");
        }
        try {
            return LockVersionType.getLockFirmwareVersionIntegerValue(firmwareVersion);
        } catch (NumberFormatException e) {
            throw new FirmwareException(e.getMessage());
        }
    }

    /**
     * Whether a lock on currentVersion may be given targetVersion. A blank target is never
     * applicable, an unknown current version always is. Firmware cannot move between CURRENT and
     * LEGACY. CURRENT firmware may go up freely and down only within its branch and not below
     * LOWEST_DOWNGRADE_TARGET.
     */
    public static boolean isDowngradeApplicable(String targetVersion, String currentVersion) {
        // Type-level cases are settled first. Past this point both versions are CURRENT and their
        // builds and branches have already parsed once, so these parses do not throw.
        Boolean decided = decideWithoutBuilds(targetVersion, currentVersion);
        if (decided != null) {
            return decided;
        }
        int target = LockVersionType.getLockFirmwareVersionIntegerValue(targetVersion);
        int current = LockVersionType.getLockFirmwareVersionIntegerValue(currentVersion);
        // Upgrades, and reinstalls of the same build, are always allowed.
        if (target >= current) {
            return true;
        }
        // With current 3_0p07_cx_v2100 and the default 1943, target 3_0p07_cx_v2000 is in the same
        // branch and high enough, so the result is true. Target 3_0p07_cx_v1900 gives false for
        // being too low, and 3_0p08_cx_v2000 gives false as another branch.
        return LockVersionType.getLockFirmwareBranch(targetVersion) == LockVersionType.getLockFirmwareBranch(currentVersion)
                && target >= LOWEST_DOWNGRADE_TARGET.minimumBuild;
    }

    /**
     * As isDowngradeApplicable, except that the import utility never takes a lock to a lower
     * build.
     */
    public static boolean isDowngradeApplicableForImportUtility(String targetVersion, String currentVersion) {
        Boolean decided = decideWithoutBuilds(targetVersion, currentVersion);
        if (decided != null) {
            return decided;
        }
        // Equal builds pass: 2100 to 2100 gives true, while 2100 to 2000 gives false whatever the
        // branch.
        return LockVersionType.getLockFirmwareVersionIntegerValue(targetVersion) >= LockVersionType
                .getLockFirmwareVersionIntegerValue(currentVersion);
    }

    /**
     * The outcome of the downgrade checks that need no build numbers, or null when both versions
     * are CURRENT with readable builds and branches.
     */
    private static Boolean decideWithoutBuilds(String targetVersion, String currentVersion) {
        SerialNumber.FirmwareVersionType targetType = findFirmwareVersionType(targetVersion);
        SerialNumber.FirmwareVersionType currentType = findFirmwareVersionType(currentVersion);
        // Order matters here: a blank target is refused before a blank current version is allowed,
        // so two blank versions give false.
        if (targetType == null) {
            return Boolean.FALSE;
        }
        if (currentType == null) {
            return Boolean.TRUE;
        }
        // Mixed types, such as a cx target on a LEGACY lock, are refused.
        if (targetType != currentType) {
            return Boolean.FALSE;
        }
        // Two LEGACY versions have no build to compare, so any move between them is allowed.
        if (currentType == SerialNumber.FirmwareVersionType.LEGACY) {
            return Boolean.TRUE;
        }
        // All four values are parsed only to catch failures; the results are discarded and the
        // callers parse again.
        try {
            LockVersionType.getLockFirmwareVersionIntegerValue(targetVersion);
            LockVersionType.getLockFirmwareVersionIntegerValue(currentVersion);
            LockVersionType.getLockFirmwareBranch(targetVersion);
            LockVersionType.getLockFirmwareBranch(currentVersion);
            return null;
        } catch (NumberFormatException e) {
            LOGGER.warn("Cannot compare firmware versions {} and {}: {}", targetVersion, currentVersion, e.getMessage());
            // An unreadable version is refused instead of thrown, so the downgrade checks never
            // throw FirmwareException.
            return Boolean.FALSE;
        }
    }

    /**
     * Unlike the other checks this never throws: an unknown or unreadable version does not
     * support enhanced mode.
     */
    public static boolean isValidFirmwareForEnhanceMode(String firmwareVersion) {
        try {
            // Blank versions and CURRENT versions with unreadable builds throw inside isMetBy and
            // become false here; LEGACY gives false without throwing.
            return FIT_FOR_ENHANCE_MODE.isMetBy(firmwareVersion);
        } catch (FirmwareException e) {
            LOGGER.debug(e.getMessage());
            return false;
        }
    }

    /**
     * With the default threshold of 1800, "3_0p07_cx_v1799" gives false and "3_0p07_cx_v1800"
     * gives true.
     */
    public static boolean isValidFirmwareForTimeZoneAMO(String firmwareVersion) {
        return FIT_FOR_TIME_ZONE_AMO.isMetBy(firmwareVersion);
    }

    public static boolean isValidFirmwareForIntegrityCheck(String firmwareVersion) {
        return FIT_FOR_INTEGRITY_CHECK.isMetBy(firmwareVersion);
    }

    public static boolean isValidFirmwareForSystemConfig(String firmwareVersion) {
        return FIT_FOR_SYSTEM_CONFIG.isMetBy(firmwareVersion);
    }

    public static boolean isValidFirmwareForNewDoorAlarm(String firmwareVersion) {
        return FIT_FOR_NEW_DOOR_ALARM.isMetBy(firmwareVersion);
    }

    public static boolean isValidFirmwareForMifareCSN(String firmwareVersion) {
        return FIT_FOR_MIFARE_CSN.isMetBy(firmwareVersion);
    }

    public static boolean isValidFirmwareForPiv(String firmwareVersion) {
        return FIT_FOR_PIV.isMetBy(firmwareVersion);
    }

    /**
     * Prox descriptor tables can be read from multiclass readers. A null serial number skips the
     * reader check.
     */
    public static boolean isFirmwareApplicableForGetPDT(String firmwareVersion, String serialNumber) {
        // The firmware is checked first, so a blank version throws even when a serial number is
        // given; when the firmware is too old, the reader is not examined.
        return FIT_FOR_PROX_DESCRIPTOR_TABLE.isMetBy(firmwareVersion) && (serialNumber == null || HumanInterface.islockHumanInterfaceMulticlassType(serialNumber));
    }

    /**
     * Prox descriptor tables can be written to multiclass readers. A null serial number skips the
     * reader check.
     */
    public static boolean isFirmwareApplicableForSetPDT(String firmwareVersion, String serialNumber) {
        // This is the same test as the read check, and both depend on
        // FIT_FOR_PROX_DESCRIPTOR_TABLE.
        return FIT_FOR_PROX_DESCRIPTOR_TABLE.isMetBy(firmwareVersion) && (serialNumber == null || HumanInterface.islockHumanInterfaceMulticlassType(serialNumber));
    }

    /**
     * The activity indicator belongs to the BLE part of a multiclass reader, so BD readers do not
     * have it. A null serial number skips the reader check.
     */
    public static boolean isFirmwareApplicableForOnOffActivityIndicator(String firmwareVersion, String serialNumber) {
        // A reader passes only if it is multiclass and not BD.
        return FIT_FOR_ACTIVITY_INDICATOR.isMetBy(firmwareVersion) && (serialNumber == null
                || (HumanInterface.islockHumanInterfaceMulticlassType(serialNumber) && !HumanInterface.islockHumanInterfaceBDType(serialNumber)));
    }

    /**
     * Only locks with a Wi-Fi radio report a radio firmware version. Throws FirmwareException
     * when the serial number or the firmware version is blank.
     */
    public static boolean isRadioFirmwareVersionApplicableForLock(String internalSerialNumber, String firmwareVersion) {
        // The serial number is checked before the firmware, and the firmware only when a radio
        // module is found, so a blank firmware version throws only for a lock with a radio.
        if (StringUtils.isBlank(internalSerialNumber)) {
            throw new FirmwareException("Internal serial number is unknown");
        }
        return RadioModule.getGainspanModule(internalSerialNumber) != null && FIT_FOR_RADIO_FIRMWARE_VERSION.isMetBy(firmwareVersion);
    }

    /**
     * Blank throws, and LEGACY gives false without reading a build. CURRENT compares its build
     * with this constant's minimum, so build 2200 against FIT_FOR_PIV (2400) gives false.
     */
    private boolean isMetBy(String firmwareVersion) {
        SerialNumber.FirmwareVersionType type = findFirmwareVersionType(firmwareVersion);
        if (type == null) {
            throw new FirmwareException("Firmware version is unknown");
        }
        return type == SerialNumber.FirmwareVersionType.CURRENT && getFirmwareVersion(firmwareVersion) >= minimumBuild;
    }
}
