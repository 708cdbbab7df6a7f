/*
 * Answers the provisioning queries by building HQL over three shapes of join: authorizations with
 * their doors, authorizations with doors and users, and access point modes with their doors.
 * Single-entity lookups go through one helper that turns a null or unknown id into
 * UnknownIdentityException, while the list queries return Hibernate results as they come. The bulk
 * readers gather (door id, value) rows into maps keyed by door id. The delta methods read only
 * stored rows, so what they return depends on being called before the changed authorization is
 * written.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.AccessControllerRepository;
import com.assaabloy.shared.dsr.dao.AccessPointDetail;
import com.assaabloy.shared.dsr.dao.ScheduleDetails;
import com.assaabloy.shared.dsr.dao.UserDetails;
import com.assaabloy.shared.dsr.exception.UnknownIdentityException;
import com.assaabloy.shared.dsr.model.external.EntityType;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.SerialNumberStatus;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.stg.commons.collections.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hibernate implementation of the provisioning data reads. Runs in the caller's transaction, or
 * in its own read-only one (the entities are mapped eagerly, so they can be read after it). An
 * access point has a user (a schedule) when one of the authorizations listing the door lists the
 * user (uses the schedule); access point modes add their schedules too. An unknown id is not a
 * failure of the caller's transaction.
 */
@Transactional(readOnly = true, noRollbackFor = UnknownIdentityException.class)
public class AccessControllerRepositoryImpl implements AccessControllerRepository {

    /**
     * Shared FROM clauses. The aliases a, d, u and m are fixed here, and every query appended to
     * them refers to these names, so renaming one means changing all the suffixes.
     */
    private static final String AUTH_DOOR = "from Authorization a join a.doors d";
    private static final String AUTH_DOOR_USER = AUTH_DOOR + " join a.users u";
    private static final String MODE_DOOR = "from AccessPointMode m join m.doors d";

    private final SessionFactory sessionFactory;

    public AccessControllerRepositoryImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    private Query query(String hql) {
        return session().createQuery(hql);
    }

    // Single entities

    @Override
    public User getUserById(String userId) {
        return (User) get(User.class, userId, EntityType.USER);
    }

    @Override
    public Schedule getScheduleById(String scheduleId) {
        return (Schedule) get(Schedule.class, scheduleId, EntityType.SCHEDULE);
    }

    @Override
    public Authorization getAuthorizationById(String authorizationId) {
        return (Authorization) get(Authorization.class, authorizationId, EntityType.AUTHORIZATION);
    }

    @Override
    public AccessPointMode getAccessPointModeById(String accessPointModeId) {
        return (AccessPointMode) get(AccessPointMode.class, accessPointModeId, EntityType.ACCESSPOINTMODE);
    }

    @Override
    public Door getAccessPointById(String accessPointId) {
        return (Door) get(Door.class, accessPointId, EntityType.ACCESSPOINT);
    }

    /**
     * Shared by the five getters: a null id is reported the same way as an id with no stored row,
     * without querying.
     */
    private Object get(Class<?> entityClass, String id, EntityType entityType) {
        Object entity = id == null ? null : session().get(entityClass, id);
        if (entity == null) {
            throw new UnknownIdentityException(id, entityType);
        }
        return entity;
    }

    /**
     * The pending change only: once the lock reports it done, it is no longer asked for.
     */
    @Override
    public BoardSerialNumber getModifiedSerialNumberForDoor(String accessPointId) {
        // The door's id is matched against lockId. Several pending rows may exist, and there is no
        // ordering, so which single one comes back is not fixed.
        List<?> changes = query("from BoardSerialNumber b where b.lockId = :lockId and b.synchStatus = :status")
                .setParameter("lockId", accessPointId).setParameter("status", SerialNumberStatus.PENDING)
                .setMaxResults(1).list();
        // Returns null, not an exception, when nothing is pending.
        return changes.isEmpty() ? null : (BoardSerialNumber) changes.get(0);
    }

    // Authorizations

