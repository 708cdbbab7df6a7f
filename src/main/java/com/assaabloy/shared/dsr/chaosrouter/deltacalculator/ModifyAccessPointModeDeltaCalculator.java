package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import com.assaabloy.shared.dsr.dao.AccessControllerRepository;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.dto.AccessPointDto;
import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * The ModifyAccessPointModeDeltaCalculator class.
 * If a modify occurs, we need to check which doors that
 * have been added, modified or removed. Doing this we can
 * create a new AccessPointModeDelta and send it to the controller.
 */
public class ModifyAccessPointModeDeltaCalculator implements DeltaCalculator {
    private AccessControllerRepository repository;
    private AccessPointMode accessPointMode;
    /**
     * Filled by getScheduleDto and then reused for every door delta of this instance, so all of
     * them share one ScheduleDto object.
     */
    private ScheduleDto scheduleDto;

    /**
     * Initiate this calculator with the accesscontrollerrepository and the access point mode.
     *
     * @param accessControllerRepository repository to get data from the database.
     * @param accessPointMode The modified access point mode.
     */
    public ModifyAccessPointModeDeltaCalculator(AccessControllerRepository accessControllerRepository,
                                                AccessPointMode accessPointMode) {
        this.repository = accessControllerRepository;
        this.accessPointMode = accessPointMode;
    }

    /**
     * The stored mode must still hold the old state: if the new mode were already saved, the door
     * sets would match and no door would get a delta. Example: stored doors {d1, d2}, new {d2,
     * d3}: d3 is added, d2 is checked for changes, d1 is removed.
     */
    @Override
    public CalculatedDelta calculateDelta() {
        AccessPointModeDto accessPointModeDto = new AccessPointModeDto(accessPointMode);
        AccessPointModeDelta accessPointModeDelta = new AccessPointModeDelta(accessPointModeDto);

        AccessPointMode storedAccessPointMode = repository.getAccessPointModeById(accessPointMode.getId());
        scheduleDto = getScheduleDto();

        // Handle added doors
        handleAddedDoors(accessPointModeDelta, storedAccessPointMode);

        // Handle modified doors
        handleModifiedDoors(accessPointModeDelta, storedAccessPointMode);

        // Handle removed doors
        handleRemovedDoors(accessPointModeDelta, storedAccessPointMode);

        return accessPointModeDelta;
    }

    void handleRemovedDoors(AccessPointModeDelta accessPointModeDelta, AccessPointMode storedAccessPointMode) {
        // Removed doors are the stored set minus the new set.
        Set<String> removedDoors = new HashSet<>(storedAccessPointMode.getDoors());
        removedDoors.removeAll(accessPointMode.getDoors());

        for (String removedDoorId : removedDoors) {

            // If we remove the door then we need to add the schedule to deltas removedSchedules
            Door door = repository.getAccessPointById(removedDoorId);

            // Create new deltas for doors
            AccessPointDelta accessPointDelta = new AccessPointDelta(
                    new AccessPointDto(door.getId(), door.getSerialNumber()));

            // Here we check if the old schedule is shared with any other access point mode
            if (repository.countScheduleUsagesInDoor(door.getId(), storedAccessPointMode.getSchedule()) == 1) {
                accessPointDelta.addRemovedSchedule(new ScheduleDto(storedAccessPointMode.getSchedule().getId()));
            }

            // Add the removed access point mode to the delta
            accessPointDelta.addRemovedAccessPointModes(new AccessPointModeDto(accessPointMode));
            accessPointModeDelta.addAccessPointDelta(accessPointDelta);
        }
    }

    /**
     * This method checks which doors that have been modified.
     * Modified can be that the type has been changed, or the schedule.
     * @param accessPointModeDelta The delta we will send to the controller.
     * @param storedAccessPointMode The access point mode we have in the database.
     */
    void handleModifiedDoors(AccessPointModeDelta accessPointModeDelta, AccessPointMode storedAccessPointMode) {
        Set<String> modifiedDoors = new HashSet<>(accessPointMode.getDoors());
        Set<String> oldDoors = storedAccessPointMode.getDoors();
        // Doors present in both the stored and the new mode.
        modifiedDoors.retainAll(oldDoors);

        for (String modifiedDoorId : modifiedDoors) {
            Door door = repository.getAccessPointById(modifiedDoorId);

            // Create new deltas for doors
            AccessPointDelta accessPointDelta = new AccessPointDelta(
                    new AccessPointDto(door.getId(), door.getSerialNumber()));

            // If the old and the new schedule doesn't match we need to remove and add schedule.
            if (!storedAccessPointMode.getSchedule().getId().equals(accessPointMode.getSchedule().getId())) {
                // This method remove the old schedule if no other access point mode has the same schedule.
                if (repository.countScheduleUsagesInDoor(door.getId(), storedAccessPointMode.getSchedule()) == 1) {
                    accessPointDelta.addRemovedSchedule(new ScheduleDto(storedAccessPointMode.getSchedule().getId()));
                }

                // This method add the new schedule if no other access point mode has the same schedule.
                if (repository.countScheduleUsagesInDoor(door.getId(),
                        new Schedule(accessPointMode.getSchedule().getId())) == 0) {
                    accessPointDelta.addAddedSchedule(getScheduleDto());
                }

                accessPointDelta.addModifiedAccessPointModes(new AccessPointModeDto(accessPointMode));
                accessPointModeDelta.addAccessPointDelta(accessPointDelta);
            } else {
                // If the schedule is the same what changed. It should be the type, so we add the new access point mode.
                if (!storedAccessPointMode.getAccessPointModeType().equals(accessPointMode.getAccessPointModeType())) {
                    accessPointDelta.addModifiedAccessPointModes(new AccessPointModeDto(accessPointMode));
                    accessPointModeDelta.addAccessPointDelta(accessPointDelta);
                }
            }
        }
    }

    /**
     * This method checks which doors that have been added in the access point mode.
     * For each added door it will create a new delta for the door and access point mode.
     * If the schedule isn't used in the door yet we need to add the schedule.
     * In the end we to add the delta.
     *
     * @param accessPointModeDelta The delta we will send to the controller.
     * @param storedAccessPointMode The access point mode we have in the database.
     */
    void handleAddedDoors(AccessPointModeDelta accessPointModeDelta, AccessPointMode storedAccessPointMode) {
        Set<String> oldDoors = storedAccessPointMode.getDoors();
        Set<String> addedDoors = new HashSet<>(accessPointMode.getDoors());
        addedDoors.removeAll(oldDoors);

        for (String addedDoorId : addedDoors) {
            Door door = repository.getAccessPointById(addedDoorId);

            // Unlike the removed and modified branches, this DTO carries only the door id.
            AccessPointDelta accessPointDelta = new AccessPointDelta(new AccessPointDto(door.getId()));
            // Zero usages means the schedule is not on this door yet and must be sent with the
            // mode.
            if (repository.countScheduleUsagesInDoor(door.getId(), accessPointMode.getSchedule()) == 0) {
                getScheduleDto();
                accessPointDelta.addAddedSchedule(scheduleDto);
            }
            accessPointDelta.addAddedAccessPointModes(new AccessPointModeDto(accessPointMode));

            accessPointModeDelta.addAccessPointDelta(accessPointDelta);
        }
    }

    /**
     * Lazily creates the schedule dto of the modified access point mode.
     */
    private ScheduleDto getScheduleDto() {
        // Built at most once per instance.
        if (scheduleDto == null) {
            scheduleDto = new ScheduleDto(accessPointMode.getSchedule().getId());
        }
        return scheduleDto;
    }
}
