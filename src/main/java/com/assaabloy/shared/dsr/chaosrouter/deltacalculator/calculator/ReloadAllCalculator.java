/*
 * Builds a full reload for the single access point given under ParamKey.ACCESS_POINT. A pending
 * board serial number change, every user, every authorization with its schedule and every access
 * point mode with its schedule go into that access point's delta before the chain continues. The
 * data comes from an AccessPointDataRepository obtained from the calculator repository for that
 * access point, plus a direct serial-number lookup. Each step touches the delta only when it has
 * something to add.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.CalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.ParamKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.AccessPointDataRepository;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.CalculatorRepository;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumberBitStatus;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.FirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.UpgradeControllerFirmware;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.util.Assert;

public class ReloadAllCalculator extends AbstractCalculator {

    public ReloadAllCalculator(CalculatorRepository calculatorRepository) {
        super(calculatorRepository);
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {
        // The four steps write to separate parts of the same access point delta; authorizations
        // and modes both add schedules, so the delta's schedule collection receives entries from
        // both.
        prepareModifySerialNumberChanges(params, calculatedDelta);
        prepareUsers(params, calculatedDelta);
        prepareAuthorizationsWithSchedules(params, calculatedDelta);
        prepareAccessPointModesWithSchedules(params, calculatedDelta);
        chain.doCalculate(params, calculatedDelta);
    }

    private void prepareModifySerialNumberChanges(CalculatorParams params, ResponseDelta calculatedDelta) {
        Door accessPoint = getAccessPoint(params);
        // Looked up by access point id straight from the calculator repository. Nothing is added
        // to the delta when this returns null.
        BoardSerialNumber boardSerialNumber = calculatorRepository.getModifiedSerialNumberByAccessPoint(accessPoint.getId());
        if (boardSerialNumber != null) {
            AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPoint);
            List<BoardSerialNumberBitStatus> list = new ArrayList<>();
            // Exactly one mode action is chosen: REPLACE_SERIAL_NUMBER and ENABLE_ENHANCED_MODE
            // pass through, and any other mode, including null, becomes DISABLE_ENHANCED_MODE.
            if (BoardSerialNumberBitStatus.REPLACE_SERIAL_NUMBER == boardSerialNumber.getMode()) {
                list.add(BoardSerialNumberBitStatus.REPLACE_SERIAL_NUMBER);
            } else if (BoardSerialNumberBitStatus.ENABLE_ENHANCED_MODE == boardSerialNumber.getMode()) {
                list.add(BoardSerialNumberBitStatus.ENABLE_ENHANCED_MODE);
            } else {
                list.add(BoardSerialNumberBitStatus.DISABLE_ENHANCED_MODE);
            }
            // CHANGE_POWERED_TYPE is always appended after the mode action, so a stored mode of
            // ENABLE_ENHANCED_MODE yields [ENABLE_ENHANCED_MODE, CHANGE_POWERED_TYPE].
            list.add(BoardSerialNumberBitStatus.CHANGE_POWERED_TYPE);
            // The action list is set on the object returned by the repository before that object
            // is attached to the delta.
            boardSerialNumber.setActionsToBePerformed(list);
            accessPointDelta.setBoardSerialNumber(boardSerialNumber);
        }
    }

    private void prepareUpgradeControllerFirmwareChanges(CalculatorParams params, ResponseDelta calculatedDelta) {
        Door accessPoint = getAccessPoint(params);
        Door door = calculatorRepository.getAccessPointById(accessPoint.getId());
        if (FirmwareUpgradeStatus.INITIATED == door.getFirmwareUpgradeStatus()
                || FirmwareUpgradeStatus.INPROGRESS == door.getFirmwareUpgradeStatus()
                || FirmwareUpgradeStatus.UPLOAD_FAILED == door.getFirmwareUpgradeStatus()) {
            AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPoint);
            UpgradeControllerFirmware upgradeControllerFirmware = new UpgradeControllerFirmware();
            upgradeControllerFirmware.setAccessPointId(accessPoint.getId());
            upgradeControllerFirmware.setCurrentFirmwareVersion(door.getAttribute(AccessPointAttribute.FIRMWARE_VERSION));
            upgradeControllerFirmware.setTargetFirmwareVersion(door.getAttribute(AccessPointAttribute.FIRMWARE_VERSION_INPROGRESS));
            upgradeControllerFirmware.setCurrentStatus(door.getFirmwareUpgradeStatus());
            List<Integer> wakeUpConfigItem = new ArrayList<>();
            wakeUpConfigItem.add(ConfigItem.CONFIGITEM_SCHEDULER_TYPE.ordinal());
            wakeUpConfigItem.add(ConfigItem.CONFIGITEM_SCHEDULER_PERIOD.ordinal());
            upgradeControllerFirmware.setAccessPointConfigItemData(calculatorRepository.getDoorDefaultConfigItemsByCode(accessPoint.getId(), wakeUpConfigItem));
            accessPointDelta.setUpgradeControllerFirmware(upgradeControllerFirmware);
        }
    }

    /**
     * Collects a DTO for each mode and a ScheduleDto for each mode's schedule id; both go into
     * HashSets, so equal DTO values are kept once.
     */
    private void prepareAccessPointModesWithSchedules(CalculatorParams params, ResponseDelta calculatedDelta) {
        Door accessPoint = getAccessPoint(params);
        Set<AccessPointMode> accessPointModes = this.getAccessPointDataRepository(params).allAccessPointModesByAccessPoint(accessPoint);
        Set<AccessPointModeDto> accessPointModeDtos = new HashSet<>();
        Set<ScheduleDto> scheduleDtos = new HashSet<>();
        for (AccessPointMode accessPointMode : accessPointModes) {
            accessPointModeDtos.add(new AccessPointModeDto(accessPointMode));
            scheduleDtos.add(new ScheduleDto(accessPointMode.getSchedule().getId()));
        }
        // Tested on the source set, so the delta is requested only when the access point has at
        // least one mode.
        if (!accessPointModes.isEmpty()) {
            AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPoint);
            accessPointDelta.addAllAddedAccessPointModes(accessPointModeDtos);
            accessPointDelta.addAllAddedSchedule(scheduleDtos);
        }
    }

    /**
     * Each authorization on the access point becomes a DTO in a list, alongside a set built from
     * the schedule ids. Both are added only when at least one authorization exists.
     */
    private void prepareAuthorizationsWithSchedules(CalculatorParams params, ResponseDelta calculatedDelta) {
        Door accessPoint = getAccessPoint(params);
        Set<Authorization> authorizations = this.getAccessPointDataRepository(params).allAuthorizationsForAccessPoint(accessPoint);
        List<AuthorizationDto> authorizationDtos = new ArrayList<>();
        Set<ScheduleDto> scheduleDtos = new HashSet<>();
        for (Authorization authorization : authorizations) {
            AuthorizationDto authorizationDto = new AuthorizationDto(authorization);
            authorizationDtos.add(authorizationDto);
            scheduleDtos.add(new ScheduleDto(authorization.getSchedule().getId()));
        }
        if (!authorizations.isEmpty()) {
            AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPoint);
            accessPointDelta.addAllAddedAuthorization(authorizationDtos);
            accessPointDelta.addAllAddedSchedule(scheduleDtos);
        }
    }

    /**
     * Users are sent by id only, and a delta is requested only when at least one user exists.
     */
    private void prepareUsers(CalculatorParams params, ResponseDelta calculatedDelta) {
        Door accessPoint = getAccessPoint(params);
        List<UserDto> userDtos = new ArrayList<>();
        Set<User> allUsersForAccessPoint = this.getAccessPointDataRepository(params).allUsersForAccessPoint(accessPoint);
        for (User user : allUsersForAccessPoint) {
            UserDto userDto = new UserDto(user.getId());
            userDtos.add(userDto);
        }
        if (!userDtos.isEmpty()) {
            AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPoint);
            accessPointDelta.addAllAddedUser(userDtos);
        }
    }

    /**
     * Unchecked cast of the request parameter; without an access point param, the first step fails
     * with a NullPointerException at accessPoint.getId().
     */
    private Door getAccessPoint(CalculatorParams params) {
        return (Door) params.get(ParamKey.ACCESS_POINT);
    }

    /**
     * Not cached in the context, so the repository is asked again on each call, three times per
     * doCalculate. Assert.notNull throws IllegalArgumentException when no repository exists for
     * the access point.
     */
    private AccessPointDataRepository getAccessPointDataRepository(CalculatorParams params) {
        AccessPointDataRepository accessPointDataRepository = calculatorRepository.getAccessPointDataRepositoryByAccessPoint(getAccessPoint(params));
        Assert.notNull(accessPointDataRepository);
        return accessPointDataRepository;
    }
}
