/*
 * Runs read-only Hibernate lookups for access-control data: authorizations, users, schedules, day
 * exceptions and their groups, day periods, access point modes, doors and board serial numbers.
 * Lookups by id list go through one chunking helper, which splits the ids into IN clauses of at
 * most 1000 and appends each result into a list the caller passes in. Per-access-point lookups
 * dispatch on the entity type to HQL queries that reach the door through authorizations and, for
 * schedule data, access point modes too, then optionally drop duplicates through a HashSet. A
 * native SQL count checks whether another user already holds a matching primary credential,
 * comparing encrypted values.
 */
package com.assaabloy.shared.dsr.chaosrouter.query;

import com.assaabloy.shared.dsr.model.external.EntityType;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.stg.dsr.security.DSRDatabaseEncryption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jasypt.encryption.pbe.PBEStringEncryptor;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level read-only transaction covers every public method, so the queries below run in
 * the transaction whose session getCurrentSession returns.
 */
@Transactional(readOnly = true)
public class QueryServiceRepositoryImpl implements QueryServiceRepository {
    private SessionFactory sessionFactory;

    /**
     * Largest number of ids put in one IN clause; longer id lists are split into groups of this
     * size, with a smaller last group.
     */
    private static final int BATCH_LIST_SIZE = 1000;

    public QueryServiceRepositoryImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Uses the session bound to the current context, so all queries made during one repository
     * call share the same transaction.
     */
    private Session getCurrentSession() {
        return sessionFactory.getCurrentSession();
    }

    /**
     * Results follow chunk order and the database's row order within a chunk, not the order of the
     * ids given; ids with no row are simply absent from the list.
     */
    @Override
    public List<Authorization> findAuthorizations(List<String> authorizationIds) {
        List<Authorization> authorizations = new ArrayList<Authorization>();
        getDataInChunks(authorizationIds, Authorization.class, authorizations);
        return authorizations;
    }

    @Override
    public List<User> findUsers(List<String> userIds) {
        List<User> users = new ArrayList<User>();
        getDataInChunks(userIds, User.class, users);
        return users;
    }

    /**
     * Appends every entity of the given class whose id is in entityIds to the caller's list, so
     * the caller owns and sizes the result. Example with 2500 ids: chunks cover indexes 0 to 1000,
     * 1000 to 2000, then toIndex 3000 is clamped to 2500 for the last chunk, and the loop ends
     * when fromIndex reaches 2500. A duplicate id inside one chunk still matches its row only
     * once.
     */
    private void getDataInChunks(List<String> entityIds, Class clazz, List entities) {
        int fromIndex = 0;
        int toIndex = BATCH_LIST_SIZE;
        if (entityIds.size() <= BATCH_LIST_SIZE) {
            if (entityIds.isEmpty()) { // avoid query with empty parameter list
                return;
            }
            // Lists of at most 1000 ids need just one criteria query with a single IN restriction.
            Criteria criteria = getCurrentSession().createCriteria(clazz);
            entities.addAll(criteria.add(Restrictions.in("id", entityIds)).list());
        }

        else {
            // The do-while can take its first sublist unchecked because this branch only runs with
            // more than 1000 ids, so index 1000 is in range.
            do {
                List<String> subList = entityIds.subList(fromIndex, toIndex);
                Criteria criteria = getCurrentSession().createCriteria(clazz);
                entities.addAll(criteria.add(Restrictions.in("id", subList)).list());
                fromIndex = toIndex;
                toIndex += BATCH_LIST_SIZE;
                // Clamping keeps the next subList within the list size; without it the last
                // partial chunk would throw IndexOutOfBoundsException.
                if (toIndex > entityIds.size()) {
                    toIndex = entityIds.size();
                }
            } while (fromIndex < entityIds.size());
        }

    }

