/*
 * Holds a pending controller firmware upgrade as a mutable bean: door id, current and target
 * version, status and the config items to send afterwards. Only the versions and config items can
 * be read back here; the door id and status have setters only.
 */
package com.assaabloy.shared.dsr.model.internal;

import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A controller firmware upgrade of a door still to be carried out: from which version to which,
 * its state, and the config items to send after the upgrade.
 */
public class UpgradeControllerFirmware implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accessPointId;
    private String currentFirmwareVersion;
    private String targetFirmwareVersion;
    private FirmwareUpgradeStatus currentStatus;
    /**
     * Starts as an empty set; the setter keeps the caller's set itself rather than a copy, so
     * later changes to that set show here, and passing null makes the getter return null.
     */
    private Set<AccessPointConfigItem> accessPointConfigItemData = new HashSet<>();

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getCurrentFirmwareVersion() {
        return currentFirmwareVersion;
    }

    public void setCurrentFirmwareVersion(String currentFirmwareVersion) {
        this.currentFirmwareVersion = currentFirmwareVersion;
    }

    public String getTargetFirmwareVersion() {
        return targetFirmwareVersion;
    }

    public void setTargetFirmwareVersion(String targetFirmwareVersion) {
        this.targetFirmwareVersion = targetFirmwareVersion;
    }

    public void setCurrentStatus(FirmwareUpgradeStatus currentStatus) {
        this.currentStatus = currentStatus;
    }

    public Set<AccessPointConfigItem> getAccessPointConfigItemData() {
        return accessPointConfigItemData;
    }

    public void setAccessPointConfigItemData(Set<AccessPointConfigItem> accessPointConfigItemData) {
        this.accessPointConfigItemData = accessPointConfigItemData;
    }
}
