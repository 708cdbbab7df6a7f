/*
 * Implements ControllerAgent with bodies that ignore their arguments and return at once, so a
 * caller holding this agent sees every user, schedule, authorization and access point mode call
 * succeed with no effect. No method reads or writes state, so calls may come in any order, repeat,
 * or carry null arguments without failing. The checked exceptions in the signatures come from the
 * interface and are never thrown here.
 */
package com.assaabloy.shared.dsr.chaosrouter.jms;

import com.assaabloy.shared.dsr.exception.AccessPointIsBusyException;
import com.assaabloy.shared.dsr.exception.DoorCommunicationException;
import com.assaabloy.shared.dsr.exception.UnknownIdentityException;
import com.assaabloy.shared.dsr.exception.UnrecoverableDoorCommunicationException;
import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.modules.ControllerAgent;

import java.util.List;

/**
 * A {@link ControllerAgent} whose operations all do nothing.
 */
public class NoOpControllerAgent implements ControllerAgent {

    @Override
    public void addUser(User user) throws UnsupportedOperationException, DoorCommunicationException {
        // noop
    }

    /**
     * Returns normally even for an id that was never added, since no user list is kept to check
     * against.
     */
    @Override
    public void removeUser(String userlId) throws UnsupportedOperationException, DoorCommunicationException, UnknownIdentityException {
        // noop
    }
    
    @Override
    public void modifyUser(User user) throws UnsupportedOperationException, DoorCommunicationException, UnknownIdentityException {
        // noop
    }

    @Override
    public void addSchedule(Schedule schedule) throws UnsupportedOperationException, DoorCommunicationException {
        // noop
    }

    @Override
    public void modifySchedule(Schedule schedule) throws UnsupportedOperationException, DoorCommunicationException {
        // noop
    }

    @Override
    public void removeSchedule(String scheduleId) throws UnsupportedOperationException, DoorCommunicationException {
        // noop
    }

    @Override
    public void addAuthorization(AuthorizationDto authorization) throws UnsupportedOperationException, DoorCommunicationException {
        // noop
    }

    @Override
    public void modifyAuthorization(AuthorizationDto authorization) throws UnsupportedOperationException, DoorCommunicationException {
        // noop
    }

    @Override
    public void removeAuthorization(String authorizationId) throws UnsupportedOperationException, DoorCommunicationException {
        // noop
    }

    /**
     * The needFullNVRAMReset flag is ignored, so full and partial resets behave the same: nothing
     * is cleared and AccessPointIsBusyException is never thrown.
     */
    @Override
    public void clearDoorProvisioningData(boolean needFullNVRAMReset) throws UnsupportedOperationException, DoorCommunicationException, AccessPointIsBusyException {
        // noop

    }

    /**
     * The firmware flag is ignored, and adding and later modifying the same mode both return
     * without checking that the mode exists.
     */
    @Override
    public void addAccessPointMode(AccessPointModeDto accessPointMode, boolean isValidFirmwareForTimeZoneAMO)
            throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException {
        // noop

    }

    @Override
    public void modifyAccessPointMode(AccessPointModeDto accessPointMode, boolean isValidFirmwareForTimeZoneAMO)
            throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException {
        // noop
    }

    @Override
    public void removeAccessPointMode(String accessPointModeId) throws UnsupportedOperationException, DoorCommunicationException,
            UnrecoverableDoorCommunicationException {
        // noop
    }

    /**
     * This is the only method here that declares no checked exceptions; a null or empty list is
     * accepted just like a full one because it is never read.
     */
    @Override
    public void addUsers(List<UserDto> usersListDto) {
        // noop
    }
}