    @Override
    public List<Schedule> findSchedules(List<String> scheduleIds) {
        List<Schedule> schedules = new ArrayList<Schedule>();
        getDataInChunks(scheduleIds, Schedule.class, schedules);
        return schedules;
    }

    @Override
    public List<AccessPointMode> findAccessPointModes(List<String> accessPointModeIds) {
        List<AccessPointMode> accessPointModes = new ArrayList<AccessPointMode>();
        getDataInChunks(accessPointModeIds, AccessPointMode.class, accessPointModes);
        return accessPointModes;
    }

    @Override
    public List<DayException> findDayExceptions(List<String> idList) {
        List<DayException> dayExceptions = new ArrayList<DayException>();
        getDataInChunks(idList, DayException.class, dayExceptions);
        return dayExceptions;
    }

    @Override
    public List<DayExceptionGroup> findDayExceptionGroups(List<String> idList) {
        List<DayExceptionGroup> dayExceptionGroups = new ArrayList<DayExceptionGroup>();
        getDataInChunks(idList, DayExceptionGroup.class, dayExceptionGroups);
        return dayExceptionGroups;
    }

    @Override
    public List<DayPeriod> findDayPeriods(List<String> idList) {
        List<DayPeriod> dayPeriods = new ArrayList<DayPeriod>();
        getDataInChunks(idList, DayPeriod.class, dayPeriods);
        return dayPeriods;
    }

    /**
     * Builds HQL from the entity's fully qualified class name and selects only the id column, so
     * no entities are loaded.
     */
    @Override
    public List<String> findAllIds(Class clazz) {
        Query query =
                        sessionFactory.getCurrentSession().createQuery("select tab.id from " + clazz.getName() + " tab");
        return query.list();
    }

    /**
     * Reports whether a row with this id exists; setMaxResults(1) caps the rows fetched, and any
     * row at all gives true.
     */
    @Override
    public boolean entityExists(Class clazz, String id) {
        Query query =
                        sessionFactory.getCurrentSession()
                                        .createQuery("select id from " + clazz.getName() + " where id = ?");
        query.setString(0, id);
        query.setMaxResults(1);
        return !query.list().isEmpty();
    }

    /**
     * Returns true only when the number of matching rows equals the number of ids given. Each row
     * counts once per chunk, so a repeated id makes the result false: ids a and a with one row a
     * give count 1 against size 2. Example with 1500 ids: counts 1000 and 499 sum to 1499, which
     * is not 1500, so false.
     */
    @Override
    public boolean entityExists(final Class clazz, List<String> ids) {
        Long entityCount = 0L;
        int fromIndex = 0;
        int toIndex = BATCH_LIST_SIZE;
        if (ids.size() <= BATCH_LIST_SIZE) {
            if (ids.isEmpty()) { // avoid query with empty parameter list
                return false;
            }
            Criteria criteria = getCurrentSession().createCriteria(clazz);
            criteria.add(Restrictions.in("id", ids));
            // The row-count projection makes uniqueResult return a Long count instead of entities.
            criteria.setProjection(Projections.rowCount());
            entityCount = (Long) criteria.uniqueResult();
        }

        else {
            do {
                List<String> subList = ids.subList(fromIndex, toIndex);
                Criteria criteria = getCurrentSession().createCriteria(clazz);
                criteria.add(Restrictions.in("id", subList));
                criteria.setProjection(Projections.rowCount());
                // Counts from each chunk are summed so the total can be compared with the full
                // list size after the loop.
                entityCount = entityCount + (Long) criteria.uniqueResult();
                fromIndex = toIndex;
                toIndex += BATCH_LIST_SIZE;
                if (toIndex > ids.size()) {
                    toIndex = ids.size();
                }
            } while (fromIndex < ids.size());
        }
        // The Long sum is narrowed to int for the comparison with the list size.
        return entityCount.intValue() == ids.size();
    }

