/*
 * Provisioning interface for one access point, obtained from ControllerAgentFactory or from
 * DoorModuleMapper.getWaitingControllerAgentByDoorId. Users, schedules, authorizations and access
 * point modes each have their own add, modify and remove methods. Adds and modifies take whole
 * objects, and removes take only an id. UnsupportedOperationException is unchecked, so listing it
 * only tells callers that an agent may not implement an operation.
 */
package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.exception.AccessPointIsBusyException;
import com.assaabloy.shared.dsr.exception.DoorCommunicationException;
import com.assaabloy.shared.dsr.exception.UnknownIdentityException;
import com.assaabloy.shared.dsr.exception.UnrecoverableDoorCommunicationException;
import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

import java.util.List;

/**
 * Sends provisioning data (users, schedules, authorizations, access point modes) to one access
 * point. Every method is void: the router may combine several agents into one.
 */
public interface ControllerAgent {

    void addUser(User user) throws UnsupportedOperationException, DoorCommunicationException;

    /**
     * Only the user remove and modify declare UnknownIdentityException; the schedule and
     * authorization removes do not declare it.
     */
    void removeUser(String userId) throws UnsupportedOperationException, DoorCommunicationException, UnknownIdentityException;

    void modifyUser(User user) throws UnsupportedOperationException, DoorCommunicationException, UnknownIdentityException;

    /**
     * Bulk counterpart of addUser: it takes DTOs and declares no exceptions, so any failure can
     * surface only as an unchecked exception.
     */
    void addUsers(List<UserDto> usersListDto);

    void addSchedule(Schedule schedule) throws UnsupportedOperationException, DoorCommunicationException;

    void modifySchedule(Schedule schedule) throws UnsupportedOperationException, DoorCommunicationException;

    void removeSchedule(String scheduleId) throws UnsupportedOperationException, DoorCommunicationException;

    void addAuthorization(AuthorizationDto authorization) throws UnsupportedOperationException, DoorCommunicationException;

    void modifyAuthorization(AuthorizationDto authorization) throws UnsupportedOperationException, DoorCommunicationException;

    void removeAuthorization(String authorizationId) throws UnsupportedOperationException, DoorCommunicationException;

    /**
     * This is the only operation that declares AccessPointIsBusyException.
     */
    void clearDoorProvisioningData(boolean needFullNVRAMReset)
            throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException;

    /**
     * Only the access point mode operations declare UnrecoverableDoorCommunicationException
     * alongside DoorCommunicationException, so callers of these three must tell the two apart.
     */
    void addAccessPointMode(AccessPointModeDto accessPointMode, boolean isValidFirmwareForTimeZoneAMO)
            throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException;

    void modifyAccessPointMode(AccessPointModeDto accessPointMode, boolean isValidFirmwareForTimeZoneAMO)
            throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException;

    void removeAccessPointMode(String accessPointModeId)
            throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException;
}
