/*
 * Implements HouseKeeper by forwarding each call, with the same arguments, to another HouseKeeper
 * and returning that object's result unchanged. It adds no checks, logging or state of its own, so
 * behaviour depends wholly on the delegate. The delegate is set through setHousekeeperImpl or by
 * assigning the public field, and it must be set before any method is called, because each method
 * dereferences it. This lets callers hold a stable HouseKeeper reference while the real
 * implementation is wired in or replaced behind it.
 */
package com.assaabloy.shared.dsr.chaosrouter.scheduler;

import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.ImportedDoor;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AlarmDefinition;
import com.assaabloy.shared.dsr.model.internal.config.DefaultConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.DefaultFilter;
import com.assaabloy.shared.dsr.model.internal.config.SystemConfigDefinition;

import java.util.List;
import java.util.Set;

public class HouseKeepingDecorator implements HouseKeeper {

    /**
     * Null until it is injected. Because the field is public, it can be replaced at any time, and
     * later calls then go to the new delegate.
     */
    public HouseKeeper housekeeperImpl;

    public void setHousekeeperImpl(HouseKeeper housekeeperImpl) {
        this.housekeeperImpl = housekeeperImpl;
    }

    @Override
    public void enqueHouseKeepingForAccessPoints(long maxRepeatInterval, int maxNumberOfAccessPoints) {
        housekeeperImpl.enqueHouseKeepingForAccessPoints(maxRepeatInterval, maxNumberOfAccessPoints);
    }

    @Override
    public void enqueHouseKeepingForAccessPoints(List<String> accessPointIds) {
        housekeeperImpl.enqueHouseKeepingForAccessPoints(accessPointIds);
    }

    @Override
    public void enqueHouseKeepingForAccessPoint(String accessPointId) {
        housekeeperImpl.enqueHouseKeepingForAccessPoint(accessPointId);
    }

    @Override
    public void confirmAccessPoint(String accessPointId) {
        housekeeperImpl.confirmAccessPoint(accessPointId);
    }

    @Override
    public void queueUpSetTime(String accessPointId) {
        housekeeperImpl.queueUpSetTime(accessPointId);
    }

    @Override
    public void cleanHouseKeepingForAccessPoint(String accessPointId, Phase phase) {
        housekeeperImpl.cleanHouseKeepingForAccessPoint(accessPointId, phase);
    }

    @Override
    public void enqueDisconnectForAccessPoint(String accessPointId) {
        housekeeperImpl.enqueDisconnectForAccessPoint(accessPointId);
    }

    @Override
    public void enqueStatusForAccessPoint(String accessPointId) {
        housekeeperImpl.enqueStatusForAccessPoint(accessPointId);
    }


    @Override
    public void enqueRollKeyForAccessPoint(long repeatInterval, int maxNumberOfAccessPoints) {
        housekeeperImpl.enqueRollKeyForAccessPoint(repeatInterval, maxNumberOfAccessPoints);
    }

    @Override
    public void enqueueFirmwareUpgradeAutomaticallyWithConfirmCommands(String accessPointId) {
        housekeeperImpl.enqueueFirmwareUpgradeAutomaticallyWithConfirmCommands(accessPointId);
    }

    @Override
    public void readScheduleFromOTAConfigFile() {
        housekeeperImpl.readScheduleFromOTAConfigFile();
    }
    @Override

    public void getBulkImportCommands(ImportedDoor door,
                                       List<SystemConfigDefinition> defaultSystemConfigDefinitions,
                                       List<DefaultConfigItem> defaultConfigItems,
                                       List<DefaultFilter> defaultFilterItems,
                                       List<AlarmDefinition> defaultAlarmDefinitions,
                                       Set<AccessPointConfigItem> accessPointConfigItems,
                                       Set<AccessPointConfigItem> doorConfigItems, long messageIndex) {
        // The last two sets are named accessPointConfigItems and doorConfigItems here but are
        // passed by position, so in HouseKeeperImpl they arrive as the before- and
        // after-firmware-upgrade item sets.
        housekeeperImpl.getBulkImportCommands(door, defaultSystemConfigDefinitions, defaultConfigItems, defaultFilterItems, defaultAlarmDefinitions, accessPointConfigItems, doorConfigItems, messageIndex);
    }
    @Override
    public Set<AccessPointConfigItem> getConfigItemsForFwUpgradeForBulkDoors(String accessPointId, List<DefaultConfigItem> defaultConfigItems, boolean isBeforeFwUpgrade) {
        // Whatever the delegate returns is passed back unchanged; with HouseKeeperImpl as the
        // delegate, this is an empty set.
        return housekeeperImpl.getConfigItemsForFwUpgradeForBulkDoors(accessPointId, defaultConfigItems, isBeforeFwUpgrade);
    }

    @Override
    public List<DefaultConfigItem> getConfigItemsForBulkDoorsByDoorType(DoorType doorType) {
        return housekeeperImpl.getConfigItemsForBulkDoorsByDoorType(doorType);
    }

    @Override
    public void enqueQueryFirmwareVersionForAccessPoint(String accessPointId) {
        housekeeperImpl.enqueQueryFirmwareVersionForAccessPoint(accessPointId);
    }

    @Override
    public void enqueResetControllerForAccessPoint(String accessPointId) {
        housekeeperImpl.enqueResetControllerForAccessPoint(accessPointId);
    }
}
