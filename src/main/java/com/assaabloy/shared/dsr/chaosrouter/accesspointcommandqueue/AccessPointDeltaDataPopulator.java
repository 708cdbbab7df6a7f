package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;

import java.util.List;

/**
 * Has a single abstract method, so a lambda can serve as a populator.
 */
@FunctionalInterface
public interface AccessPointDeltaDataPopulator {

	/**
	 * Populates the UserDto and ScheduleDto details from the data present in the
	 * calulateDelta.
	 * 
	 * @param calculatedDelta
	 * @param disableAccessPointIds
	 *            List of IDs of access point for which delta will not calculated.
	 *            It may happen in case of authentication key missing or invalid.
	 */
	void populate(CalculatedDelta calculatedDelta, List<String> disableAccessPointIds);
}