    /**
     * The count comes from running the full id lookup and taking its size, so allowDuplicates
     * changes the count as well as the list.
     */
    @Override
    public Long getEntityIdCountForAccessPoint(final EntityType entityType, final String accessPointId,
                    final boolean allowDuplicates) {
        return (long) findEntityIdsForAccessPoint(entityType, accessPointId, allowDuplicates).size();
    }

    @Override
    public List<String> findEntityIdsForAccessPoint(EntityType entityType, String accessPointId, boolean allowDuplicates) {
        // Each listed type maps to its own query helper; ACCESSPOINT just returns the given id
        // when a Door with that id exists, and any other type gives an empty list.
        switch (entityType) {
            case AUTHORIZATION: return findAuthorizationIdsForAccessPoint(accessPointId, allowDuplicates);
            case SCHEDULE: return findScheduleIdsForAccessPoint(accessPointId, allowDuplicates);
            case DAYEXCEPTION: return findDayExceptionIdsForAccessPoint(accessPointId, allowDuplicates);
            case DAYEXCEPTIONGROUP: return findDayExceptionGroupIdsForAccessPoint(accessPointId, allowDuplicates);
            case DAYPERIOD: return findDayPeriodIdsForAccessPoint(accessPointId, allowDuplicates);
            case USER: return findUserIdsForAccessPoint(accessPointId, allowDuplicates);
            case ACCESSPOINT: if (entityExists(Door.class, accessPointId)) return Collections.singletonList(accessPointId); else return Collections.emptyList();
            case ACCESSPOINTMODE: return findAccessPointModeIdsForAccessPoint(accessPointId, allowDuplicates);
            default: return Collections.emptyList();
        }
    }


    /**
     * Combines groups reached through authorizations with those reached through access point
     * modes; the first list is a fresh ArrayList, so addAll on it works. Example: g1 and g2 from
     * authorizations plus g1 from modes give g1, g2, g1 with duplicates allowed, otherwise two ids
     * in HashSet order.
     */
    private List<String> findDayExceptionGroupIdsForAccessPoint(String accessPointId, boolean allowDuplicates) {
        List<String> list = findDayExceptionGroupIdsForAccessPointInternal(accessPointId, Authorization.class.getName());
        list.addAll(findDayExceptionGroupIdsForAccessPointInternal(accessPointId, AccessPointMode.class.getName()));
        Set<String> uniqueIds = new HashSet<String>();
        if (!allowDuplicates) {
            uniqueIds.addAll(list);
            return new ArrayList<String>(uniqueIds);
        }
        return list;

    }

    /*
     * find days exception group ids for given schedule container e.g authorization and accesspointmode
     */
    private List<String> findDayExceptionGroupIdsForAccessPointInternal(String accessPointId, String scheduleContainer) {
        Session session = getCurrentSession();
        List<String> dayExceptionGroupIds = new ArrayList<String>();
        // Selecting the collection path returns DayExceptionGroup entities, one per group for each
        // matching container and door row, so the loop below maps them to ids.
        StringBuilder queryString = new StringBuilder("select auth.schedule.dayExceptionGroups from ");
        queryString.append(scheduleContainer);
        queryString.append(" as auth inner join auth.doors as door where door.id = ?");
        Query query = session.createQuery(queryString.toString());
        query.setString(0, accessPointId);
        List<DayExceptionGroup> dayExceptionGroups = (List<DayExceptionGroup>) query.list();
        for (DayExceptionGroup dayExceptionGroup : dayExceptionGroups) {
            dayExceptionGroupIds.add(dayExceptionGroup.getId());
        }
        return dayExceptionGroupIds;
    }


    /**
     * Same combining rule as for day exception groups: authorization results first, then access
     * point mode results, deduplicated only when duplicates are not allowed.
     */
    private List<String> findDayExceptionIdsForAccessPoint(String accessPointId, boolean allowDuplicates) {
        List<String> list = findDayExceptionIdsForAccessPointInternal(accessPointId, Authorization.class.getName());
        list.addAll(findDayExceptionIdsForAccessPointInternal(accessPointId, AccessPointMode.class.getName()));
        Set<String> uniqueIds = new HashSet<String>();
        if (!allowDuplicates) {
            uniqueIds.addAll(list);
            return new ArrayList<String>(uniqueIds);
        }
        return list;
    }

