/*
 * Checks provisioning input for doors, users, schedules, authorizations and related entities
 * before it is stored: id format, whether referenced ids exist, per-type field rules and
 * configured count limits. validateAddEntity and validateModifyEntity first ask the query service
 * whether the entity's id is already known, then dispatch on EntityType to a per-type check. Those
 * checks call validateThatEntitiesExist for referenced ids and the door-event interface for
 * confirmation state. Limits and switches are read from DsrProperties on each call, not cached.
 * Failures are thrown as typed exceptions, and the user check may also rewrite the user's validity
 * start date.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning;

import com.assaabloy.shared.dsr.chaosrouter.query.QueryServiceInterface;
import com.assaabloy.shared.dsr.exception.AccessPointsNotConfirmedException;
import com.assaabloy.shared.dsr.exception.BadParameterException;
import com.assaabloy.shared.dsr.exception.DuplicateIdentityException;
import com.assaabloy.shared.dsr.exception.EntityDataValidationException;
import com.assaabloy.shared.dsr.exception.EntityException;
import com.assaabloy.shared.dsr.exception.InvalidIdentityException;
import com.assaabloy.shared.dsr.exception.MissingEntitiesException;
import com.assaabloy.shared.dsr.exception.UnknownIdentitiesException;
import com.assaabloy.shared.dsr.exception.UnknownIdentityException;
import com.assaabloy.shared.dsr.model.external.EntityType;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumberBitStatus;
import com.assaabloy.shared.dsr.model.internal.Cardholder;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.model.internal.CredentialValue;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.PersistenceBase;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.schedule.DateTimePeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.LocalDate;
import com.assaabloy.shared.dsr.model.internal.schedule.LocalDateTime;
import com.assaabloy.shared.dsr.model.internal.schedule.LocalTime;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.model.internal.schedule.TimePeriod;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.sargent.r3.FIRMWARE;
import com.assaabloy.shared.dsr.util.DsrProperties;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataModelValidator {

    private static final Logger LOGGER = LogManager.getLogger(DataModelValidator.class);

    /**
     * Answers every existence, listing and duplicate-user query made here; the validator keeps no
     * entity state of its own.
     */
    private QueryServiceInterface queryService;

    /**
     * Source of door confirmation state, both per access point and as a list or count of all
     * confirmed ones.
     */
    private DoorEventInterface doorEventInterface;

    /**
     * Supplies every limit and feature switch; most reads pass a default that applies when the
     * property is absent.
     */
    private DsrProperties dsrProperties;

    /**
     * All three collaborators are stored as given; no check runs here, so each must be usable
     * before any validate method is called.
     */
    public DataModelValidator(QueryServiceInterface queryService, DoorEventInterface doorEventInterface,
                              DsrProperties dsrProperties) {
        this.queryService = queryService;
        this.doorEventInterface = doorEventInterface;
        this.dsrProperties = dsrProperties;
    }

    /**
     * Two gates: the pattern insists on exactly 8-4-4-4-12 hex digits across the whole string, and
     * UUID.fromString then parses it. Returning UUID.toString gives the canonical lower-case form,
     * so "ABCDEF01-0000-0000-0000-000000000000" comes back as
     * "abcdef01-0000-0000-0000-000000000000"; callers compare ids in that form.
     */
    public String sanitizeUUID(final String uuid) {
        final String regEx = "^([0-9a-fA-F]){8}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){12}";
        final Pattern p = Pattern.compile(regEx);
        final Matcher m = p.matcher(uuid);
        if (!m.matches()) {
            throw new InvalidIdentityException(uuid);
        }
        try {
            final UUID realUuid = UUID.fromString(uuid);
            return realUuid.toString();
        } catch (IllegalArgumentException e) {
            throw new InvalidIdentityException(uuid, e);
        }
    }

    /**
     * Duplicates are found after canonicalisation, so an upper-case and a lower-case spelling of
     * the same id count as a duplicate. The first bad or repeated element stops the scan; an empty
     * collection passes.
     */
    public void verifyUUIDCollection(final Collection<String> uuids, final EntityType entityType) {
        final Set<String> uuidSet = new HashSet<>(uuids.size());
        // Holds the element being processed so that the catch below can name it in the exception.
        String currentUuid = "";
        try {
            for (String uuid : uuids) {
                currentUuid = uuid;
                final String sanitizedUuid = sanitizeUUID(uuid);
                if (!uuidSet.add(sanitizedUuid)) {
                    throw new DuplicateIdentityException(currentUuid, entityType);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new InvalidIdentityException(currentUuid, e);
        }
    }

    /**
     * Modify requires the id to exist already; add requires the opposite. Both run the per-type
     * sanity check only after the existence check passes.
     */
    public void validateModifyEntity(PersistenceBase entity, EntityType type) {
        List<String> idList = Arrays.asList(entity.getId());
        boolean entityExists = validateEntitiesExists(type, idList);
        if (!entityExists) {
            throw new UnknownIdentityException(entity.getId(), type);
        }
        // Types with no branch in doEntitySanityValidation, such as ACCESSPOINT, pass the
        // existence check and then fail here with a RuntimeException.
        doEntitySanityValidation(entity, type);
    }

    public void validateAddEntity(PersistenceBase entity, EntityType type) {
        List<String> idList = Arrays.asList(entity.getId());

        boolean entityExists = validateEntitiesExists(type, idList);
        if (entityExists) {
            throw new DuplicateIdentityException(entity.getId(), type);
        }

        doEntitySanityValidation(entity, type);
    }

    /**
     * Casts the entity to the class matching the type, so the caller must pass an entity whose
     * runtime class fits its EntityType or a ClassCastException follows.
     */
    private void doEntitySanityValidation(PersistenceBase entity, EntityType type) {
        switch (type) {
            case ACCESSPOINTMODE:
                validateAccessPointModeForAddAndModify((AccessPointMode) entity);
                break;
            case AUTHORIZATION:
                validateAuthorizationForAddAndModify((Authorization) entity);
                break;
            case SCHEDULE:
                validateScheduleForAddAndModify((Schedule) entity);
                break;
            case USER:
                validateUserForAddAndModify((User) entity);
                break;
            case CARDHOLDER:
                validateCardholderForAddAndModify((Cardholder) entity);
                break;
            case DAYEXCEPTION:
                validateDayExceptionForAddAndModify((DayException) entity);
                break;
            case DAYEXCEPTIONGROUP:
                validateDayExceptionGroupForAddAndModify((DayExceptionGroup) entity);
                break;
            case DAYPERIOD:
                validateDayPeriodForAddAndModify((DayPeriod) entity);
                break;
            default:
                LOGGER.error("Unhandled entity type when checking id");
                throw new RuntimeException("Unhandled entity type when checking id");
        }
    }

    /**
     * Only the id is checked for cardholders; no other field rule is applied.
     */
    private void validateCardholderForAddAndModify(Cardholder entity) {
        if(entity.getId() == null) {
            throw new EntityException(EntityType.CARDHOLDER, entity.getId(), "CardholderId is Required");
        }
    }

    /**
     * An empty list returns at once without a query. Otherwise a single existence query decides,
     * and only on failure are the found entities fetched to work out which ids are missing.
     */
    public void validateThatEntitiesExist(EntityType type, List<String> idList) {
        List<? extends PersistenceBase> entityList = null;
        if(idList.isEmpty()) return;
        boolean entitiesExists = validateEntitiesExists(type, idList);

        if (!entitiesExists) {
            switch (type) {
                case ACCESSPOINTMODE:
                    entityList = queryService.listAccessPointModes(idList);
                    break;
                case AUTHORIZATION:
                    entityList = queryService.listAuthorizations(idList);
                    break;
                case SCHEDULE:
                    entityList = queryService.listSchedules(idList);
                    break;
                case USER:
                    entityList = queryService.listUsers(idList);
                    break;
                case DAYEXCEPTION:
                    entityList = queryService.listDayExceptions(idList);
                    break;
                case DAYEXCEPTIONGROUP:
                    entityList = queryService.listDayExceptionGroups(idList);
                    break;
                case DAYPERIOD:
                    entityList = queryService.listDayPeriods(idList);
                    break;
                case ACCESSPOINT:
                    entityList = queryService.listAccessPoints(idList);
                    break;
            }
                // Missing ids are the requested ids minus each id returned by the list query.
                // Example: request [a, b, c], query returns a and c, so [b] is reported. Each
                // found entity removes one occurrence, and for CARDHOLDER no list query runs, so
                // every requested id is reported.
                List<String> missingIds = new LinkedList<>(idList);
                if (entityList != null) {
                    for (PersistenceBase persistenceBase : entityList) {
                        missingIds.remove(persistenceBase.getId());
                    }
                }

                // The map holds one key, the type checked; callers that rewrap the exception read
                // it back by that key.
                EnumMap<EntityType, List<String>> missingEntities = new EnumMap<>(EntityType.class);

                missingEntities.put(type, missingIds);

                throw new MissingEntitiesException(missingEntities, "Referencing object that does not exist");

        }
    }

    /**
     * Checks in order: at least one credential, unique ordinals, value and format on each
     * credential, an optional duplicate-user lookup, the validity period, and the time-to-live
     * range. The first failure throws.
     */
    protected void validateUserForAddAndModify(User user) {
        if (user.getCredentials() == null || user.getCredentials().isEmpty()) {
            throw new EntityException(EntityType.USER, user.getId(), "User requires at least one credential");
        }
        // Ensure unique ordinal values
        Set<Integer> ordinals = new HashSet<>();
        // Compares set size with list size: ordinals 1, 2, 2 give a set of two against three
        // credentials, so the user is rejected.
        for (Credential credential : user.getCredentials()) {
            ordinals.add(credential.getOrdinal());
        }
        if (ordinals.size() != user.getCredentials().size()) {
            throw new EntityException(EntityType.USER, user.getId(), "User Credentials require unique Ordinals");
        }
        for (Credential credential : user.getCredentials()) {
            CredentialFormat credentialFormat = credential.getFormat();
            CredentialValue credentialValue = credential.getValue();
            if (credentialValue == null) {
                throw new EntityException(EntityType.USER, user.getId(), "Credential requires a CredentialValue");
            }
            if (credentialFormat == null) {
                throw new EntityException(EntityType.USER, user.getId(), "Credential requires a CredentialFormat");
            }
            // A value is usable with an int, or with a string that is neither null nor empty.
            if (credentialValue.getIntValue() == null &&
                    (credentialValue.getStringValue() == null || credentialValue.getStringValue().isEmpty())) {
                throw new EntityException(EntityType.USER, user.getId(), "CredentialValue requires either an Int or String value");
            }
        }
        // Enabled unless the property is set to false. Only the credential at index 0 is sent to
        // the duplicate lookup, with the user's own id passed alongside it.
        if (dsrProperties.getBoolean("dsr.enable.duplicate.user.check", true)) {
        	Credential primaryCredential = user.getCredentials().get(0);
            if (queryService.userAlreadyExists(user.getId(), primaryCredential)) {
                StringBuilder message = new StringBuilder("User already exists with same credentials; card format: ");
                message.append(primaryCredential.getFormat());
                if (primaryCredential.getValue().getIntValue() != null) {
                    message.append(", value: ");
                    message.append(primaryCredential.getValue().getIntValue());
                }
                if (primaryCredential.getValue().getStringValue() != null) {
                    message.append(", value: ");
                    message.append(primaryCredential.getValue().getStringValue());
                }
                // These formats carry a facility code, so it is added to the message; other
                // formats report only format and value.
                switch (primaryCredential.getFormat()) {
                    case PROX_H_10301:
                    case HID_33_BIT_PROPRIETARY:
                    case HID_34_BIT_PROPRIETARY:
                    case CORPORATE_1000:
                    case CORPORATE_1000_48:
                    case PROX_H_10304:
                    case U_1000_56: {
                        message.append(", and facility code: ");
                        message.append(primaryCredential.getFacilityCode());
                        break;
                    }
                    default: {
                        break;
                    }
                }
                throw new EntityException(EntityType.USER, user.getId(), message.toString());
            }
        }
        if (user.getValidity() != null) {
        	DateTimePeriod userValidity = user.getValidity();
        	// A start year before 1970 is overwritten in place with 1970-01-01 00:00, so
        	// validation changes the caller's User object. Example: start 1965-05-01 becomes
        	// 1970-01-01 and then passes the year test in validateUserValidity.
        	if(userValidity.getStart() != null  && userValidity.getStart().getLocalDate() != null && userValidity.getStart().getLocalDate().getYear() < 1970) { // set to default date
        		LOGGER.info("Updating the user activation date to 01-01-1970 for user {}", user.getId());
        		userValidity.setStart(getDefaultActivationDate());
        	}
            validateUserValidity(user.getId(), userValidity);
        }

        // Bounds are inclusive: 0 to 365*24*60*60 = 31,536,000 seconds. So 31,536,000 passes,
        // while -1 or 31,536,001 throws.
        if (user.getTimeToLiveInSeconds() >= 0 && user.getTimeToLiveInSeconds() <= 365 * 24 * 60 * 60) {
            return;
        } else {
            throw new EntityDataValidationException(EntityType.USER, user.getId(),
                    "User time to live (" + user.getTimeToLiveInSeconds() + ") is not in range (0 - 365*24*60*60)");
        }

    }

    /**
     * Ids are copied into a list before the existence check; a group with no day exception ids
     * passes because empty lists are skipped.
     */
    protected void validateDayExceptionGroupForAddAndModify(DayExceptionGroup dayExceptionGroup) {
        validateThatEntitiesExist(EntityType.DAYEXCEPTION, new ArrayList<String>(dayExceptionGroup.getDayExceptionIds()));
    }

    /**
     * The date must exist and pass the calendar round-trip test. Each time period's start and end
     * must be a real time of day, and the period list is iterated without a null check.
     */
    protected void validateDayExceptionForAddAndModify(DayException dayException) {
        if (dayException.getLocalDate() == null) {
            throw new EntityException(EntityType.DAYEXCEPTION, dayException.getId(), "DayException requires a LocalDate");
        }
        if (!isValidDate(dayException.getLocalDate())) {
            throw new EntityException(EntityType.DAYEXCEPTION, dayException.getId(), "DayException requires a valid Date");
        }
        for (TimePeriod timePeriod : dayException.getTimePeriods()) {
            if (!isValidLocalTime(timePeriod.getStart())) {
                throw new EntityException(EntityType.DAYEXCEPTION, dayException.getId(), "DayException TimePeriod contains invalid StartTime");
            }
            if (!isValidLocalTime(timePeriod.getEnd())) {
                throw new EntityException(EntityType.DAYEXCEPTION, dayException.getId(), "DayException TimePeriod contains invalid EndTime");
            }
        }
    }

    /**
     * Unlike a day exception, a day period must have at least one weekday and at least one time
     * period before the times are checked.
     */
    protected void validateDayPeriodForAddAndModify(DayPeriod dayPeriod) {
        if (dayPeriod.getWeekDays() == null || dayPeriod.getWeekDays().isEmpty()) {
            throw new EntityException(EntityType.DAYPERIOD, dayPeriod.getId(), "DayPeriod requires at least one WeekDay");
        }
        if (dayPeriod.getTimePeriods() == null || dayPeriod.getTimePeriods().isEmpty()) {
            throw new EntityException(EntityType.DAYPERIOD, dayPeriod.getId(), "DayPeriod requires at least one TimePeriod");
        }
        for (TimePeriod timePeriod : dayPeriod.getTimePeriods()) {
            if (!isValidLocalTime(timePeriod.getStart())) {
                throw new EntityException(EntityType.DAYPERIOD, dayPeriod.getId(), "DayPeriod TimePeriod contains invalid StartTime");
            }
            if (!isValidLocalTime(timePeriod.getEnd())) {
                throw new EntityException(EntityType.DAYPERIOD, dayPeriod.getId(), "DayPeriod TimePeriod contains invalid EndTime");
            }
        }
    }

    /**
     * The built-in ALWAYS_ON schedule is matched by id and cannot be added or modified. Referenced
     * day periods are checked before day exception groups, so a missing day period is reported
     * first.
     */
    protected void validateScheduleForAddAndModify(Schedule schedule) {
        if (schedule.getId().equals(Schedule.ALWAYS_ON.getId())) {
            throw new EntityException(EntityType.SCHEDULE, schedule.getId(), "Modification of ALWAYS_ON schedule not permitted");
        }
        validateThatEntitiesExist(EntityType.DAYPERIOD, new ArrayList<String>(schedule.getDayPeriodIds()));
        validateThatEntitiesExist(EntityType.DAYEXCEPTIONGROUP, new ArrayList<String>(schedule.getDayExceptionGroupIds()));
    }

    /**
     * Rules run in this order: exactly one authorization type, a schedule that exists, existing
     * and confirmed doors, existing users, user and door count limits, use-count range, and the
     * limited-use caps. The first failure throws.
     */
    protected void validateAuthorizationForAddAndModify(Authorization authorization) {
        if (authorization.getAuthorizationTypes() == null || authorization.getAuthorizationTypes().isEmpty()) {
            throw new EntityException(EntityType.AUTHORIZATION, authorization.getId(), "Authorization requires at least one type");
        }
        if (authorization.getAuthorizationTypes().size() > 1) {
            throw new EntityException(EntityType.AUTHORIZATION, authorization.getId(), "Authorizations may only contain ONE AuthorizationType");
        }
        if (authorization.getSchedule() == null){
            throw new EntityException(EntityType.AUTHORIZATION, authorization.getId(),
                    "Authorization requires a schedule");
        }
        if (!queryService.entityExists(Schedule.class,authorization.getSchedule().getId())) {
            throw new EntityException(EntityType.AUTHORIZATION, authorization.getId(),
                    "Authorization requires a schedule that already exists");
        }
        // MissingEntitiesException is turned into UnknownIdentitiesException that carries only the
        // missing door ids, so callers see which referenced doors are unknown.
        try {
            validateThatEntitiesExist(EntityType.ACCESSPOINT, new ArrayList<>(authorization.getAuthorizedDoorIds()));
        } catch (MissingEntitiesException e) {
            // rethrow as unknown identities exception
            LOGGER.error("Error in method validateThatEntitiesExist :{}", e);
            throw new UnknownIdentitiesException(e.getEntities().get(EntityType.ACCESSPOINT), EntityType.ACCESSPOINT);
        }
        // Runs only after every door id is known to exist, so an unconfirmed door is never
        // confused with a missing one.
        verifyThatAccessPointsAreConfirmed(authorization.getAuthorizedDoorIds());

        try {
            validateThatEntitiesExist(EntityType.USER, new ArrayList<>(authorization.getUsers()));
        } catch (MissingEntitiesException e) {
            // rethrow as unknown identities exception
            LOGGER.error("Error in method validateThatEntitiesExist :{}", e);
            throw new UnknownIdentitiesException(e.getEntities().get(EntityType.USER), EntityType.USER);
        }
         // The user limit defaults to 9999 and is compared with getAuthorizedUserIds; the
         // existence check above used getUsers.
         long maxNumUsers = dsrProperties.getLong("dsr.limit.core.authorization.usercount.max", 9999L);
         if (authorization.getAuthorizedUserIds().size() > maxNumUsers) {
             throw new EntityDataValidationException(EntityType.AUTHORIZATION, authorization.getId(),
                     "Number of Users in Authorization (" + authorization.getAuthorizedUserIds().size() +
                             ") exceeds maximum of " + maxNumUsers);
         }


         // The door limit defaults to 2048 and is compared with getAuthorizedDoorIds.
         long maxNumAccessPoints = dsrProperties.getLong("dsr.limit.core.authorization.accesspointcount.max", 2048L);
        if (authorization.getAuthorizedDoorIds().size() > maxNumAccessPoints) {
            throw new EntityDataValidationException(EntityType.AUTHORIZATION, authorization.getId(),
                    "Number of Access Points in Authorization (" + authorization.getAuthorizedDoorIds().size() +
                            ") exceeds maximum of " + maxNumAccessPoints);
        }

        validateUseCount(authorization);

		// A null user set counts as zero users for the limited-use cap.
		Set<String> userInAuth = authorization.getUsers();
		int userSize = userInAuth != null ? userInAuth.size() : 0;
        validateUsersForLimitedUseAuthorization(authorization, userSize);
        validateAccesspointsForLimitedUseAuthorization(authorization, authorization.getDoors());
    }

    /**
     * For limited-use authorizations the use count must lie in 1 to 255 inclusive; other types
     * skip both checks whatever the count.
     */
    private void validateUseCount(Authorization authorization) {
        if (authorization.hasLimitedUseAuthorizationType() && authorization.getUseCount() < 1) {
            throw new EntityDataValidationException(EntityType.AUTHORIZATION, authorization.getId(),
                    "Authorization of type LIMITED USE has use count (" + authorization.getUseCount() +
                            ") which is less than minimum value of 1.");
        }

        if (authorization.hasLimitedUseAuthorizationType() && authorization.getUseCount() > 255) {
            throw new EntityDataValidationException(EntityType.AUTHORIZATION, authorization.getId(),
                    "Authorization of type LIMITED USE has use count (" + authorization.getUseCount() +
                            ") which exceeds maximum of 255.");
        }
    }


    /**
     * Gathers every unconfirmed id before throwing, so one exception lists all offending doors
     * rather than the first. An empty collection passes.
     */
    private void verifyThatAccessPointsAreConfirmed(Collection<String> accessPointIds) {
        List<String> unConfirmedAccessPointIds = new ArrayList<>(accessPointIds.size() + 1);
        for (String accessPointId : accessPointIds) {
            if (!doorEventInterface.isAccessPointConfirmed(accessPointId)) {
                unConfirmedAccessPointIds.add(accessPointId);
            }
        }

        if (!unConfirmedAccessPointIds.isEmpty()) {
            throw new AccessPointsNotConfirmedException(unConfirmedAccessPointIds);
        }
    }

    /**
     * Already-confirmed access points skip the limit, so they can be confirmed again at full
     * capacity. Otherwise the count must be below the maximum, default 128: with 127 confirmed it
     * passes, with 128 it throws.
     */
    public void validateMaxConfirmedAccessPoints(String accessPointId) {
        if (!doorEventInterface.isAccessPointConfirmed(accessPointId)) {
            long maxNumConfirmAccessPoints = dsrProperties.getLong("dsr.limit.core.accesspoint.confirm.max", 128L);
            List<String> confirmedAccessPointIds = doorEventInterface.listAllConfirmAccessPointIds();
            int numOfConfirmedAccessPoints = confirmedAccessPointIds.size();
            if (numOfConfirmedAccessPoints >= maxNumConfirmAccessPoints) {
                throw new EntityDataValidationException(EntityType.ACCESSPOINT, accessPointId,
                        "AccessPoint cannot be confirmed. Maximum number (" + maxNumConfirmAccessPoints +
                                ") has been already confirmed");
            }
        }
    }

    /**
     * Maximum minus current count, cast to int. The result goes negative when more are confirmed
     * than the limit allows, e.g. 128 - 130 = -2.
     */
    public int numberOfLocksLeftToBeConfirmed() {
        long maxNumConfirmAccessPoints = dsrProperties.getLong("dsr.limit.core.accesspoint.confirm.max", 128L);
        int confirmedAccessPointIds =  doorEventInterface.countAllConfirmAccessPoints();
        return (int)(maxNumConfirmAccessPoints-confirmedAccessPointIds);
    }

    /**
     * Audit is on unless the property is set to false.
     */
    public boolean isWebServiceAuditRequired() {
        return dsrProperties.getBoolean("dsr.webServiceAuditRequired", true);
    }

    /**
     * Checks type, schedule presence and schedule existence, then that each moded door exists and
     * is confirmed. Missing doors are rewrapped as in the authorization check.
     */
    protected void validateAccessPointModeForAddAndModify(AccessPointMode accessPointMode) {
        if (accessPointMode.getAccessPointModeType() == null) {
            throw new EntityException(EntityType.ACCESSPOINTMODE, accessPointMode.getId(),
                    "AccessPointMode requires a type");
        }
        if (accessPointMode.getSchedule() == null){
            throw new EntityException(EntityType.ACCESSPOINTMODE, accessPointMode.getId(),
                    "AccessPointMode requires a schedule");
        }
        List<String> idList = new ArrayList<>(1);
        idList.add(accessPointMode.getSchedule().getId());
        // The schedule id goes into a one-element list because this path uses the list form of the
        // existence query.
        if (!queryService.entitiesExists(Schedule.class,idList)) {
            throw new EntityException(EntityType.ACCESSPOINTMODE, accessPointMode.getId(),
                    "AccessPointMode requires a schedule that already exists");
        }
        try {
            validateThatEntitiesExist(EntityType.ACCESSPOINT, new ArrayList<>(accessPointMode.getModedDoorIds()));
        } catch (MissingEntitiesException e) {
            // rethrow as unknown identities exception
            LOGGER.error("Error in method validateThatEntitiesExist :{}", e);
            throw new UnknownIdentitiesException(e.getEntities().get(EntityType.ACCESSPOINT), EntityType.ACCESSPOINT);
        }
        verifyThatAccessPointsAreConfirmed(accessPointMode.getModedDoorIds());
    }

    /**
     * Only the ALWAYS_ON id is refused; every other id passes without any lookup.
     */
    protected void validateScheduleForRemoval(String scheduleId){
        if (scheduleId.equals(Schedule.ALWAYS_ON.getId())) {
            throw new BadParameterException("Removal of ALWAYS_ON schedule not permitted");
        }

    }


    /**
     * Maps each EntityType to its persisted class for the existence query; ACCESSPOINT is looked
     * up as Door. Types with no branch throw a RuntimeException.
     */
    private boolean validateEntitiesExists(EntityType type, List<String> idList) {
        switch (type) {
            case ACCESSPOINTMODE:
                return queryService.entitiesExists(AccessPointMode.class, idList);
            case AUTHORIZATION:
                return queryService.entitiesExists(Authorization.class, idList);
            case SCHEDULE:
                return queryService.entitiesExists(Schedule.class, idList);
            case USER:
                return queryService.entitiesExists(User.class, idList);
            case CARDHOLDER:
                return queryService.entitiesExists(Cardholder.class, idList);
            case DAYEXCEPTION:
                return queryService.entitiesExists(DayException.class, idList);
            case DAYEXCEPTIONGROUP:
                return queryService.entitiesExists(DayExceptionGroup.class, idList);
            case DAYPERIOD:
                return queryService.entitiesExists(DayPeriod.class, idList);
            case ACCESSPOINT:
                return queryService.entitiesExists(Door.class, idList);
            default:
                LOGGER.error("Unhandled entity type when checking id");
                throw new RuntimeException("Unhandled entity type when checking id");
        }
    }

    /**
     * A start date before 1970 is refused here, but validateUserForAddAndModify replaces such
     * starts beforehand, so on that path only a null or impossible start date fails. The end date
     * has no year floor.
     */
    private void validateUserValidity(String userId, DateTimePeriod validity) {
        if (validity.getStart() != null && (!isValidDate(validity.getStart().getLocalDate()) || (validity.getStart().getLocalDate().getYear() < 1970))) {
            throw new EntityException(EntityType.USER, userId, "User validity contains invalid start date");
        }
        if (validity.getEnd() != null && !isValidDate(validity.getEnd().getLocalDate())) {
            throw new EntityException(EntityType.USER, userId, "User validity contains invalid end date");
        }
    }

    /**
     * Round-trips the date through a lenient SimpleDateFormat: the parser rolls out-of-range
     * fields forward, so re-formatting differs from the input. Example: 2021-02-30 parses to 2
     * March and formats as "2021-03-02", so it is rejected; month 13 fails the same way.
     */
    private boolean isValidDate(LocalDate localDate) {
        if (localDate == null) {
            return false;
        }

        String date = String.format("%04d-%02d-%02d",
                localDate.getYear(),
                localDate.getMonth(),
                localDate.getDayOfMonth());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date testDate;
        try {
            testDate = sdf.parse(date);
        } catch (ParseException e) {
            return false;
        }
        if (!sdf.format(testDate).equals(date)) {
            return false;
        }
        return true;
    }


    /**
     * Uses the same round-trip test on a fixed date so only the time fields matter. Hour 24 rolls
     * into the next day and millisecond 1000 into the next second, so both fail the comparison.
     */
    private boolean isValidLocalTime(LocalTime localTime) {
        if (localTime == null) {
            return false;
        }

        String date = String.format("2010-01-01 %02d:%02d:%02d:%03d",
                localTime.getHour(),
                localTime.getMinute(),
                localTime.getSecond(),
                localTime.getMillisecond());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        Date testDate;
        try {
            testDate = sdf.parse(date);
        } catch (ParseException e) {
            return false;
        }
        if (!sdf.format(testDate).equals(date)) {
            return false;
        }
        return true;
    }


    /**
     * The limited-use cap runs before the overall user limit. totalUserSize must already include
     * both existing and added users.
     */
    public void validateAuthorizationForAddUsersToAuthorization(Authorization authorization, int totalUserSize) {
        validateUsersForLimitedUseAuthorization(authorization, totalUserSize);
        if (totalUserSize > dsrProperties.getInteger("dsr.limit.core.authorization.usercount.max")) {
            throw new EntityDataValidationException(EntityType.AUTHORIZATION, authorization.getId(),
                    "Number of Users in Authorization (" + totalUserSize +
                            ") exceeds maximum of " + dsrProperties.getInteger("dsr.limit.core.authorization.usercount.max"));
        }
    }


    /**
     * New and existing ids are merged into a set so shared ids count once. Example: new [a, b] and
     * existing [b, c] give 3. Only the new ids are checked for confirmation, after both limits
     * pass.
     */
    public void validateAuthorizationForAddAccessPointsToAuthorization(List<String> newAccessPointIds, Set<String> existingAccessPointIds, Authorization authorization) {
        Set<String> sumOfAllFears  = new HashSet<String>(newAccessPointIds);
        sumOfAllFears.addAll(existingAccessPointIds);
        validateAccesspointsForLimitedUseAuthorization(authorization, sumOfAllFears);
        if (sumOfAllFears.size() > dsrProperties.getInteger("dsr.limit.core.authorization.accesspointcount.max")) {
            throw new EntityDataValidationException(EntityType.AUTHORIZATION, authorization.getId(),
                    "Number of Access Points in Authorization (" + sumOfAllFears.size() +
                            ") exceeds maximum of " + dsrProperties.getInteger("dsr.limit.core.authorization.accesspointcount.max"));
        }

        verifyThatAccessPointsAreConfirmed(newAccessPointIds);
    }


    /**
     * Stops at the first id not in the authorization's user set; an empty removal list passes.
     */
    public void validateUsersExistsInAuthorization(Authorization authorizationById, List<String> usersToBeRemoved) {
        Set<String> users = authorizationById.getUsers();
        for(String userToBeRemoved: usersToBeRemoved) {
            if(!users.contains(userToBeRemoved)) {
                throw new EntityDataValidationException(EntityType.AUTHORIZATION, authorizationById.getId(),
                        "User " + userToBeRemoved + " does not exist in authorization");
            }
        }
    }


    /**
     * The cap applies only to limited-use authorizations and defaults to one user.
     */
    private void validateUsersForLimitedUseAuthorization(Authorization authorization, int usersSize) {
        int maxValue = dsrProperties.getInteger("dsr.limit.core.limited.type.authorization.users.max", 1);
        if(authorization.hasLimitedUseAuthorizationType() && usersSize > maxValue) {
            throw new EntityDataValidationException(EntityType.AUTHORIZATION, authorization.getId(),
                    "Limited_USE type of authorization can not be associated with more than " + maxValue + " user.");
        }
    }

    /**
     * The limit of one access point is fixed in code, not read from properties.
     */
    private void validateAccesspointsForLimitedUseAuthorization(Authorization authorization, Set<String> accesspoints) {
        if(authorization.hasLimitedUseAuthorizationType() && accesspoints.size() > 1) {
            throw new EntityDataValidationException(EntityType.AUTHORIZATION, authorization.getId(),
                    "Authorization of type LIMITED USE has " + accesspoints.size() +
                            " accesspoints which exceeds a maximum limit of 1.");
        }
    }

    /**
     * Returns false when the confirmed count has reached the maximum, default 128, whatever the
     * auto-confirm switch says. Below the limit it returns the switch, which defaults to true.
     */
    public boolean autoConfirmAccessPoint() {
        boolean autoConfirmAccessPoint = false;
        long maxNumConfirmAccessPoints = dsrProperties.getLong("dsr.limit.core.accesspoint.confirm.max", 128L);
        List<String> confirmedAccessPointIds = doorEventInterface.listAllConfirmAccessPointIds();
        int numOfConfirmedAccessPoints = confirmedAccessPointIds.size();
        if (numOfConfirmedAccessPoints < maxNumConfirmAccessPoints) {
            autoConfirmAccessPoint = dsrProperties.getBoolean("dsr.core.accesspoint.autoConfirm", true);
        } else {
            LOGGER.warn("Already maximum allowed locks are confirmed!");
        }
        return autoConfirmAccessPoint;
    }

    /**
     * Reads a feature flag that is off unless the property is set.
     */
    public boolean isMedecoEnabled() {
        return dsrProperties.getBoolean("enable.for.medeco", false);
    }

    /**
     * Compares dsr.type with "OTA" ignoring case; when the property is absent, equalsIgnoreCase
     * receives null and returns false.
     */
    public boolean isDSRInstalledAsOTATool() {
        return "OTA".equalsIgnoreCase(dsrProperties.getProperty("dsr.type"));
    }

    /**
     * Unconfirmed doors are always refused. For a confirmed door a replace-serial-number action
     * returns the board serial number without any firmware check. Otherwise a missing firmware
     * version with an enhanced-mode action is refused, and a firmware version that passes the
     * enhanced-mode check returns the board serial number.
     */
    public BoardSerialNumber validateAccessPointIdForEnhancedMode(String accessPointId, Door door, List<BoardSerialNumberBitStatus> actionsToBePerformed) {

        boolean isEnhancedModeAction = actionsToBePerformed.contains(BoardSerialNumberBitStatus.ENABLE_ENHANCED_MODE)
                || actionsToBePerformed.contains(BoardSerialNumberBitStatus.DISABLE_ENHANCED_MODE);
        boolean isReplaceSerialNumberAction = actionsToBePerformed.contains(BoardSerialNumberBitStatus.REPLACE_SERIAL_NUMBER);


        if (door.isConfirmed()) {
            String lockFirmwareVersion = (String) door.getDoorAttributes().get(AccessPointAttribute.FIRMWARE_VERSION);
            // Evaluates as (no firmware version and an enhanced-mode action) or a replace action,
            // because && binds tighter than ||.
            if (StringUtils.isEmpty(lockFirmwareVersion) && isEnhancedModeAction || isReplaceSerialNumberAction) {

                // A replace action always returns here, so the error below is reached only when
                // the firmware version is empty and an enhanced-mode action is requested.
                if (actionsToBePerformed.contains(BoardSerialNumberBitStatus.REPLACE_SERIAL_NUMBER)){
                    return  queryService.getBoardSerialNumberUsingAccessPointId(accessPointId);
                }
                LOGGER.error("Firmware Version not found for accessPoint id :" + accessPointId);
                throw new EntityDataValidationException(EntityType.ACCESSPOINT, accessPointId, "Firmware Version not found.");
            } else {
                String minEModeFwVer = dsrProperties.getProperty("dsr.enhanced.mode.firmware.version");
                // The configured version is set on FIRMWARE.FIT_FOR_ENHANCE_MODE before the
                // firmware check runs; keep that order.
                FIRMWARE.FIT_FOR_ENHANCE_MODE.setNewVersion(minEModeFwVer);
                if (FIRMWARE.isValidFirmwareForEnhanceMode(lockFirmwareVersion)) {
                    // An internal serial number is needed only for enable or disable enhanced-mode
                    // actions.
                    if (StringUtils.isEmpty((String) door.getDoorAttributes().get(AccessPointAttribute.SERIAL_NUMBER_INTERNAL)) && isEnhancedModeAction) {
                        LOGGER.error("Internal Serial Number not found for accessPoint id :" + accessPointId);
                        throw new EntityDataValidationException(EntityType.ACCESSPOINT, accessPointId,
                                "Internal Serial Number not found.");

                    }
                    return  queryService.getBoardSerialNumberUsingAccessPointId(accessPointId);
                } else {
                    LOGGER.error("Either it is a Legacy Controller or Firmware Version does not support Enhance Mode for this lock  :" + accessPointId);
                    throw new EntityDataValidationException(EntityType.ACCESSPOINT, accessPointId,
                            "Either it is a Legacy Controller or Firmware Version does not support Enhance Mode for this lock ");
                }
            }
        } else {
            LOGGER.error("AccessPoint not confirmed for id :" + accessPointId);
            throw new EntityDataValidationException(EntityType.ACCESSPOINT, accessPointId,
                    "AccessPoint not confirmed.");
        }
    }

    /**
     * No default is supplied, so the result is whatever DsrProperties returns for an unset key.
     */
    public String getBulkImportDirectory() {

        return dsrProperties.getProperty("dsr.bulk.import.file.root.location");
    }

    /**
     * Falls back to 300 when the property is unset.
     */
    public long getBulkImportUtilityBackgroundThreadInterval() {
        return dsrProperties.getLong("dsr.bulk.import.utility.thread.interval", 300L);
    }
    
    /**
     * Builds a new object on each call, so each user whose start date is replaced gets its own
     * instance. Only date, hour and minute are set.
     */
    private LocalDateTime getDefaultActivationDate(){
		LocalDateTime localDateTime = new LocalDateTime();
		LocalDate localDate = new LocalDate();

		localDate.setDayOfMonth(1);
		localDate.setMonth(1);
		localDate.setYear(1970);

		LocalTime localTime = new LocalTime();
		localTime.setHour(0);
		localTime.setMinute(0);

		localDateTime.setLocalDate(localDate);
		localDateTime.setLocalTime(localTime);
		return localDateTime;
	}
}