    @Override
    @SuppressWarnings("unchecked")
    public List<Authorization> getAuthorizationsForUser(User user) {
        // The user is matched by its getId() against the joined users' userId; distinct keeps each
        // authorization once, whatever the join yields.
        return query("select distinct a from Authorization a join a.users u where u.userId = :userId")
                .setParameter("userId", user.getId()).list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Authorization> getAuthorizationsForSchedule(Schedule schedule) {
        // No join, so each authorization appears once; one whose schedule is unset never matches.
        return query("from Authorization a where a.schedule.id = :scheduleId")
                .setParameter("scheduleId", schedule.getId()).list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Authorization> getAuthorizationsForDoor(String accessPointId) {
        // distinct removes the repeats a join can produce; an unknown door id gives an empty list,
        // not an exception.
        return query("select distinct a " + AUTH_DOOR + " where d.id = :doorId")
                .setParameter("doorId", accessPointId).list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getDoorIdsByAuthorization(String authorizationId) {
        // An unknown authorization gives an empty list rather than UnknownIdentityException.
        return query("select d.id " + AUTH_DOOR + " where a.id = :authId").setParameter("authId", authorizationId).list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getAllAuthIdsWithEmptyUsersOrEmptyAccessPoints() {
        // size() counts collection members in HQL. These authorizations match none of the
        // inner-join queries in this class, because the join drops them.
        return query("select a.id from Authorization a where size(a.users) = 0 or size(a.doors) = 0").list();
    }

    @Override
    public String getAuthorizationForDoorAndUser(String accessPointId, String userId) {
        // Returns any one authorization id granting the user at the door, or null. When several
        // do, which one comes back is not fixed.
        List<?> ids = query("select a.id " + AUTH_DOOR_USER + " where d.id = :doorId and u.userId = :userId")
                .setParameter("doorId", accessPointId).setParameter("userId", userId).setMaxResults(1).list();
        return ids.isEmpty() ? null : (String) ids.get(0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<String> getUserToBeRemovedForAuth(String authorizationId, String accessPointId) {
        // Lists the users of this authorization at this door that no other authorization grants at
        // the same door, that is, the users who would lose that door without it. Example: U1 and
        // U2 through A at D, with U2 also through B at D, gives [U1].
        return query("select distinct u.userId " + AUTH_DOOR_USER + " where a.id = :authId and d.id = :doorId"
                + " and u.userId not in (select u2.userId from Authorization a2 join a2.doors d2 join a2.users u2"
                + " where a2.id <> :authId and d2.id = :doorId)")
                .setParameter("authId", authorizationId).setParameter("doorId", accessPointId).list();
    }

    // Schedules

    @Override
    @SuppressWarnings("unchecked")
    public Set<String> doorsAffectedBy(Schedule schedule) {
        // An insertion-ordered set, so authorization doors come first, and a door reached through
        // both an authorization and a mode appears once.
        Set<String> doorIds = new LinkedHashSet<>();
        doorIds.addAll(query("select distinct d.id " + AUTH_DOOR + " where a.schedule.id = :scheduleId")
                .setParameter("scheduleId", schedule.getId()).list());
        doorIds.addAll(query("select distinct d.id " + MODE_DOOR + " where m.schedule.id = :scheduleId")
                .setParameter("scheduleId", schedule.getId()).list());
        return doorIds;
    }

    @Override
    public long countScheduleUsagesInDoor(String accessPointId, Schedule schedule) {
        // Adds two separate counts, so a door using the schedule through one authorization and one
        // mode gives 2; each count is distinct by entity id.
        return count(AUTH_DOOR + " where d.id = :doorId and a.schedule.id = :scheduleId", "a", accessPointId, schedule)
                + count(MODE_DOOR + " where d.id = :doorId and m.schedule.id = :scheduleId", "m", accessPointId, schedule);
    }

    /**
     * Both HQL strings passed in must bind the same two parameter names, doorId and scheduleId,
     * which this helper sets.
     */
    private long count(String from, String alias, String accessPointId, Schedule schedule) {
        Number count = (Number) query("select count(distinct " + alias + ".id) " + from)
                .setParameter("doorId", accessPointId).setParameter("scheduleId", schedule.getId()).uniqueResult();
        // A missing result is read as zero.
        return count == null ? 0 : count.longValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<Schedule> getSchedulesForAccessPoint(String accessPointId) {
        // A HashSet drops a schedule reached twice; unlike doorsAffectedBy, no order is kept.
        Set<Schedule> schedules = new HashSet<>();
        schedules.addAll(query("select distinct a.schedule " + AUTH_DOOR + " where d.id = :doorId")
                .setParameter("doorId", accessPointId).list());
        schedules.addAll(query("select distinct m.schedule " + MODE_DOOR + " where d.id = :doorId")
                .setParameter("doorId", accessPointId).list());
        return schedules;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Schedule> getSchedulesForDayPeriod(String dayPeriodId) {
        // Reverse lookup through the collection join; distinct keeps each schedule once even when
        // it joins several matching rows.
        return query("select distinct s from Schedule s join s.dayPeriods p where p.id = :id")
                .setParameter("id", dayPeriodId).list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Schedule> getSchedulesForDayExceptionGroup(String dayExceptionGroupId) {
        // Same reverse lookup as for day periods, here through the schedule's day exception
        // groups.
        return query("select distinct s from Schedule s join s.dayExceptionGroups g where g.id = :id")
                .setParameter("id", dayExceptionGroupId).list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<DayExceptionGroup> getDayExceptionGroupForDayException(String dayExceptionId) {
        // Finds the groups holding the day exception; distinct keeps each group once.
        return query("select distinct g from DayExceptionGroup g join g.dayExceptions e where e.id = :id")
                .setParameter("id", dayExceptionId).list();
    }

    // Access point details

    /**
     * The doors of the authorization and, when it is stored, those of its stored version.
     */
    @Override
    public Collection<AccessPointDetail> getAccessPointDetailsForAffectedAccessPoints(Authorization authorization) {
        // The new door list goes first, then any doors the stored version had, so doors being
        // dropped from the authorization get a detail too. Example: stored {D1, D2} and incoming
        // {D2, D3} give D2, D3, D1.
        Set<String> doorIds = new LinkedHashSet<>(authorization.getDoors());
        // Null when the authorization has not been stored, and then only its own doors count.
        Authorization stored = (Authorization) session().get(Authorization.class, authorization.getId());
        if (stored != null) {
            doorIds.addAll(stored.getDoors());
        }
        return details(doorIds);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<AccessPointDetail> getAccessPointDetailsByUser(User user) {
        // Every door that any authorization of the user reaches; an unknown user gives an empty
        // collection.
        List<String> doorIds = query("select distinct d.id " + AUTH_DOOR_USER + " where u.userId = :userId")
                .setParameter("userId", user.getId()).list();
        return details(doorIds);
    }

    /**
     * The stored door's detail; one with the given door when it is not stored.
     */
    @Override
    public AccessPointDetail getAccessPointDetailByAccessPoint(Door accessPoint) {
        // Reuses the bulk reader with one id, so an unstored door yields an empty result and falls
        // through to the fallback below.
        Collection<AccessPointDetail> details = details(Collections.singleton(accessPoint.getId()));
        if (!details.isEmpty()) {
            return details.iterator().next();
        }
        // The fallback detail carries fresh, empty, mutable lists.
        return new AccessPointDetail(accessPoint, new ArrayList<Authorization>(), new ArrayList<AccessPointMode>());
    }

    /**
     * One detail for each stored door among the ids, in their order.
     */
    @SuppressWarnings("unchecked")
    private Collection<AccessPointDetail> details(Collection<String> doorIds) {
        // Returns before querying when there are no ids, so no in clause is built with an empty
        // parameter list.
        if (doorIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The keys are pre-filled with null in the caller's order, so the result follows that
        // order whatever order the Door query returns. Ids with no stored door stay null and are
        // skipped at the end.
        Map<String, Door> doors = new LinkedHashMap<>();
        for (String doorId : doorIds) {
            doors.put(doorId, null);
        }
        // One query per kind of data covers all the doors, instead of one query per door.
        for (Door door : (List<Door>) query("from Door d where d.id in (:ids)").setParameterList("ids", doorIds).list()) {
            doors.put(door.getId(), door);
        }
        Map<String, List<Authorization>> authorizations = new HashMap<>();
        for (Object[] row : (List<Object[]>) query("select d.id, a " + AUTH_DOOR + " where d.id in (:ids)")
                .setParameterList("ids", doorIds).list()) {
            // Each (door id, authorization) row adds the authorization to that door's list, so one
            // authorization listing three of the doors lands in three lists.
            authorizations.computeIfAbsent((String) row[0], id -> new ArrayList<>()).add((Authorization) row[1]);
        }
        Map<String, List<AccessPointMode>> modes = new HashMap<>();
        for (Object[] row : (List<Object[]>) query("select d.id, m " + MODE_DOOR + " where d.id in (:ids)")
                .setParameterList("ids", doorIds).list()) {
            // The same grouping for access point modes.
            modes.computeIfAbsent((String) row[0], id -> new ArrayList<>()).add((AccessPointMode) row[1]);
        }
        List<AccessPointDetail> details = new ArrayList<>();
        for (Map.Entry<String, Door> door : doors.entrySet()) {
            if (door.getValue() != null) {
                // A stored door with no authorization or mode still gets a detail, with empty
                // lists.
                details.add(new AccessPointDetail(door.getValue(),
                        authorizations.getOrDefault(door.getKey(), new ArrayList<Authorization>()),
                        modes.getOrDefault(door.getKey(), new ArrayList<AccessPointMode>())));
            }
        }
        return details;
    }

    @Override
    public Map<String, Set<String>> getSchedulesOfAccessPoints(Set<String> accessPointIds) {
        // Authorization schedules come first, then mode schedules are merged in per door, and a
        // door reached only through modes gets a new set. Example: S1 through an authorization and
        // S2 through a mode at D1 give D1 -> {S1, S2}.
        Map<String, Set<String>> schedules = byDoor("select d.id, a.schedule.id " + AUTH_DOOR + " where d.id in (:ids)",
                accessPointIds);
        for (Map.Entry<String, Set<String>> modeSchedules : byDoor("select d.id, m.schedule.id " + MODE_DOOR
                + " where d.id in (:ids)", accessPointIds).entrySet()) {
            schedules.computeIfAbsent(modeSchedules.getKey(), id -> new HashSet<>()).addAll(modeSchedules.getValue());
        }
        return schedules;
    }

    @Override
    public Map<String, Set<String>> getUsersForAccessPoints(Set<String> accessPointIds) {
        // User ids per door; a door with no authorized user has no key.
        return byDoor("select d.id, u.userId " + AUTH_DOOR_USER + " where d.id in (:ids)", accessPointIds);
    }

    @Override
    public Map<String, Set<String>> getAllAuthorizationsForAccessPoints(Set<String> accessPointIds) {
        return byDoor("select d.id, a.id " + AUTH_DOOR + " where d.id in (:ids)", accessPointIds);
    }

    /**
     * The (door id, value) rows of the query over the doors, gathered by door id.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Set<String>> byDoor(String hql, Collection<String> accessPointIds) {
        // Always a new HashMap, so callers such as getSchedulesOfAccessPoints can add to it. A
        // door with no rows has no key, and a null or empty id set returns the map empty without a
        // query.
        Map<String, Set<String>> values = new HashMap<>();
        if (accessPointIds == null || accessPointIds.isEmpty()) {
            return values;
        }
        for (Object[] row : (List<Object[]>) query(hql).setParameterList("ids", accessPointIds).list()) {
            // The sets drop duplicates: a user granted at a door by two authorizations appears
            // once.
            values.computeIfAbsent((String) row[0], id -> new HashSet<>()).add((String) row[1]);
        }
        return values;
    }

    /**
     * Every one of the users has an entry, empty when it has no authorization at the doors.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, UserDetails> getUsersDetailsForAccessPoints(Set<String> userIds, Set<String> accessPointIds) {
        Map<String, UserDetails> details = new HashMap<>();
        // The entries are made before the early return, so even with no doors every requested user
        // maps to an empty UserDetails.
        for (String userId : userIds) {
            details.put(userId, new UserDetails());
        }
        if (userIds.isEmpty() || accessPointIds == null || accessPointIds.isEmpty()) {
            return details;
        }
        for (Object[] row : (List<Object[]>) query("select u.userId, d.id, a.id " + AUTH_DOOR_USER
                + " where u.userId in (:userIds) and d.id in (:doorIds)")
                .setParameterList("userIds", userIds).setParameterList("doorIds", accessPointIds).list()) {
            // row[0] always comes from the requested userIds because of the in clause, so the get
            // here finds an entry. Each row records one (door, authorization) pair for that user.
            details.get((String) row[0]).addUserAuthorization((String) row[1], (String) row[2]);
        }
        return details;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ScheduleDetails getScheduleDetailsForAccessPoints(String scheduleId, Set<String> accessPointIds) {
        // Both kinds of use go into one ScheduleDetails, authorizations first and then access
        // point modes; with no doors, the result is an empty object, never null.
        ScheduleDetails details = new ScheduleDetails();
        if (accessPointIds == null || accessPointIds.isEmpty()) {
            return details;
        }
        for (Object[] row : (List<Object[]>) query("select d.id, a.id " + AUTH_DOOR
                + " where a.schedule.id = :scheduleId and d.id in (:ids)")
                .setParameter("scheduleId", scheduleId).setParameterList("ids", accessPointIds).list()) {
            details.addScheduleAuthorization((String) row[0], (String) row[1]);
        }
        for (Object[] row : (List<Object[]>) query("select d.id, m.id " + MODE_DOOR
                + " where m.schedule.id = :scheduleId and d.id in (:ids)")
                .setParameter("scheduleId", scheduleId).setParameterList("ids", accessPointIds).list()) {
            details.addScheduleAccessPointMode((String) row[0], (String) row[1]);
        }
        return details;
    }

    // Deltas

    /**
     * Asked before the authorization being changed is stored: a user loses a door when only one
     * stored authorization (the changed one) gives it access there. Doors with no such user have
     * no entry.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Set<String>> getRemoveDelta(Set<String> accessPointIds, Set<String> userIds) {
        Map<String, Set<String>> delta = new HashMap<>();
        if (accessPointIds == null || accessPointIds.isEmpty() || userIds == null || userIds.isEmpty()) {
            return delta;
        }
        // A (door, user) pair that no stored authorization grants produces no row, so it never
        // enters this delta.
        for (Object[] row : (List<Object[]>) query("select d.id, u.userId, count(distinct a.id) " + AUTH_DOOR_USER
                + " where d.id in (:doorIds) and u.userId in (:userIds) group by d.id, u.userId")
                .setParameterList("doorIds", accessPointIds).setParameterList("userIds", userIds).list()) {
            // Example: U1 granted at D1 only by A counts 1, giving D1 -> {U1}; U2 granted at D1 by
            // A and B counts 2 and is left out.
            if (((Number) row[2]).longValue() == 1) {
                delta.computeIfAbsent((String) row[0], id -> new HashSet<>()).add((String) row[1]);
            }
        }
        return delta;
    }

    /**
     * Asked before the authorization is stored: each (door, user) pair of the authorization that
     * no stored authorization gives yet, by door then user.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Pair<String, String>> getAddDelta(Authorization authorization) {
        List<Pair<String, String>> delta = new ArrayList<>();
        // The authorization holds its doors and users as id sets; when either set is empty, there
        // are no pairs.
        Set<String> doorIds = authorization.getDoors();
        Set<String> userIds = authorization.getUsers();
        if (doorIds.isEmpty() || userIds.isEmpty()) {
            return delta;
        }
        Map<String, Set<String>> stored = new HashMap<>();
        // Loads every stored (door, user) grant among these ids from any authorization, including
        // this authorization's own stored rows if it was stored before.
        for (Object[] row : (List<Object[]>) query("select d.id, u.userId " + AUTH_DOOR_USER
                + " where d.id in (:doorIds) and u.userId in (:userIds)")
                .setParameterList("doorIds", doorIds).setParameterList("userIds", userIds).list()) {
            stored.computeIfAbsent((String) row[0], id -> new HashSet<>()).add((String) row[1]);
        }
        // Takes the cross product of doors and users, minus the stored grants. Example: doors {D1,
        // D2}, users {U1} and a stored D1-U1 give [(D2, U1)].
        for (String doorId : doorIds) {
            Set<String> storedUsers = stored.getOrDefault(doorId, new HashSet<String>());
            for (String userId : userIds) {
                if (!storedUsers.contains(userId)) {
                    delta.add(new Pair<>(doorId, userId));
                }
            }
        }
        return delta;
    }
}
