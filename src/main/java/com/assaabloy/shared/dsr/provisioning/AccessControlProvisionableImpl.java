/*
 * Persists provisioning entities through the Hibernate session bound to the current transaction:
 * plain adds use save, modifies use merge, and single removals load the entity before deleting it.
 * Bulk removals of entities that others point at first clear those links, then flush, then delete,
 * so the referencing rows are gone from the database before their target is. Predefined schedules,
 * those with a scheduleType, survive the remove-all calls, and the one for a type is created on
 * first request.
 */
package com.assaabloy.shared.dsr.provisioning;

import com.assaabloy.shared.dsr.exception.UnknownIdentityException;
import com.assaabloy.shared.dsr.model.external.EntityType;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.Cardholder;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.ImportedAuthorization;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.endpoint.CommunicationEndpoint;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.model.internal.schedule.ScheduleType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hibernate implementation. Several callers have no transaction of their own, so every method
 * runs in one (joining the caller's when there is one). An unknown id changes nothing, so it does
 * not fail the caller's transaction (ProvisioningServiceImpl.modifyCardholder adds instead).
 */
@Transactional(noRollbackFor = UnknownIdentityException.class)
public class AccessControlProvisionableImpl implements AccessControlProvisionable {

    private static final Logger LOGGER = LogManager.getLogger(AccessControlProvisionableImpl.class);

    private final SessionFactory sessionFactory;

    public AccessControlProvisionableImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    /**
     * Saves one entity at a time in iteration order; nothing is flushed here, so a duplicate id or
     * constraint failure shows up at the next flush or at commit.
     */
    private void saveAll(Collection<?> entities) {
        Session session = session();
        for (Object entity : entities) {
            session.save(entity);
        }
    }

    /**
     * Loads first so that an unknown id gives UnknownIdentityException instead of a silent no-op;
     * because of the class's noRollbackFor, that exception leaves the surrounding transaction able
     * to commit.
     */
    private void removeById(Class<?> entityClass, String id, EntityType entityType) {
        Object entity = session().get(entityClass, id);
        if (entity == null) {
            throw new UnknownIdentityException(id, entityType);
        }
        session().delete(entity);
    }

    /**
     * Deletes each loaded entity through the session rather than with a bulk delete query, so the
     * mapped cascades run for each one; an empty table leaves nothing to do.
     */
    private void removeAll(Class<?> entityClass) {
        Session session = session();
        for (Object entity : session.createCriteria(entityClass).list()) {
            session.delete(entity);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Authorization> authorizationsOfUser(String userId) {
        // distinct is needed because the join yields one row per matching user entry of an
        // authorization.
        return session().createQuery("select distinct a from Authorization a join a.users u where u.userId = :userId")
                .setParameter("userId", userId).list();
    }

    // Users and cardholders

    @Override
    public void addUser(User user) {
        session().save(user);
    }

    @Override
    public void modifyUser(User user) {
        session().merge(user);
    }

    @Override
    public void removeUserById(String userId) {
        removeById(User.class, userId, EntityType.USER);
    }

    @Override
    public void removeUserCascading(String userId) {
        // The authorizations are managed entities, so removing the id from them is written at
        // flush, together with the user's delete.
        for (Authorization authorization : authorizationsOfUser(userId)) {
            authorization.removeUsers(Collections.singletonList(userId));
        }
        // An unknown user matched no authorization above, so nothing was changed before this
        // throws.
        removeUserById(userId);
    }

    @Override
    public void bulkAddUser(List<User> users) {
        saveAll(users);
    }

    @Override
    public void removeAllUsers() {
        removeAll(User.class);
    }

    /**
     * Also takes every user out of the authorizations that held it.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void removeAllUser() {
        for (Authorization authorization : (List<Authorization>) session().createCriteria(Authorization.class).list()) {
            // The users are copied into a new list first, so removeUsers is not handed the very
            // collection it empties.
            authorization.removeUsers(new ArrayList<>(authorization.getUsers()));
        }
        removeAll(User.class);
    }

    @Override
    public void addCardholder(Cardholder cardholder) {
        session().save(cardholder);
    }

    @Override
    public void modifyCardholder(Cardholder cardholder) {
        // Checked first because merge on its own would insert an unknown cardholder instead of
        // failing.
        if (session().get(Cardholder.class, cardholder.getId()) == null) {
            throw new UnknownIdentityException(cardholder.getId(), EntityType.CARDHOLDER);
        }
        session().merge(cardholder);
    }

    @Override
    public void removeCardholder(Cardholder cardholder) {
        removeById(Cardholder.class, cardholder.getId(), EntityType.CARDHOLDER);
    }

    // Schedules and their time data

    @Override
    public void addSchedule(Schedule schedule) {
        session().save(schedule);
    }

    @Override
    public void modifySchedule(Schedule schedule) {
        session().merge(schedule);
    }

    @Override
    public void removeScheduleById(String scheduleId) {
        removeById(Schedule.class, scheduleId, EntityType.SCHEDULE);
    }

    @Override
    public void bulkAddSchedule(List<Schedule> schedules) {
        saveAll(schedules);
    }

    /**
     * Removes the schedules made by clients; the predefined ones stay.
     */
    @Override
    public void removeAllSchedules() {
        Session session = session();
        // A null scheduleType marks a schedule made by a client; getPredefinedSchedule only
        // creates schedules that have a type.
        for (Object schedule : session.createCriteria(Schedule.class).add(Restrictions.isNull("scheduleType")).list()) {
            session.delete(schedule);
        }
    }

    /**
     * Removes the schedules made by clients with the authorizations and access point modes that
     * use them; the predefined schedules stay.
     */
    @Override
    public void removeAllSchedule() {
        Session session = session();
        for (String holder : new String[] {"Authorization", "AccessPointMode"}) {
            // The entity names are fixed strings, so the concatenated HQL selects, for example,
            // every Authorization whose schedule has no scheduleType.
            for (Object entity : session.createQuery("select x from " + holder + " x where x.schedule.scheduleType is null")
                    .list()) {
                session.delete(entity);
            }
        }
        // Sends the holders' deletes to the database before the schedules they point at are
        // deleted.
        session.flush();
        removeAllSchedules();
    }

    @Override
    public Schedule getPredefinedSchedule(ScheduleType scheduleType) {
        // uniqueResult throws NonUniqueResultException if two schedules share the type, so this
        // relies on there being at most one per type.
        Schedule schedule = (Schedule) session().createCriteria(Schedule.class)
                .add(Restrictions.eq("scheduleType", scheduleType)).uniqueResult();
        if (schedule == null) {
            // ALWAYS_ON always gets the fixed Schedule.ALWAYS_ON_ID; every other type gets a
            // random UUID, so its id differs from one database to the next.
            String id = scheduleType == ScheduleType.ALWAYS_ON ? Schedule.ALWAYS_ON_ID : UUID.randomUUID().toString();
            schedule = new Schedule(id, scheduleType, new HashSet<DayPeriod>(), new HashSet<DayExceptionGroup>());
            session().save(schedule);
            LOGGER.info("Created predefined schedule {} with id {}", scheduleType, id);
        }
        return schedule;
    }

    @Override
    public void addDayPeriod(DayPeriod dayPeriod) {
        session().save(dayPeriod);
    }

    @Override
    public void modifyDayPeriod(DayPeriod dayPeriod) {
        session().merge(dayPeriod);
    }

    @Override
    public void removeDayPeriod(String dayPeriodId) {
        removeById(DayPeriod.class, dayPeriodId, EntityType.DAYPERIOD);
    }

    @Override
    public void bulkAddDayPeriod(List<DayPeriod> dayPeriods) {
        saveAll(dayPeriods);
    }

    /**
     * Also takes the day periods out of the schedules that use them.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void removeAllDayPeriod() {
        for (Schedule schedule : (List<Schedule>) session().createCriteria(Schedule.class).list()) {
            // Unlinks the day periods from every schedule; the flush writes that before the day
            // periods themselves are deleted.
            schedule.getDayPeriods().clear();
        }
        session().flush();
        removeAll(DayPeriod.class);
    }

    @Override
    public void addDayException(DayException dayException) {
        session().save(dayException);
    }

    @Override
    public void modifyDayException(DayException dayException) {
        session().merge(dayException);
    }

    @Override
    public void removeDayException(String dayExceptionId) {
        removeById(DayException.class, dayExceptionId, EntityType.DAYEXCEPTION);
    }

    @Override
    public void bulkAddDayException(List<DayException> dayExceptions) {
        saveAll(dayExceptions);
    }

    /**
     * Also takes the day exceptions out of their groups.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void removeAllDayException() {
        for (DayExceptionGroup group : (List<DayExceptionGroup>) session().createCriteria(DayExceptionGroup.class).list()) {
            // Empties every group's set so that no group still lists a day exception when they are
            // deleted after the flush.
            group.getDayExceptions().clear();
        }
        session().flush();
        removeAll(DayException.class);
    }

    @Override
    public void addDayExceptionGroup(DayExceptionGroup dayExceptionGroup) {
        session().save(dayExceptionGroup);
    }

    @Override
    public void modifyDayExceptionGroup(DayExceptionGroup dayExceptionGroup) {
        session().merge(dayExceptionGroup);
    }

    @Override
    public void removeDayExceptionGroup(String dayExceptionGroupId) {
        removeById(DayExceptionGroup.class, dayExceptionGroupId, EntityType.DAYEXCEPTIONGROUP);
    }

    @Override
    public void bulkAddDayExceptionGroup(List<DayExceptionGroup> dayExceptionGroups) {
        saveAll(dayExceptionGroups);
    }

    /**
     * Also takes the groups out of the schedules that use them.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void removeAllDayExceptionGroup() {
        for (Schedule schedule : (List<Schedule>) session().createCriteria(Schedule.class).list()) {
            // Unlinks the groups from every schedule, and the flush writes this before the groups
            // are deleted.
            schedule.getDayExceptionGroups().clear();
        }
        session().flush();
        removeAll(DayExceptionGroup.class);
    }

    // Authorizations

    @Override
    public void addAuthorization(Authorization authorization) {
        session().save(authorization);
    }

    @Override
    public void modifyAuthorization(Authorization authorization) {
        session().merge(authorization);
    }

    @Override
    public void removeAuthorizationById(String authorizationId) {
        removeById(Authorization.class, authorizationId, EntityType.AUTHORIZATION);
    }

    @Override
    public void removeAllAuthorizations() {
        removeAll(Authorization.class);
    }

    @Override
    public void removeAllAuthorization() {
        removeAll(Authorization.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ImportedAuthorization> getExistingAuthorizations(Set<String> authorizationIds) {
        // Null or empty gives an empty list without a query, which also avoids an IN clause with
        // no values.
        if (authorizationIds == null || authorizationIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Only the ids that are stored come back, as managed entities, in no guaranteed order.
        return session().createCriteria(ImportedAuthorization.class).add(Restrictions.in("id", authorizationIds)).list();
    }

    @Override
    public void bulkAddAuthorization(Set<ImportedAuthorization> authorizationsToBeInserted,
            Set<ImportedAuthorization> authorizationsToBeModified) {
        // Inserts go through save, which expects new ids. The second set goes through merge, which
        // copies each object's state onto the stored row and leaves the passed object detached.
        saveAll(authorizationsToBeInserted);
        Session session = session();
        for (ImportedAuthorization authorization : authorizationsToBeModified) {
            session.merge(authorization);
        }
    }

    /**
     * The use is counted on the first of them that has uses left.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void updateOneTimeAuthUseCount(String accessPointId, String userId) {
        // The access point id is bound as :doorId, so only authorizations listing both that door
        // and that user match; order by a.id makes the pick repeatable.
        List<Authorization> authorizations = session().createQuery("select distinct a from Authorization a"
                + " join a.doors d join a.users u where d.id = :doorId and u.userId = :userId order by a.id")
                .setParameter("doorId", accessPointId).setParameter("userId", userId).list();
        for (Authorization authorization : authorizations) {
            // A true result from countUse ends the search. With authorizations A1 and A2, if A1
            // has no uses left then A2 takes the use; if A1 counts it, A2 is never touched.
            if (authorization.countUse(userId)) {
                return;
            }
        }
        // Also reached when no authorization links the user to the access point at all.
        LOGGER.warn("No limited-use authorization of user {} at access point {} has uses left", userId, accessPointId);
    }

    // Access point modes

    @Override
    public void addAccessPointMode(AccessPointMode accessPointMode) {
        session().save(accessPointMode);
    }

    @Override
    public void modifyAccessPointMode(AccessPointMode accessPointMode) {
        session().merge(accessPointMode);
    }

    @Override
    public void removeAccessPointMode(String accessPointModeId) {
        removeById(AccessPointMode.class, accessPointModeId, EntityType.ACCESSPOINTMODE);
    }

    @Override
    public void removeAllAccessPointModes() {
        removeAll(AccessPointMode.class);
    }

    // Access points and their serial numbers

    /**
     * Removes the doors with what refers to them: they are taken out of the authorizations and
     * access point modes, and their communication endpoints go too.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void removeAllAccessPoint() {
        Session session = session();
        // The ids are gathered before anything is deleted, so authorizations and modes can drop
        // the doors while the doors still exist.
        List<String> doorIds = session.createQuery("select d.id from Door d").list();
        for (Authorization authorization : (List<Authorization>) session.createCriteria(Authorization.class).list()) {
            authorization.removeDoors(doorIds);
        }
        for (AccessPointMode mode : (List<AccessPointMode>) session.createCriteria(AccessPointMode.class).list()) {
            mode.removeDoors(doorIds);
        }
        // Communication endpoints go before the doors; every endpoint is removed, not only those
        // of doors.
        removeAll(CommunicationEndpoint.class);
        removeAll(Door.class);
    }

    /**
     * Replaces the change stored for the lock, if any, with the given one.
     */
    @Override
    public void changeSerialNumber(BoardSerialNumber boardSerialNumber) {
        Session session = session();
        BoardSerialNumber stored = findBoardSerialNumber(boardSerialNumber.getLockId());
        // When the instance passed in is the one already stored, it is kept unchanged.
        if (stored == boardSerialNumber) {
            return;
        }
        if (stored != null) {
            session.delete(stored);
            // Hibernate runs queued inserts before deletes at flush, so this flush sends the old
            // row's delete before the new row for the same lock is saved.
            session.flush();
        }
        session.save(boardSerialNumber);
    }

    @Override
    public void removeBoardSerialNumberData(String lockId) {
        // A lock with no stored change is skipped, not reported as unknown the way removeById
        // would report it.
        BoardSerialNumber stored = findBoardSerialNumber(lockId);
        if (stored != null) {
            session().delete(stored);
        }
    }

    private BoardSerialNumber findBoardSerialNumber(String lockId) {
        // uniqueResult throws if a lock has more than one stored change; changeSerialNumber keeps
        // it to one.
        return (BoardSerialNumber) session().createCriteria(BoardSerialNumber.class)
                .add(Restrictions.eq("lockId", lockId)).uniqueResult();
    }
}
