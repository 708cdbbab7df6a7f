// Stand-in for the controller agent of a real lock module: it writes provisioning data (users,
// schedules, authorizations, access point modes) into a simulated lock (SimulatedLock) instead of
// sending it to a lock over the network.
package com.assaabloy.shared.dsr.stubs.simulated;

import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.modules.ControllerAgent;
import com.assaabloy.shared.dsr.sargent.UserService;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each provisioning call first resolves its lock through SimulatedDoorModule.reachable, then puts
 * or removes the user, schedule, authorization or access point mode in that SimulatedLock. Add and
 * modify do the same put, and the time zone firmware flag of the mode calls is not used.
 */
public class SimulatedControllerAgent implements ControllerAgent {

    private static final Logger LOGGER = LogManager.getLogger(SimulatedControllerAgent.class);

    private final SimulatedLock lock;
    private final String accessPointId;
    private final UserService userService;

    SimulatedControllerAgent(SimulatedLock lock, String accessPointId, UserService userService) {
        this.lock = lock;
        this.accessPointId = accessPointId;
        this.userService = userService;
    }

    private SimulatedLock reachable() {
        return SimulatedDoorModule.reachable(lock, accessPointId);
    }

    @Override
    public void addUser(User user) {
        reachable().putUser(user.getId(), user);
    }

    @Override
    public void removeUser(String userId) {
        reachable().removeUser(userId);
    }

    @Override
    public void modifyUser(User user) {
        reachable().putUser(user.getId(), user);
    }

    @Override
    public void addUsers(List<UserDto> usersListDto) {
        SimulatedLock target = reachable();
        for (UserDto user : usersListDto) {
            target.putUser(user.getId(), user.getUser());
        }
    }

    @Override
    public void addSchedule(Schedule schedule) {
        reachable().putSchedule(schedule);
    }

    @Override
    public void modifySchedule(Schedule schedule) {
        reachable().putSchedule(schedule);
    }

    @Override
    public void removeSchedule(String scheduleId) {
        reachable().removeSchedule(scheduleId);
    }

    @Override
    public void addAuthorization(AuthorizationDto authorization) {
        reachable().putAuthorization(authorization);
    }

    @Override
    public void modifyAuthorization(AuthorizationDto authorization) {
        reachable().putAuthorization(authorization);
    }

    @Override
    public void removeAuthorization(String authorizationId) {
        reachable().removeAuthorization(authorizationId);
    }

    /**
     * Empties the lock, which then loads the users placed for it through the UserService since the
     * clear was queued (the bulk path that bypasses the command queue).
     */
    @Override
    public void clearDoorProvisioningData(boolean needFullNVRAMReset) {
        SimulatedLock target = reachable();
        target.clearProvisioningData(needFullNVRAMReset);
        if (userService != null) {
            for (UserDto user : userService.takeUsers(accessPointId, false)) {
                target.putUser(user.getId(), user.getUser());
            }
        }
        LOGGER.info("Simulated lock {} cleared (full NVRAM reset: {})", target.getSerialNumber(), needFullNVRAMReset);
    }

    @Override
    public void addAccessPointMode(AccessPointModeDto accessPointMode, boolean isValidFirmwareForTimeZoneAMO) {
        reachable().putAccessPointMode(accessPointMode);
    }

    @Override
    public void modifyAccessPointMode(AccessPointModeDto accessPointMode, boolean isValidFirmwareForTimeZoneAMO) {
        reachable().putAccessPointMode(accessPointMode);
    }

    @Override
    public void removeAccessPointMode(String accessPointModeId) {
        reachable().removeAccessPointMode(accessPointModeId);
    }
}
