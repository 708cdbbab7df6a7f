/*
 * Declares the write operations on provisioning data (users, schedules, authorizations, access
 * point modes, day exceptions, day exception groups and day periods), plus pass-through calls for
 * OTP configuration, MSF audit trails, stored credentials and bridge status. Each change method
 * returns a CalculatedDelta. ProvisioningRepositoryImpl builds that delta with a factory
 * calculator before it writes the change. It then forwards some authorization, schedule and user
 * changes to an MsfHelper bean.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning;

import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.model.internal.schedule.ScheduleType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpMethod;

public interface ProvisioningRepository {
	public Map<String, Object> processOTPConfiguration(Map<String, Object> dsrOTPRequest, HttpMethod httpmethod);

	public CalculatedDelta modifyUserAndCalcDelta(User internalUser);

	public CalculatedDelta modifyScheduleAndCalcDelta(Schedule internalSchedule);

	public CalculatedDelta addAuthorizationAndCalcDelta(Authorization authorization);

	public CalculatedDelta modifyAuthorizationAndCalcDelta(Authorization internalAutorization);

	public CalculatedDelta removeAuthorizationAndCalcDelta(String authorizationId);

	/**
	 * Returns door identifiers rather than a delta; in the implementation they are the confirmed
	 * access point ids, read after authorizations, access point modes, schedules and users have
	 * been removed.
	 */
	public List<String> removeAllProvisioningAndLookupAllDoors();

	public CalculatedDelta addAccessPointModeAndCalcDelta(AccessPointMode internalAccesPointMode);

	public CalculatedDelta modifyAccessPointModeAndCalcDelta(AccessPointMode internalAccesPointMode);

	public CalculatedDelta removeAccessPointModeAndCalcDelta(String accessPointModeId);

	public CalculatedDelta addUsersToAuthorizationAndCalcDelta(List<String> userIds, Authorization authorization);

	/**
	 * Unlike addUsersToAuthorizationAndCalcDelta, the authorization comes before the id list here;
	 * the access point pair below follows the same pattern, with ids first for add and the
	 * authorization first for remove, and it takes a Set instead of a List.
	 */
	public CalculatedDelta removeUsersFromAuthorization(Authorization authorization, List<String> usersToBeRemoved);

	public CalculatedDelta addAccessPointsToAuthorization(Set<String> newAccessPointIds, Authorization authorization);

	public CalculatedDelta removeAccessPointsFromAuthorization(Authorization authorization,
			Set<String> authessPointIds);

	public CalculatedDelta modifyDayExceptionAndCalcDelta(DayException dayException);

	public CalculatedDelta modifyDayExceptionGroupAndCalcDelta(DayExceptionGroup dayExceptionGroup);

	public CalculatedDelta modifyDayPeriodAndCalcDelta(DayPeriod dayPeriod);

	public CalculatedDelta removeUserCascading(String userId);

	public Schedule getPredefinedSchedule(ScheduleType scheduleType);

	/**
	 * In the implementation, true starts the MSF trail fetching and false stops it.
	 */
	public void regulateMSFAuditTrails(boolean flag);
	
	public Map<String,String> getAccentraCredentials();
	
	public void saveAccentraCredentials(Map<String, String> accentraCredentials);

	public Map<String, String> checkDsrMsfBridgeStatus();
	}
