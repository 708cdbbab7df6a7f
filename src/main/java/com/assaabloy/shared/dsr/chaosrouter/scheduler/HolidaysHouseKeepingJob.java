/*
 * Daily pass over all schedules that resubmits, through the provisioning service, each
 * non-always-on schedule holding a holiday dated either yesterday or one day before this date next
 * year. Selection runs first over the full list, then each chosen schedule is modified on its own.
 * A checked failure on one schedule is logged, and the remaining schedules are still processed.
 */
package com.assaabloy.shared.dsr.chaosrouter.scheduler;

import com.assaabloy.shared.dsr.chaosrouter.provisioning.ProvisioningServiceInterface;
import com.assaabloy.shared.dsr.chaosrouter.query.QueryServiceRepository;
import com.assaabloy.shared.dsr.exception.EntityException;
import com.assaabloy.shared.dsr.exception.MissingEntitiesException;
import com.assaabloy.shared.dsr.exception.UnknownIdentityException;
import com.assaabloy.shared.dsr.exception.UntranslatableException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.model.internal.schedule.ScheduleType;
import com.assaabloy.shared.dsr.model.util.DsrUidGenerator;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HolidaysHouseKeepingJob {

	private static final Logger LOGGER = LogManager.getLogger (HolidaysHouseKeepingJob.class);

	private ProvisioningServiceInterface provisioningService;
	private QueryServiceRepository queryServiceRepository;

	public HolidaysHouseKeepingJob(
			ProvisioningServiceInterface provisioningService,
			QueryServiceRepository queryServiceRepository) {

		this.provisioningService = provisioningService;
		this.queryServiceRepository = queryServiceRepository;
	}

	public final void execute() {
		LOGGER.warn ("Daily holiday hosue keeping job started : " + LocalDate.now ().toString ());
		List<Schedule> scheduleList = queryServiceRepository.findAllSchedules ();
		List<Schedule> eligibleScheduleListForModify = getEligibleScheduleListForModify (scheduleList);
		for (Schedule schedule : eligibleScheduleListForModify) {
			try {
				if (schedule.getScheduleType () != ScheduleType.ALWAYS_ON)
					provisioningService.modifySchedule (schedule, DsrUidGenerator.NO_UUID);
			} catch (UnknownIdentityException e) {
				LOGGER.error(e.getMessage(), e);
			} catch (EntityException entityEx) {
				LOGGER.error(entityEx.getMessage(), entityEx);
			} catch (MissingEntitiesException mie) {
				LOGGER.error(mie.getMessage(), mie);
			} catch (UntranslatableException ue) {
				LOGGER.error(ue.getMessage(), ue);
			}
		}
		LOGGER.warn ("Daily holiday hosue keeping job finished : " + LocalDate.now ().toString ());
	}

	private List<Schedule> getEligibleScheduleListForModify(List<Schedule> scheduleList) {
		List<Schedule> eligibleScheduleListForModify = new ArrayList<Schedule> ();
		LocalDate currentDate = LocalDate.now ();
		// Only two exact dates match, yesterday and the day before this date next year; holidays
		// between them do not cause a modify.
		LocalDate yesterdayDate = currentDate.minusDays (1);
		// Leap-day example: from 29 February, plusYears(1) clamps to 28 February and minusDays(1)
		// then gives 27 February.
		LocalDate dateAfterOneYear = currentDate.plusYears (1).minusDays (1);

		for (Schedule schedule : scheduleList) {
			// The empty-group check only saves work, because checkForElegibleHoliday returns false
			// for an empty set anyway.
			if (schedule.getScheduleType () != ScheduleType.ALWAYS_ON && !schedule.getDayExceptionGroups ().isEmpty ())
				if (checkForElegibleHoliday (schedule.getDayExceptionGroups (), yesterdayDate, dateAfterOneYear))
					eligibleScheduleListForModify.add (schedule);
		}

		return eligibleScheduleListForModify;
	}

	/**
	 * Returns true at the first day exception whose date matches either of the two dates; groups
	 * and exceptions are walked in the sets' iteration order.
	 */
	private boolean checkForElegibleHoliday(Set<DayExceptionGroup> dayExceptionGroups, LocalDate yesterdayDate, LocalDate dateAfterOneYear) {
		for (DayExceptionGroup exceptionGroup : dayExceptionGroups) {
			if (!exceptionGroup.getDayExceptions ().isEmpty ()) {
				for (DayException ex : exceptionGroup.getDayExceptions ()) {
					com.assaabloy.shared.dsr.model.internal.schedule.LocalDate localDate = ex.getLocalDate ();
					// Converts the model's own date type to java.time so that equals compares
					// year, month and day.
					LocalDate holidayDate = LocalDate.of (localDate.getYear (), localDate.getMonth (), localDate.getDayOfMonth ());
					if (yesterdayDate.equals (holidayDate) || dateAfterOneYear.equals (holidayDate))
						return true;
				}
			}
		}
		return false;
	}
}