    /*
     * find days exception ids for given schedule container e.g authorization and accesspointmode
     */
    private List<String> findDayExceptionIdsForAccessPointInternal(String accessPointId, String scheduleContainer) {
        Session session = getCurrentSession();
        // The join chain goes container, schedule, its groups, each group's exceptions, and the
        // container's doors, so an exception in two groups of the same schedule yields two rows.
        StringBuilder queryString = new StringBuilder("select dex.id from ");
        queryString.append(scheduleContainer);
        queryString.append(" as auth ");
        queryString.append("inner join auth.schedule as sched ");
        // The inner joins leave out schedules without day exception groups or exceptions, so no
        // id is null. The caller appends to the returned list, so it must be modifiable.
        queryString.append("inner join  sched.dayExceptionGroups as dexgroup ");
        queryString.append("inner join  dexgroup.dayExceptions dex ");
        queryString.append("inner join auth.doors as door where door.id = ? ");
        Query query = session.createQuery(queryString.toString());
        query.setString(0, accessPointId);

        return (List<String>) query.list();
    }

    /**
     * Only access point modes are searched here, matching modes whose doors collection contains
     * the given id.
     */
    private List<String> findAccessPointModeIdsForAccessPoint(String accessPointId, boolean allowDuplicates) {
        Session session = getCurrentSession();
        Set<String> uniqueIds = new HashSet<String>();
        Query query = session.createQuery("select apm.id from " + AccessPointMode.class.getName()
                        + " as apm where ? in elements(apm.doors)");
        query.setString(0, accessPointId);
        List<String> list = (List<String>) query.list();
        if (!allowDuplicates) {
            uniqueIds.addAll(list);
            return new ArrayList<String>(uniqueIds);
        }
        return list;
    }

    /**
     * Day periods are gathered from both container types in the same way as the day exception
     * lookups.
     */
    private List<String> findDayPeriodIdsForAccessPoint(String accessPointId, boolean allowDuplicates) {
        List<String> list = findDayPeriodIdsForAccessPointInternal(accessPointId, Authorization.class.getName());
        list.addAll(findDayPeriodIdsForAccessPointInternal(accessPointId, AccessPointMode.class.getName()));
        Set<String> uniqueIds = new HashSet<String>();
        if (!allowDuplicates) {
            uniqueIds.addAll(list);
            return new ArrayList<String>(uniqueIds);
        }
        return list;
    }

    /*
     * find day period ids for given schedule container e.g authorization and accesspointmode
     */
    private List<String> findDayPeriodIdsForAccessPointInternal(String accessPointId, String scheduleContainer) {
        Session session = getCurrentSession();
        List<String> dayPeriodIds = new ArrayList<String>();
        // Like the group query, the collection path returns DayPeriod entities, which the loop
        // below turns into ids.
        StringBuilder queryString = new StringBuilder("select auth.schedule.dayPeriods from ");
        queryString.append(scheduleContainer);
        queryString.append(" as auth ");
        queryString.append("inner join auth.doors as door where door.id = ?");
        Query query = session.createQuery(queryString.toString());
        query.setString(0, accessPointId);
        List<DayPeriod> dayPeriods = (List<DayPeriod>) query.list();
        for (DayPeriod dayPeriod : dayPeriods) {
            dayPeriodIds.add(dayPeriod.getId());
        }
        return dayPeriodIds;
    }

