/*
 * Contract for access point housekeeping. It queues housekeeping, confirm, set-time, disconnect,
 * status, roll-key, reset and firmware commands for one or many access points, and clears
 * housekeeping for a phase. It also reads the schedule from the OTA config file and builds config
 * items and commands for bulk-imported doors.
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

public interface HouseKeeper {

	/**
	 * The batch variants take a delay in milliseconds and a fetch size.
	 */
	void enqueHouseKeepingForAccessPoints(long milisecondsDelay, int fetchSize);
	void enqueHouseKeepingForAccessPoints(List<String> accessPointIds);
	void enqueHouseKeepingForAccessPoint(String accessPointId);
	void confirmAccessPoint(String accessPointId);
	void queueUpSetTime(String accessPointId);
	void cleanHouseKeepingForAccessPoint(String accessPointId, Phase phase);
	void enqueDisconnectForAccessPoint(String accessPointId);
	void enqueStatusForAccessPoint(String accessPointId);
	void enqueRollKeyForAccessPoint(long milisecondsDelay, int fetchSize);
	void enqueueFirmwareUpgradeAutomaticallyWithConfirmCommands(String accessPointId);
	void readScheduleFromOTAConfigFile();
	/**
	 * Despite the get prefix, this returns void, so callers get no value back.
	 */
	void getBulkImportCommands(ImportedDoor importedDoor, List<SystemConfigDefinition> systemConfigDefinitions,
			List<DefaultConfigItem> defaultConfigItems, List<DefaultFilter> defaultFilters,
			List<AlarmDefinition> alarmDefinitions,
			Set<AccessPointConfigItem> accessPointConfigItems,
			Set<AccessPointConfigItem> accessPointFwConfigItems,
			long delay);
	Set<AccessPointConfigItem> getConfigItemsForFwUpgradeForBulkDoors(String filePath,
			List<DefaultConfigItem> defaultConfigItems,
			boolean isSkipExisting);
	List<DefaultConfigItem> getConfigItemsForBulkDoorsByDoorType(DoorType doorType);
	/**
	 * Defaults to doing nothing, so implementations without firmware version queries need not
	 * override it.
	 */
	default void enqueQueryFirmwareVersionForAccessPoint(String accessPointId) {
		//Not implemented
	}
	void enqueResetControllerForAccessPoint(String accessPointId);

}
