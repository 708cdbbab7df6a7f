/*
 * Applies provisioning changes and returns the delta each change causes: every change method first
 * gets a calculator from DeltaCalculatorFactory and runs calculateDelta, then writes through
 * AccessControlProvisionable. Authorization, schedule and user changes also go to an MsfHelper
 * bean, which, like MsfFetchTrailExecutor and AccessControllerRepository, is looked up by name
 * from the ApplicationContext on each call. That context arrives only through
 * setApplicationContext, so it must be set before any method calls getBean. The other
 * collaborators come from the three-argument constructor or the setters, and Spring @Transactional
 * wraps most change methods.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.DeltaCalculatorFactory;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.DeltaCalculatorFactoryImpl;
import com.assaabloy.shared.dsr.dao.AccessControllerRepository;
import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.model.internal.AuthorizationUser;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.model.internal.schedule.ScheduleType;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.provisioning.AccessControlProvisionable;
import com.assaabloy.shared.dsr.provisioning.AccessControlProvisionableImpl;
import com.garleno.shared.msf.helper.MsfFetchTrailExecutor;
import com.garleno.shared.msf.helper.MsfHelper;
import com.garleno.shared.msf.utils.MsfUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpMethod;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ProvisioningRepositoryImpl implements ProvisioningRepository, ApplicationContextAware {

	/**
	 * Writes the stored changes; methods that return a delta call it only after calculating that
	 * delta.
	 */
	private AccessControlProvisionable provisionable;
	/**
	 * Supplies a new calculator per operation; each calculator here is used for a single
	 * calculateDelta call.
	 */
	private DeltaCalculatorFactory deltaCalculatorFactory;
	/**
	 * Used only by removeAllProvisioningAndLookupAllDoors, to list confirmed access point ids.
	 */
	private DoorEventInterface doorEventInterface;
	/**
	 * Set by Spring through setApplicationContext and null until then, so any getBean call made
	 * earlier throws NullPointerException.
	 */
	private ApplicationContext context;

	/**
	 * Package-visible and reassigned from the context in modifyUserAndCalcDelta and
	 * removeAuthorizationAndCalcDelta right before each use, so it holds whichever bean the most
	 * recent of those calls fetched.
	 */
	AccessControllerRepository repository;

	/**
	 * Leaves every field null; the setters and setApplicationContext must fill the collaborators
	 * before any method runs.
	 */
	public ProvisioningRepositoryImpl() {
		// Constructor intentionally empty
	}

	/**
	 * Sets the three collaborators but not the context, which still has to come through
	 * setApplicationContext.
	 */
	public ProvisioningRepositoryImpl(AccessControlProvisionable provisionable,
			DeltaCalculatorFactory deltaCalculatorFactory, DoorEventInterface doorEventInterface) {
		super();
		this.provisionable = provisionable;
		this.deltaCalculatorFactory = deltaCalculatorFactory;
		this.doorEventInterface = doorEventInterface;
	}

	@Override
	public Map<String, Object> processOTPConfiguration(Map<String, Object> dsrOTPRequest, HttpMethod httpmethod) {

		MsfHelper helper = context.getBean("msfHelper", MsfHelper.class);
		return helper.processOTPConfiguration(dsrOTPRequest, httpmethod);
	}

	@Override
	public void regulateMSFAuditTrails(boolean flag) {

		// The executor bean is fetched by name in both branches; true starts trail fetching and
		// false stops it.
		if (flag)
			context.getBean("msfFetchTrailExecutor", MsfFetchTrailExecutor.class).startFetchingTrails();
		else
			context.getBean("msfFetchTrailExecutor", MsfFetchTrailExecutor.class).stopFetchingTrails();
	}

	@Override
	public Map<String, String> getAccentraCredentials() {

		MsfHelper helper = context.getBean("msfHelper", MsfHelper.class);
		return helper.getAccentraCredentials();
	}

	@Override
	public Map<String, String> checkDsrMsfBridgeStatus() {

		MsfHelper helper = context.getBean("msfHelper", MsfHelper.class);
		return helper.checkDsrMsfBridgeStatus();
	}

	@Override
	public void saveAccentraCredentials(Map<String, String> accentraCredentials) {

		MsfHelper helper = context.getBean("msfHelper", MsfHelper.class);
		helper.saveAccentraCredentials(accentraCredentials);
	}

	@Override
	@Transactional
	public CalculatedDelta modifyUserAndCalcDelta(User internalUser) {
		// The delta is calculated before modifyUser writes the change, so the calculator runs
		// while the stored data is still unchanged.
		CalculatedDelta delta = deltaCalculatorFactory.createModifyUserDeltaCalculator(internalUser).calculateDelta();
		provisionable.modifyUser(internalUser);

		// Each authorization of the user goes to the MSF visitor step with a one-element id list
		// and MODIFY; a user with no authorizations causes no MSF call.
		repository = context.getBean("accessControllerRepository", AccessControllerRepository.class);
 		repository.getAuthorizationsForUser(internalUser).forEach(auth -> context.getBean("msfHelper", MsfHelper.class)
				.checkAndAddMSFVisitor(auth, Arrays.asList(internalUser.getId()), MsfUtils.OPERATIONS.MODIFY,false));

		return delta;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public CalculatedDelta modifyScheduleAndCalcDelta(Schedule internalSchedule) {
		// Because of REQUIRES_NEW, Spring suspends any caller transaction, so this schedule write
		// commits or rolls back on its own.
		CalculatedDelta delta = deltaCalculatorFactory.createModifyScheduleDeltaCalculator(internalSchedule)
				.calculateDelta();
		provisionable.modifySchedule(internalSchedule);
		// The schedule reaches MSF with MODIFY only after it has been written locally.
		context.getBean("msfHelper", MsfHelper.class).checkAndProcessMSFSchedule(internalSchedule, MsfUtils.OPERATIONS.MODIFY);
		return delta;
	}

	@Override
	@Transactional
	public CalculatedDelta addAuthorizationAndCalcDelta(Authorization authorization) {
		CalculatedDelta delta = deltaCalculatorFactory.createAddAuthorizationDeltaCalculator(authorization)
				.calculateDelta();
		// The MSF schedule and access profile steps run with CREATE before the group check, so
		// they also run for authorizations that return early below.
		context.getBean("msfHelper", MsfHelper.class).checkAndProcessMSFSchedule(authorization, MsfUtils.OPERATIONS.CREATE);
		context.getBean("msfHelper", MsfHelper.class).checkAndProcessMSFAccessProfile(authorization,
				MsfUtils.OPERATIONS.CREATE);

		// If the door set holds exactly one id and that id ends in -DSRGroup, the method returns
		// here, skipping the visitor step and the local write. For example, doors
		// {"lobby-DSRGroup"} return, while {"a-DSRGroup", "b"} continue; an empty set fails the
		// size check and never reaches the iterator.
		if (authorization.getDoors().size() == 1 && authorization.getDoors().iterator().next().endsWith("-DSRGroup"))
			return delta;

        // Visitors are created for all users of the authorization unless its types include
        // BLOCKLIST_USER or LIMITED_USE; the users are passed as a new ArrayList copy.
        if(! authorization.getAuthorizationTypes().contains(AuthorizationType.BLOCKLIST_USER) &&
                ! authorization.getAuthorizationTypes().contains(AuthorizationType.LIMITED_USE))
            context.getBean("msfHelper", MsfHelper.class)
                    .checkAndAddMSFVisitor(authorization, new ArrayList<>(authorization.getUsers()), MsfUtils.OPERATIONS.CREATE, false);

		// The authorization is stored only after the MSF steps, so an exception thrown by any of
		// them prevents this write.
		provisionable.addAuthorization(authorization);
		return delta;
	}

	@Override
	@Transactional
	public CalculatedDelta modifyAuthorizationAndCalcDelta(Authorization internalAutorization) {
		CalculatedDelta delta = deltaCalculatorFactory.createModifyAuthorizationDeltaCalculator(internalAutorization)
				.calculateDelta();
		// Unlike the add path, the local write comes before the MSF steps: the schedule step gets
		// CREATE, the access profile MODIFY, and the visitor step CREATE with a copy of all users.
		provisionable.modifyAuthorization(internalAutorization);

		context.getBean("msfHelper", MsfHelper.class).checkAndProcessMSFSchedule(internalAutorization, MsfUtils.OPERATIONS.CREATE);

		context.getBean("msfHelper", MsfHelper.class).checkAndProcessMSFAccessProfile(internalAutorization,
				MsfUtils.OPERATIONS.MODIFY);

		context.getBean("msfHelper", MsfHelper.class).checkAndAddMSFVisitor(internalAutorization,
				new ArrayList<>(internalAutorization.getUsers()), MsfUtils.OPERATIONS.CREATE,false);

		return delta;
	}

	/**
	 * Replaces the collaborator used by removeAllProvisioningAndLookupAllDoors.
	 */
	public void setDoorEventInterface(DoorEventInterface doorEventInterface) {
		this.doorEventInterface = doorEventInterface;
	}

	@Override
	@Transactional
	public CalculatedDelta removeAuthorizationAndCalcDelta(String authorizationId) {
		CalculatedDelta delta = deltaCalculatorFactory.createRemoveAuthorizationDeltaCalculator(authorizationId)
				.calculateDelta();
		
		// The authorization is read by id before removeAuthorizationById below, so the MSF access
		// profile DELETE step gets it while it is still stored; this lookup must stay ahead of the
		// removal.
		repository = context.getBean("accessControllerRepository", AccessControllerRepository.class);

		context.getBean("msfHelper", MsfHelper.class).checkAndProcessMSFAccessProfile(repository.getAuthorizationById(authorizationId),
				MsfUtils.OPERATIONS.DELETE);
			
		provisionable.removeAuthorizationById(authorizationId);
		return delta;
	}

	@Override
	public CalculatedDelta addUsersToAuthorizationAndCalcDelta(List<String> userIds, Authorization authorization) {
		CalculatedDelta delta = deltaCalculatorFactory
				.createAddUsersToAuthorizationDeltaCalculator(userIds, authorization).calculateDelta();
		List<AuthorizationUser> users = new ArrayList<>();

		// Each id becomes an AuthorizationUser carrying the authorization's current use count: ids
		// ["u1", "u2"] with a use count of 3 give two entries, both with 3. A duplicate id gives a
		// duplicate entry.
		for (String id : userIds) {
			users.add(new AuthorizationUser(id, authorization.getUseCount()));
		}
		// The MSF visitor step receives the raw ids before addUsers changes the authorization;
		// modifyAuthorization then writes the updated authorization as a whole.
		context.getBean("msfHelper", MsfHelper.class).checkAndAddMSFVisitor(authorization, userIds, MsfUtils.OPERATIONS.CREATE,false);
		authorization.addUsers(users);
		provisionable.modifyAuthorization(authorization);
		return delta;
	}

	@Override
	@Transactional
	public CalculatedDelta removeUsersFromAuthorization(Authorization authorization, List<String> usersToBeRemoved) {
		CalculatedDelta delta = deltaCalculatorFactory
				.createRemoveUsersFromAuthorizationDeltaCalculator(authorization, usersToBeRemoved).calculateDelta();
		
		// The MSF step runs with MODIFY and a true flag before removeUsers, so the authorization
		// it receives still lists the users being removed.
		context.getBean("msfHelper", MsfHelper.class).checkAndAddMSFVisitor(authorization, usersToBeRemoved, MsfUtils.OPERATIONS.MODIFY,true);
		authorization.removeUsers(usersToBeRemoved);
		provisionable.modifyAuthorization(authorization);
		return delta;
	}

	@Override
	@Transactional
	public CalculatedDelta addAccessPointsToAuthorization(Set<String> newAccessPointIds, Authorization authorization) {
		CalculatedDelta delta = deltaCalculatorFactory
				.createAddAccessPointsToAuthorizationDeltaCalculator(authorization, newAccessPointIds)
				.calculateDelta();
		// Doors are changed on the object and written before the MSF access profile step, so MSF
		// sees the updated door set; the removal variant below keeps the same order.
		authorization.addDoors(newAccessPointIds);
		provisionable.modifyAuthorization(authorization);
		context.getBean("msfHelper", MsfHelper.class).checkAndProcessMSFAccessProfile(authorization, MsfUtils.OPERATIONS.MODIFY);
		return delta;
	}

	@Override
	@Transactional
	public CalculatedDelta removeAccessPointsFromAuthorization(Authorization authorization,
			Set<String> authessPointIds) {
		CalculatedDelta delta = deltaCalculatorFactory
				.createRemoveAccessPointsFromAuthorizationDeltaCalculator(authorization, authessPointIds)
				.calculateDelta();
		authorization.removeDoors(authessPointIds);
		provisionable.modifyAuthorization(authorization);
		context.getBean("msfHelper", MsfHelper.class).checkAndProcessMSFAccessProfile(authorization, MsfUtils.OPERATIONS.MODIFY);
		return delta;
	}

	@Transactional(readOnly = false)
	@Override
	public List<String> removeAllProvisioningAndLookupAllDoors() {

		// Clears authorizations, access point modes, schedules and users in that order; this reset
		// calculates no delta and runs no MSF step.
		provisionable.removeAllAuthorizations();
		provisionable.removeAllAccessPointModes();
		provisionable.removeAllSchedules();
		provisionable.removeAllUsers();
		provisionable.getPredefinedSchedule(ScheduleType.ALWAYS_ON);
		return doorEventInterface.listAllConfirmAccessPointIds();
	}

	@Override
	@Transactional
	public CalculatedDelta addAccessPointModeAndCalcDelta(AccessPointMode accessPointMode) {
		// Access point mode changes calculate the delta and write locally with no MSF step; the
		// day exception, group and period methods below follow the same two steps.
		CalculatedDelta delta = deltaCalculatorFactory.createAddAccessPointModeDeltaCalculator(accessPointMode)
				.calculateDelta();
		provisionable.addAccessPointMode(accessPointMode);
		return delta;
	}

	@Override
	@Transactional
	public CalculatedDelta modifyAccessPointModeAndCalcDelta(AccessPointMode accessPointMode) {
		CalculatedDelta delta = deltaCalculatorFactory.createModifyAccessPointModeDeltaCalculator(accessPointMode)
				.calculateDelta();
		provisionable.modifyAccessPointMode(accessPointMode);
		return delta;
	}

	@Override
	@Transactional
	public CalculatedDelta removeAccessPointModeAndCalcDelta(String accessPointModeId) {
		CalculatedDelta delta = deltaCalculatorFactory.createRemoveAccessPointModeDeltaCalculator(accessPointModeId)
				.calculateDelta();
		provisionable.removeAccessPointMode(accessPointModeId);
		return delta;
	}

	@Override
	@Transactional
	public CalculatedDelta modifyDayExceptionAndCalcDelta(DayException dayException) {
		CalculatedDelta delta = deltaCalculatorFactory.createModifyDayExceptionDeltaCalculator(dayException)
				.calculateDelta();
		provisionable.modifyDayException(dayException);
		return delta;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public CalculatedDelta modifyDayExceptionGroupAndCalcDelta(DayExceptionGroup dayExceptionGroup) {
		// REQUIRES_NEW again, so the group update commits in a transaction separate from any
		// caller's.
		CalculatedDelta delta = deltaCalculatorFactory.createModifyDayExceptionGroupDeltaCalculator(dayExceptionGroup)
				.calculateDelta();
		provisionable.modifyDayExceptionGroup(dayExceptionGroup);
		return delta;
	}

	@Override
	@Transactional
	public CalculatedDelta modifyDayPeriodAndCalcDelta(DayPeriod dayPeriod) {
		CalculatedDelta delta = deltaCalculatorFactory.createModifyDayPeriodDeltaCalculator(dayPeriod).calculateDelta();
		provisionable.modifyDayPeriod(dayPeriod);
		return delta;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public CalculatedDelta removeUserCascading(String userId) {
		// The delta for the cascading removal is calculated before removeUserCascading deletes
		// anything, inside its own REQUIRES_NEW transaction.
		CalculatedDelta delta = deltaCalculatorFactory.createRemoveUserCascadingDeltaCalculator(userId)
				.calculateDelta();
		provisionable.removeUserCascading(userId);
		return delta;
	}

	/**
	 * Both setProvisionable overloads assign the same field; Java picks this more specific one for
	 * an AccessControlProvisionableImpl argument, and other implementations go through the
	 * interface overload below.
	 */
	public void setProvisionable(AccessControlProvisionableImpl provisionableBean) {
		this.provisionable = provisionableBean;
	}

	/**
	 * Accepts only the factory implementation type, while the constructor accepts the
	 * DeltaCalculatorFactory interface.
	 */
	public void setDeltaCalculatorFactory(DeltaCalculatorFactoryImpl deltaCalculatorFactoryBean) {
		this.deltaCalculatorFactory = deltaCalculatorFactoryBean;
	}

	public void setProvisionable(AccessControlProvisionable provisionableBean) {
		this.provisionable = provisionableBean;
	}

	@Override
	@Transactional
	public Schedule getPredefinedSchedule(ScheduleType scheduleType) {
		// Delegates directly inside a transaction and calculates no delta.
		return provisionable.getPredefinedSchedule(scheduleType);
	}

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		// Stores the Spring context used for every by-name bean lookup in this class.
		this.context = context;

	}

}