    /**
     * Authorizations are matched when the given id is among the elements of their doors
     * collection, giving one row per matching authorization.
     */
    private List<String> findAuthorizationIdsForAccessPoint(String accessPointId, boolean allowDuplicates) {
        Session session = getCurrentSession();
        Set<String> uniqueIds = new HashSet<String>();
        Query query = session.createQuery("select auth.id from " + Authorization.class.getName()
                        + " as auth where ? in elements(auth.doors)");
        query.setString(0, accessPointId);
        List<String> list = (List<String>) query.list();
        if (!allowDuplicates) {
            uniqueIds.addAll(list);
            return new ArrayList<String>(uniqueIds);
        }
        return list;
    }

    /**
     * A schedule used by both an authorization and an access point mode on this door appears twice
     * when duplicates are allowed.
     */
    private List<String> findScheduleIdsForAccessPoint(String accessPointId, boolean allowDuplicates) {
        List<String> list = findScheduleIdsForAccessPointInternal(accessPointId, Authorization.class.getName());
        list.addAll(findScheduleIdsForAccessPointInternal(accessPointId, AccessPointMode.class.getName()));
        Set<String> uniqueIds = new HashSet<String>();
        if (!allowDuplicates) {
            uniqueIds.addAll(list);
            return new ArrayList<String>(uniqueIds);
        }
        return list;
    }

    /*
     * find schedule ids for given schedule container e.g authorization and accesspointmode
     */
    @SuppressWarnings("unchecked")
    private List<String> findScheduleIdsForAccessPointInternal(String accessPointId, String scheduleContainer) {
        Session session = getCurrentSession();
        // Selects only the schedule id through the container's schedule association, one row per
        // container and matching door.
        StringBuilder queryString = new StringBuilder("select a.schedule.id from ");
        queryString.append(scheduleContainer);
        queryString.append(" a ");
        queryString.append("inner join a.doors as door where door.id = ?");
        Query query = session.createQuery(queryString.toString());
        query.setString(0, accessPointId);
        List<String> list = query.list();
        return list;
    }

    /**
     * Selects the userId property through each authorization on the door, so a user in two such
     * authorizations yields two rows unless duplicates are removed.
     */
    private List<String> findUserIdsForAccessPoint(String accessPointId, boolean allowDuplicates) {
        Session session = getCurrentSession();
        Set<String> uniqueIds = new HashSet<String>();
        Query query =
                        session.createQuery("select user.userId from " + Authorization.class.getName() + " auth inner join auth.doors as door"
                                        + " inner join auth.users as user where door.id = ?");
        query.setString(0, accessPointId);
        List<String> list = (List<String>) query.list();
        if (!allowDuplicates) {
            uniqueIds.addAll(list);
            return new ArrayList<String>(uniqueIds);
        }
        return list;
    }

