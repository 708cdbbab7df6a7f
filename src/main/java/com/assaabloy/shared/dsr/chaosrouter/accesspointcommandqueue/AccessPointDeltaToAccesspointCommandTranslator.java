/*
 * Turns the computed delta for one or more access points into a flat, ordered list of
 * AccessPointCommand objects. The CalculatedDelta overload walks each per-access-point delta and
 * hands it to the single-delta overload. That overload emits commands in a fixed order: serial
 * number, removals, schedule and user changes, mode changes, bulk user adds, authorization adds
 * and changes, schedule removals, and finally added modes. Before some authorization and mode
 * collections are transformed, a shared closure calls removeAuthorizedAccessPointIds on each of
 * their DTOs. Added users are grouped into BULK_ADD_USER commands of at most 100 users each rather
 * than one command per user.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.dto.AccessPointDeviceSpecificCommandsDto;
import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.model.dto.ArrayListDto;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.dto.BaseDto;
import com.assaabloy.shared.dsr.model.dto.BoardSerialNumberDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.UpgradeControllerFirmware;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.util.DsrUidGenerator;
import com.assaabloy.shared.dsr.sargent.r3.FIRMWARE;
import com.assaabloy.stg.commons.collections.Closure;
import com.assaabloy.stg.commons.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccessPointDeltaToAccesspointCommandTranslator {

    private static final Logger LOGGER = LogManager.getLogger(AccessPointDeltaToAccesspointCommandTranslator.class);

    /**
     * The access point id is read from the delta's access point, so a null delta or access point
     * fails here before any command is built. The serial-number and bulk-user commands carry
     * DsrUidGenerator.NO_UUID, while every DeltaToCommandTransformer is given requestId.
     */
    public ArrayList<AccessPointCommand> splitToCommands(AccessPointDelta accessPointDelta, UUID requestId) {
        LOGGER.debug("Split to Commands for AccessPointDelta : {} and DSR UUID : {} ",
                accessPointDelta.getAccessPoint().getId(), requestId);
        ArrayList<AccessPointCommand> result = new ArrayList<AccessPointCommand>();

        String accessPointId = accessPointDelta.getAccessPoint().getId();

        // Placed first in the result; a null board serial number adds nothing because the helper
        // returns an empty list.
        result.addAll(transformModifySerialNumber(accessPointId, accessPointDelta.getBoardSerialNumber()));


        // One closure instance is reused for every collection; it has no fields, so nothing
        // carries over between calls. Each forAllDo runs before the transform of the same
        // collection, so the commands are built from DTOs whose authorized access point ids were
        // already removed.
        RemoveAccesspointIdClosure removeAccesspointIdClosure = new RemoveAccesspointIdClosure();
        CollectionUtils.forAllDo(accessPointDelta.getRemovedAuthorizations(), removeAccesspointIdClosure);
        result.addAll(CollectionUtils.transform(accessPointDelta.getRemovedAuthorizations(), new DeltaToCommandTransformer<AuthorizationDto>(CommandType.REMOVE_AUTH, accessPointId, requestId)));
        CollectionUtils.forAllDo(accessPointDelta.getRemovedAccessPointModes(), removeAccesspointIdClosure);
        result.addAll(CollectionUtils.transform(accessPointDelta.getRemovedAccessPointModes(), new DeltaToCommandTransformer<AccessPointModeDto>(CommandType.REMOVE_ACCESSPOINTMODE, accessPointId, requestId)));
        // Removed users and schedules are not passed through the closure, which would leave them
        // unchanged anyway because it acts only on authorization and mode DTOs.
        result.addAll(CollectionUtils.transform(accessPointDelta.getRemovedUsers(), new DeltaToCommandTransformer<UserDto>(CommandType.REMOVE_USER, accessPointId, requestId)));
        result.addAll(CollectionUtils.transform(accessPointDelta.getAddedSchedules(), new DeltaToCommandTransformer<>(CommandType.ADD_SCHED, accessPointId, requestId)));
        result.addAll(CollectionUtils.transform(accessPointDelta.getModifiedSchedules(), new DeltaToCommandTransformer<>(CommandType.MODIFY_SCHED, accessPointId, requestId)));
        result.addAll(CollectionUtils.transform(accessPointDelta.getModifiedUsers(), new DeltaToCommandTransformer<UserDto>(CommandType.MODIFY_USER, accessPointId, requestId)));
        CollectionUtils.forAllDo(accessPointDelta.getModifiedAccessPointModes(), removeAccesspointIdClosure);
        result.addAll(CollectionUtils.transform(accessPointDelta.getModifiedAccessPointModes(), new DeltaToCommandTransformer<AccessPointModeDto>(CommandType.MODIFY_ACCESSPOINTMODE, accessPointId, requestId)));
        CollectionUtils.forAllDo(accessPointDelta.getAddedAuthorizations(), removeAccesspointIdClosure);
        // Added users bypass DeltaToCommandTransformer and become batched BULK_ADD_USER commands,
        // placed before the ADD_AUTH commands. The indexed toMessage in
        // CommandQueueMessageConverterImpl numbers messages in list order, so this ordering
        // carries into message indices.
        result.addAll(transformAddUsersDeltaToBulkAddUserCommand(accessPointId, accessPointDelta.getAddedUsers()));
        result.addAll(CollectionUtils.transform(accessPointDelta.getAddedAuthorizations(), new DeltaToCommandTransformer<AuthorizationDto>(CommandType.ADD_AUTH, accessPointId, requestId)));
        CollectionUtils.forAllDo(accessPointDelta.getModifiedAuthorizations(), removeAccesspointIdClosure);
        result.addAll(CollectionUtils.transform(accessPointDelta.getModifiedAuthorizations(), new DeltaToCommandTransformer<AuthorizationDto>(CommandType.MODIFY_AUTH, accessPointId, requestId)));

        // Schedule removals come after all authorization commands, and added modes come last.
        result.addAll(CollectionUtils.transform(accessPointDelta.getRemovedSchedules(), new DeltaToCommandTransformer<>(CommandType.REMOVE_SCHED, accessPointId, requestId)));
        CollectionUtils.forAllDo(accessPointDelta.getAddedAccessPointModes(), removeAccesspointIdClosure);
        result.addAll(CollectionUtils.transform(accessPointDelta.getAddedAccessPointModes(), new DeltaToCommandTransformer<AccessPointModeDto>(CommandType.ADD_ACCESSPOINTMODE, accessPointId, requestId)));
        LOGGER.debug("Commands added to the result in splitToCommands");
        return result;
    }

    /**
     * Builds a firmware-upgrade sequence. It starts with an optional GET_PROX_TABLE, then adds
     * UPGRADE_FIRMWARE to the target version and READ_ATTRIBUTES for nine attributes. Next come
     * any proximity-table commands picked by the FIRMWARE checks, and SET_LOCK_CONFIGURATION with
     * the upgrade's config items is last. A null argument gives an empty list; a non-null one
     * needs a non-null current version string.
     */
    private Collection<? extends AccessPointCommand> transformUpgradeFirmware(String accessPointId, UpgradeControllerFirmware upgradeControllerFirmware) {
        List<AccessPointCommand> commandList = new ArrayList<>();
        if (upgradeControllerFirmware != null) {
            // Records whether the GET_PROX_TABLE branch ran; the later SET_PROX_TABLE choice
            // depends on it.
            boolean isProxDesTableApplicable = false;
            if(upgradeControllerFirmware.getCurrentFirmwareVersion().contains("v1943")) {
                isProxDesTableApplicable = true;
                commandList.add(new AccessPointCommand(accessPointId, CommandType.GET_PROX_TABLE, DsrUidGenerator.NO_UUID));
            }

            commandList.add(new AccessPointCommand(accessPointId, CommandType.UPGRADE_FIRMWARE, DsrUidGenerator.NO_UUID, upgradeControllerFirmware.getTargetFirmwareVersion()));
            List<AccessPointAttribute> attributes = new ArrayList<>();
            attributes.add(AccessPointAttribute.TAMPERED);
            attributes.add(AccessPointAttribute.FIRMWARE_TAMPERED);
            attributes.add(AccessPointAttribute.FIRMWARE_VERSION);
            attributes.add(AccessPointAttribute.BATTERY_LEVEL);
            attributes.add(AccessPointAttribute.BATTERY_STATUS);
            attributes.add(AccessPointAttribute.SERIAL_NUMBER);
            attributes.add(AccessPointAttribute.DOOR_STATE);
            attributes.add(AccessPointAttribute.LOCK_STATE);
            attributes.add(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
            ArrayList<AccessPointAttribute> attributesToRead = new ArrayList<AccessPointAttribute>();
            attributesToRead.addAll(attributes);
            ArrayListDto<AccessPointAttribute> arrayListDto = new ArrayListDto<AccessPointAttribute>(accessPointId, attributesToRead);
            commandList.add(new AccessPointCommand(accessPointId, CommandType.READ_ATTRIBUTES, DsrUidGenerator.NO_UUID, false, arrayListDto));

            // A FirmwareException from these checks is only logged, so SET_LOCK_CONFIGURATION is
            // still added and the list is still returned.
            try {
                if(isProxDesTableApplicable && FIRMWARE.isFirmwareApplicableForSetPDT(upgradeControllerFirmware.getTargetFirmwareVersion(), null)) {
                    commandList.add(new AccessPointCommand(accessPointId, CommandType.SET_PROX_TABLE, DsrUidGenerator.NO_UUID));
                }

                if(isProxDesTableApplicable && FIRMWARE.isFirmwareApplicableForSetPDT(upgradeControllerFirmware.getTargetFirmwareVersion(), null)) {
                    commandList.add(new AccessPointCommand(accessPointId, CommandType.SET_PROX_TABLE, DsrUidGenerator.NO_UUID));
                } else if(FIRMWARE.isFirmwareApplicableForSetPDT(upgradeControllerFirmware.getTargetFirmwareVersion(), null)) {
                    // Reached only when no GET_PROX_TABLE was queued above and the target version
                    // passes the check; the current version is then compared numerically.
                    int firmwareVersion = FIRMWARE.getFirmwareVersion(upgradeControllerFirmware.getCurrentFirmwareVersion());
                    if(firmwareVersion <= 1837) {
                        commandList.add(new AccessPointCommand(accessPointId, CommandType.GET_PROX_TABLE, DsrUidGenerator.NO_UUID));
                    }
                }
            } catch (FirmwareException e) {
                LOGGER.warn(e);
            }

            AccessPointDeviceSpecificCommandsDto deviceSpecificCommandsDto = new AccessPointDeviceSpecificCommandsDto();
            deviceSpecificCommandsDto.setAccessPointConfigItems(upgradeControllerFirmware.getAccessPointConfigItemData());
            commandList.add(new AccessPointCommand(accessPointId, CommandType.SET_LOCK_CONFIGURATION, DsrUidGenerator.NO_UUID, false, deviceSpecificCommandsDto));

        }
        return commandList;
    }


    /**
     * Concatenates per-access-point command lists in the order getAccessPointDeltas returns them.
     * Any delta whose access point id is in disabledIds (matched by equals) is skipped.
     * disabledIds must not be null, and an empty list skips nothing.
     */
    public List<AccessPointCommand> splitToCommands(CalculatedDelta delta, List<String> disabledIds, UUID requestId) {
        List<AccessPointCommand> commandList = new ArrayList<AccessPointCommand>();
        for (AccessPointDelta d : delta.getAccessPointDeltas()) {
            if (!disabledIds.contains(d.getAccessPoint().getId())) {
                commandList.addAll(splitToCommands(d, requestId));
            }
        }
        return commandList;
    }



    /**
     * Splits addedUsers into consecutive batches of at most 100, one BULK_ADD_USER command per
     * batch. With 250 users the ranges are 0–100, 100–200 and 200–250, giving three commands. An
     * empty list gives none, and a null list fails on size(). Each subList is copied into its own
     * ArrayList, so no DTO holds a view backed by addedUsers.
     */
    public List<AccessPointCommand> transformAddUsersDeltaToBulkAddUserCommand(String accessPointId, List<UserDto> addedUsers) {
        List<AccessPointCommand> accessPointCommands = new ArrayList<>();
        int size = addedUsers.size();
        int fromIndex = 0;
        int batchSizePerMessage = 100;
        while (fromIndex < size) {
            // Math.min clamps the last batch to size, so subList never runs past the end.
            int toIndex = Math.min(fromIndex + batchSizePerMessage, size);
            ArrayListDto<UserDto> dto = new ArrayListDto<UserDto>(accessPointId, new ArrayList<>(addedUsers.subList(fromIndex,toIndex)));
            AccessPointCommand<ArrayListDto<UserDto>> command = new AccessPointCommand<ArrayListDto<UserDto>>(accessPointId, CommandType.BULK_ADD_USER, DsrUidGenerator.NO_UUID, false, dto);
            accessPointCommands.add(command);
            fromIndex += batchSizePerMessage;
        }

        return accessPointCommands;
    }

    /**
     * Returns zero or one MODIFY_SERIAL_NUMBER command, so the caller can addAll without a null
     * check.
     */
    private List<AccessPointCommand> transformModifySerialNumber(String accessPointId, BoardSerialNumber boardSerialNumber) {
        List<AccessPointCommand> commandList = new ArrayList<AccessPointCommand>();
        if (boardSerialNumber != null) {
            BoardSerialNumberDto dto = new BoardSerialNumberDto(boardSerialNumber);
            commandList.add(new AccessPointCommand(accessPointId, CommandType.MODIFY_SERIAL_NUMBER, DsrUidGenerator.NO_UUID, false, dto));
        }
        return commandList;
    }

    /**
     * Dispatches on the runtime type to each DTO's own removeAuthorizedAccessPointIds; any other
     * BaseDto passes through unchanged.
     */
    private class RemoveAccesspointIdClosure<T extends BaseDto> implements Closure<BaseDto> {
        @Override
        public void execute(BaseDto baseDto) {
            if (baseDto instanceof AuthorizationDto) {
                ((AuthorizationDto) baseDto).removeAuthorizedAccessPointIds();
            } else if (baseDto instanceof AccessPointModeDto) {
                ((AccessPointModeDto) baseDto).removeAuthorizedAccessPointIds();
            }
        }
    }
}
