/*
 * Declares the builders that produce AccessPointCommand lists for one access point. They cover
 * re-initialization, firmware-tamper re-initialization, confirmation, housekeeping, status and
 * attribute reads, lock configuration, reader and radio versions, logs and data clearing. Boolean
 * flags choose between housekeeping, OTA or step-4 variants of the same request. Two bulk-confirm
 * methods take a door type or an ImportedDoor together with definition lists instead of only an
 * id. Only getReadInfoCommands has a body; every other method must be provided by an
 * implementation.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import com.assaabloy.shared.dsr.model.internal.ConfigItemType;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.ImportedDoor;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AlarmDefinition;
import com.assaabloy.shared.dsr.model.internal.config.DefaultConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.DefaultFilter;
import com.assaabloy.shared.dsr.model.internal.config.SystemConfigDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface AccessPointReInitCommandsManager {

    List<AccessPointCommand> reInitializeAccessPointCommands(String accessPointId, boolean isHouseKeeping);

    List<AccessPointCommand> firmwareTamperedReInitAccessPointCommands(String accessPointId, boolean isHouseKeeping);

    List<AccessPointCommand> confirmAccessPointCommands(String accessPointId, boolean isConfigurable, boolean isOta);

    List<AccessPointCommand> getHouskeepingCommands(String accessPointId);

    AccessPointCommand getReadAttributesCommand(String accessPointId, boolean isOta, boolean isStep4FlowEnabled);

    AccessPointCommand getReadAttributesStatusCommand(String accessPointId, boolean isOta);

    List<AccessPointCommand> getStatusCommands(String accessPointId, boolean isOta);

    AccessPointCommand getLockConfigurationCommands(String accessPointId,List<Integer> lockConfigIds, ConfigItemType type);

    List<AccessPointCommand> getOTAHouskeepingCommands(String accessPointId, boolean isHouseKeeper);
    AccessPointCommand getWakeUpConfigItemsAfterFwUpgrade(String accessPointId);

    List<AccessPointCommand> getFetchAndReadRadioVersionCommand(String accessPointId);

    List<AccessPointCommand> confirmAccessPointCommandsForOTA(String accessPointId, boolean isConfigurable, int step, boolean isStep4FlowEnabled);

    List<AccessPointCommand> bulkConfirmAccessPointCommandsForOTA(String accessPointId, DoorType doorType, boolean isConfigurable, Set<AccessPointConfigItem> configItems);

    List<AccessPointCommand> bulkConfirmAccessPointCommands(ImportedDoor importedDoor, List<SystemConfigDefinition> systemConfigDefinitions, List<DefaultConfigItem> defaultConfigItems, List<DefaultFilter> defaultFilters, List<AlarmDefinition> alarmDefinitions, boolean isConfigurable, boolean isOtaFlow);

    /**
     * Default gives a new empty ArrayList on each call, so implementations need not override it
     * and callers may add to the returned list.
     */
    default List<AccessPointCommand> getReadInfoCommands(String accessPointId) {
        return new ArrayList<>();
    }

    List<AccessPointCommand> getFetchAndReadReaderVersionCommand(String accessPointId, boolean isHouseKeeping, boolean isOta);

    List<AccessPointCommand> getNewLogs(String accessPointId, boolean isOta);

    List<AccessPointCommand> getClearAccessPointData(String accessPointId, boolean isHouseKeeping, boolean isOta);
}
