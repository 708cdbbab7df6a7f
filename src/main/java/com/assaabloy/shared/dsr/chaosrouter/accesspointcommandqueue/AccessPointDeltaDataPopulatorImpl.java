/*
 * Fills the user and schedule DTOs of a calculated delta with their stored records. populate first
 * gathers the added and modified DTOs from each access point delta whose access point id is not in
 * the disabled list. It then looks up the distinct ids through the query service, one batch for
 * users and one for schedules, and attaches each record to every DTO with the same id. DTOs are
 * changed in place and nothing is returned; a DTO whose id has no stored record is left as it was.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.DeltaHelper;
import com.assaabloy.shared.dsr.chaosrouter.query.QueryServiceInterface;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccessPointDeltaDataPopulatorImpl implements AccessPointDeltaDataPopulator {

	private QueryServiceInterface queryServiceInterface = null;
	private static final Logger LOGGER = LogManager.getLogger(AccessPointDeltaDataPopulatorImpl.class);

	public AccessPointDeltaDataPopulatorImpl(QueryServiceInterface queryServiceInterface) {
		super();
		this.queryServiceInterface = queryServiceInterface;
	}

	@Override
	public void populate(CalculatedDelta calculatedDelta, List<String> disableAccessPointIds) {
		// Both lists are filled by extractDataDtos and then passed on to loadProvisioningData.
		List<UserDto> userDtos = new ArrayList<>();
		List<ScheduleDto> scheduleDtos = new ArrayList<>();
		extractDataDtos(calculatedDelta, disableAccessPointIds, userDtos, scheduleDtos);
		loadProvisioningData(userDtos, scheduleDtos);
	}

	/**
	 * Collects the added and modified UserDto and ScheduleDto objects of every
	 * access point delta in calculatedDelta, skipping the disabled access points.
	 * 
	 * @param calculatedDelta
	 * @param disableAccessPointIds
	 *            List of IDs of access point for which delta will not calculated.
	 *            It may happen in case of authentication key missing or invalid.
	 * @param userDtos
	 * @param scheduleDtos
	 */
	private void extractDataDtos(CalculatedDelta calculatedDelta, List<String> disableAccessPointIds,
			List<UserDto> userDtos, List<ScheduleDto> scheduleDtos) {

		for (AccessPointDelta d : calculatedDelta.getAccessPointDeltas()) {
			// disableAccessPointIds must not be null; the contains check scans the list once for
			// each access point delta.
			if (!disableAccessPointIds.contains(d.getAccessPoint().getId())) {
				userDtos.addAll(d.getAddedUsers());
				userDtos.addAll(d.getModifiedUsers());
				scheduleDtos.addAll(d.getAddedSchedules());
				scheduleDtos.addAll(d.getModifiedSchedules());
			}
		}
	}

	private void loadProvisioningData(List<UserDto> userDtos, List<ScheduleDto> scheduleDtos) {
		loadUsersToDto(userDtos);
		loadSchdulesToDto(scheduleDtos);
	}

	private void loadUsersToDto(List<UserDto> userDtos) {
		// The helper's result is allowed to be null; a null or empty id list skips the query.
		List<String> userIds = DeltaHelper.transformDtoToUniqueStringIds(userDtos);
		if (userIds != null && !userIds.isEmpty()) {
			List<User> users = queryServiceInterface.listUsers(userIds);
			// A size mismatch means some ids have no stored user. For example, ids [a, b, c] with
			// users a and c returned logs b at debug level, and the DTO for b keeps no user.
			if (userIds.size() != users.size()) {
				List<String> userIdsFoundInDB = users.stream().map(u -> u.getId()).collect(Collectors.toList());
				List<String> userIdsNotFoundInDB = userIds.stream().filter(u -> !userIdsFoundInDB.contains(u))
						.collect(Collectors.toList());
				userIdsNotFoundInDB.forEach(
						x -> LOGGER.debug(" For userId : {} , there is no user present in core table.", x));
			}
			populateDtosWithUSer(users, userDtos);
		}
	}

	/**
	 * Every DTO with a matching id gets the user, so the same user id gathered from two access
	 * point deltas fills both DTOs. The work grows with users times DTOs, and each DTO id must be
	 * non-null.
	 */
	private void populateDtosWithUSer(List<User> users, List<UserDto> userDtos) {
		for (User user : users) {
			for (UserDto userDto : userDtos) {
				if (userDto.getId().equals(user.getId())) {
					userDto.setUser(user);
				}
			}
		}
	}

	private void loadSchdulesToDto(List<ScheduleDto> scheduleDtos) {
		List<String> scheduleIds = DeltaHelper.transformDtoToUniqueStringIds(scheduleDtos);
		if (scheduleIds != null && !scheduleIds.isEmpty()) {
			// Unlike users, ids with no stored schedule are not logged; their DTOs simply get no
			// schedule.
			List<Schedule> schedules = queryServiceInterface.listSchedules(scheduleIds);
			populateDtosWithSchedules(schedules, scheduleDtos);
		}

	}

	private void populateDtosWithSchedules(List<Schedule> schedules, List<ScheduleDto> scheduleDtos) {
		for (Schedule schedule : schedules) {
			for (ScheduleDto scheduleDto : scheduleDtos) {
				// Matching works as for users: every DTO with the same id gets the schedule.
				if (scheduleDto.getId().equals(schedule.getId())) {
					scheduleDto.setSchedule(schedule);
				}
			}
		}
	}
}