    @Override
    public boolean userAlreadyExists(String userId, Credential primaryCredential) {
        // Counts credential rows with dsr_idx 0 that belong to a different user and have the same
        // format; more conditions are added below depending on the format.
        StringBuilder duplicateUserSqlQuery = new StringBuilder("SELECT count(1) FROM assaabloy_core_usercredential ");
        duplicateUserSqlQuery.append("WHERE dsr_idx = 0 AND dsr_userid <> ? AND ");
        duplicateUserSqlQuery.append("dsr_format = '").append(primaryCredential.getFormat()).append("'");
        String cardNumber = null;
        String facilityCode = null;

        // Chooses which values to compare. Formats in the first group use the string value,
        // PROX_H_10302 uses the long value, and the last group adds the facility code. Example:
        // PROX_H_10301 with value 12345 and facility 7 gives card number 12345 and facility code
        // 7. A format not listed leaves both null, so only the format and user filters apply.
        switch (primaryCredential.getFormat()) {
            case PIN_CODE:
            case MAGNETIC_TRACK_2:
            case PROX_RAW:
            case PIV_200_BCD_MSB:
            case PIV_128_BCD_MSB:
            case PIV_64_BCD_MSB:
            case PIV_40_BCD_MSB:
            case PIV_75:
                cardNumber = primaryCredential.getCredentialValueAsString();
                break;

            case PROX_H_10302:
                cardNumber = String.valueOf(primaryCredential.getCredentialValueAsLong());
                break;
            case PROX_H_10301:
            case HID_33_BIT_PROPRIETARY:
            case HID_34_BIT_PROPRIETARY:
            case CORPORATE_1000:
            case CORPORATE_1000_48:
            case PROX_H_10304:
            case U_1000_56:
                cardNumber = String.valueOf(primaryCredential.getCredentialValueAsLong());
                facilityCode = String.valueOf(primaryCredential.getFacilityCode());
                break;

        }

        // One encryptor encrypts both values, so the conditions compare encrypted text with what
        // the columns hold.
        PBEStringEncryptor stringEncryptor = DSRDatabaseEncryption.getPBEStringEncryptor();
        if (cardNumber != null) {
            String encryptedCardNumber = stringEncryptor.encrypt(cardNumber);
            // The encrypted card number may match either the int-value column or the string-value
            // column.
            duplicateUserSqlQuery.append(" AND (dsr_intvalue = '").append(encryptedCardNumber);
            duplicateUserSqlQuery.append("' OR dsr_stringvalue ='").append(encryptedCardNumber).append("' ) ");
        }
        if (facilityCode != null) {
            String encryptedfacilityCode = stringEncryptor.encrypt(facilityCode);
            duplicateUserSqlQuery.append(" AND dsr_facilitycode = '").append(encryptedfacilityCode).append("'");
        }
        Query duplicateUserQuery = getCurrentSession().createSQLQuery(duplicateUserSqlQuery.toString());
        // The user id is the only positional parameter, the dsr_userid <> ? filter, so the given
        // user's own credential is never counted.
        duplicateUserQuery.setString(0, String.valueOf(userId));
        // The count is converted through its string form, so any numeric type the driver returns
        // for count(1) can be read; any count above zero means a match.
        Integer duplicateUserCount = new Integer(duplicateUserQuery.uniqueResult().toString());
        return duplicateUserCount > 0;
    }

    @Override
    public List<Door> findAccessPoints(List<String> accessPointIds) {
        // The capacity is only a preallocation; an empty id list gives back an empty list without
        // a query.
        List<Door> accessPoints = new ArrayList<Door>(accessPointIds.size() + 1);
        getDataInChunks(accessPointIds, Door.class, accessPoints);
        return accessPoints;
    }

    /*
     * Returns the board serial number record whose lock id is the given access point id
     */
    @Override
    public BoardSerialNumber getBoardSerialNumberUsingAccessPointId(String accessPointId) {
        // Matches on lockId; uniqueResult gives null when no row matches and throws when more than
        // one does.
        Session session = getCurrentSession();
        Criteria criteria = session.createCriteria(BoardSerialNumber.class);
        criteria.add(Restrictions.eq("lockId", accessPointId));
        criteria.uniqueResult();
        return (BoardSerialNumber) criteria.uniqueResult();
    }

    /*
     * Returns all schedules
     */
    @Override
    public List<Schedule> findAllSchedules() {
        // Despite the variable name, this is HQL over the Schedule entity, and it loads every
        // schedule.
        StringBuilder sqlQueryString = new StringBuilder("select schedule from "
                        + Schedule.class.getName()
                        + " schedule");
        Query query = getCurrentSession().createQuery(sqlQueryString.toString());
        return (List<Schedule>) query.list();
    }

    /*
     * Returns all users
     */
    @Override
    public List<User> findAllUsers() {
        // HQL naming the User entity by its fully qualified class name, returning every user
        // entity.
        StringBuilder sqlQueryString = new StringBuilder("select user from com.assaabloy.shared.dsr.model.internal.User user");
        Query query = getCurrentSession().createQuery(sqlQueryString.toString());
        return (List<User>) query.list();
    }
}
