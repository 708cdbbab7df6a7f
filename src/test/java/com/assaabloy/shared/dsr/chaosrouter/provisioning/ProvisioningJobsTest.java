/*
 * Drives the provisioning service against two simulated locks and checks, by polling, what each
 * lock holds afterwards and what the query service still finds stored. Each test creates entities,
 * waits for the locks with awaitHeld or Await.until, then changes or removes them and waits again.
 * Sends to a lock are only checked by polling, never right after the call. Removal order matters
 * here. Authorizations and modes are removed before the users or time data they name, because the
 * user test shows that storage refuses to delete a user an authorization still lists. Cardholders
 * are checked only in storage, through the cardholder module.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.chaosrouter.response.OrphanedEntities;
import com.assaabloy.shared.dsr.model.external.EntityType;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.model.internal.Cardholder;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.modules.CardholderInterface;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedLock;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;

/**
 * Users, schedules, authorizations and modes through the provisioning service of the started
 * program: what the simulated locks end up holding, and what is stored.
 */
public class ProvisioningJobsTest extends ProvisioningFixture {

    /**
     * Cardholders never reach a lock in these tests, so their stored state is read back through
     * this module instead.
     */
    @Autowired
    private CardholderInterface cardholderInterface;

    @Test
    public void usersReachEveryLockThatHasThemAndCardholdersAreStored() {
        // Both users sit in one ALWAYS_ON authorization on both doors, so both locks must hold
        // both users before anything changes.
        String kept = addUser();
        String removed = addUser();
        String auth = addAuthorization(Schedule.ALWAYS_ON, asList(kept, removed), doorA, doorB);
        awaitHeld(lockA, kept, removed, auth);
        awaitHeld(lockB, kept, removed, auth);

        // Keeps the id of kept. Success is judged only by each lock's first credential string
        // matching this object's first credential string.
        User modified = user(kept);
        provisioningService.modifyUser(modified, request());
        for (SimulatedLock lock : asList(lockA, lockB)) {
            Await.until(lock.getSerialNumber() + " holds the new credential", () -> modified.getCredentials().get(0)
                    .getCredentialValueAsString().equals(lock.getUsers().get(kept).getCredentials().get(0).getCredentialValueAsString()));
        }
        // A plain removeUser must throw while the authorization still lists the user. The fail
        // call catches the case where it returns normally.
        try {
            provisioningService.removeUser(removed);
            fail("a user the authorization still names was removed");
        } catch (DataIntegrityViolationException expected) {
            // refused by the key from the authorization's user ids to the users
        }
        // After the refusal, the user and its place in the authorization are both still stored, so
        // the failed call changed nothing.
        assertTrue(queryService.entityExists(User.class, removed));
        assertTrue(queryService.listAuthorizations(singletonList(auth)).get(0).getUsers().contains(removed));
        // The cascading call drops the user from the authorization as well. The waits below expect
        // both locks to keep kept and the authorization but lose removed.
        provisioningService.removeUserCascading(removed, request());
        awaitHeld(lockA, kept, auth);
        awaitHeld(lockB, kept, auth);
        // A user no authorization names is removed by the plain call without error, in contrast to
        // the refused call above.
        String unused = addUser();
        provisioningService.removeUser(unused);
        assertFalse(queryService.entityExists(User.class, removed) || queryService.entityExists(User.class, unused));

        // Fresh ids let lastNames pick these two cardholders out of everything else the module
        // returns.
        String cardholder = id();
        String unknown = id();
        provisioningService.addCardholder(new Cardholder(cardholder, "C-1", "Ann", "Lee"));
        provisioningService.modifyCardholder(new Cardholder(cardholder, "C-1", "Ann", "Smith"));
        // modifying an unknown cardholder adds it
        provisioningService.modifyCardholder(new Cardholder(unknown, "C-2", "Bob", "Ray"));
        // Expected value traced: the modify replaced Lee with Smith, and the unknown id was added
        // with Ray, joined in argument order as "Smith Ray".
        assertEquals("Smith Ray", lastNames(cardholder, unknown));
        provisioningService.removeCardholder(new Cardholder(cardholder, "C-1", "Ann", "Smith"));
        // The removed cardholder's id now maps to null and is filtered out, leaving only "Ray".
        assertEquals("Ray", lastNames(cardholder, unknown));
    }

    /**
     * Maps every stored cardholder id to its last name, then looks the given ids up in argument
     * order. Ids not stored are dropped and the rest are joined with single spaces. If none match,
     * the result is an empty string.
     */
    private String lastNames(String... cardholderIds) {
        Map<String, String> lastNames = new HashMap<>();
        cardholderInterface.getCardholders().forEach(cardholder -> lastNames.put(cardholder.getId(), cardholder.getLastname()));
        return Stream.of(cardholderIds).map(lastNames::get).filter(Objects::nonNull).collect(Collectors.joining(" "));
    }

    @Test
    public void timeDataChangesReachTheLocksWhoseAuthorizationsOrModesUseThem() {
        // The iterator().next() calls below need addTimeData to return a schedule with at least
        // one day period and one exception group.
        Schedule schedule = addTimeData();
        String scheduleId = schedule.getId();
        DayPeriod period = schedule.getDayPeriods().iterator().next();
        DayExceptionGroup group = schedule.getDayExceptionGroups().iterator().next();
        String exceptionId = group.getDayExceptionIds().get(0);
        String user = addUser();
        String auth = addAuthorization(new Schedule(scheduleId), singletonList(user), doorA);
        String mode = id();
        // The mode puts the same schedule on doorB without any authorization, so lockB gets it
        // only through the mode.
        provisioningService.addAccessPointMode(new AccessPointMode(mode, "OFFICE", new Schedule(scheduleId), singletonList(doorB)), request());
        awaitHeld(lockA, user, scheduleId, auth);
        awaitHeld(lockB, scheduleId, mode);

        // 19 is the end hour that awaitEndHour then waits for on both locks.
        provisioningService.modifyDayPeriod(dayPeriod(period.getId(), 19), request());
        provisioningService.modifyDayException(new DayException(exceptionId, EXCEPTION_DATE, hours(10, 13)), request());
        // lockA holds the schedule through an authorization and lockB through a mode. Checking
        // both shows a time-data change follows either path.
        for (SimulatedLock lock : asList(lockA, lockB)) {
            awaitEndHour(lock, scheduleId, 19);
            Await.until(lock.getSerialNumber() + " holds the new exception time", () -> lock.getSchedules().get(scheduleId)
                    .getDayExceptionGroups().iterator().next().getDayExceptions().iterator().next().getTimePeriods().get(0).getEnd().getHour() == 13);
        }
        // An empty id set takes every exception out of the group. Only lockB is checked for the
        // result.
        provisioningService.modifyDayExceptionGroup(new DayExceptionGroup(group.getId(), new HashSet<>()), request());
        Await.until("the exception left the group on " + lockB.getSerialNumber(), () -> lockB.getSchedules().get(scheduleId)
                .getDayExceptionGroups().iterator().next().getDayExceptions().isEmpty());
        // The schedule is rebuilt with just the day period, so the wait expects lockA's copy to
        // have no exception group left.
        provisioningService.modifySchedule(schedule(scheduleId, period), request());
        Await.until("the schedule lost its group on " + lockA.getSerialNumber(),
                () -> lockA.getSchedules().get(scheduleId).getDayExceptionGroups().isEmpty());

        // References go first, and both locks are awaited empty before the time data is deleted.
        // Time data is removed from the schedule down to the day period, the reverse of how they
        // refer to each other.
        provisioningService.removeAuthorizationById(auth, request());
        provisioningService.removeAccessPointMode(mode, request());
        awaitHeld(lockA);
        awaitHeld(lockB);
        provisioningService.removeScheduleById(scheduleId);
        provisioningService.removeDayExceptionGroup(group.getId());
        provisioningService.removeDayException(exceptionId);
        provisioningService.removeDayPeriod(period.getId());
        assertFalse(queryService.entityExists(Schedule.class, scheduleId) || queryService.entityExists(DayPeriod.class, period.getId()));
    }

    @Test
    public void authorizationChangesBringUsersAndSchedulesToTheirLocks() {
        // The stored schedule exists from the start but is unused until the authorization is
        // modified.
        String first = addUser();
        String second = addUser();
        String scheduleId = addTimeData().getId();
        String auth = addAuthorization(Schedule.ALWAYS_ON, singletonList(first), doorA);
        awaitHeld(lockA, first, auth);

        // Modifying swaps in the stored schedule and adds second, so lockA must then hold both
        // users and the schedule.
        provisioningService.modifyAuthorization(authorization(auth, new Schedule(scheduleId), AuthorizationType.ACCESS, 0,
                asList(first, second), doorA), request());
        awaitHeld(lockA, first, second, scheduleId, auth);
        // Adding doorB must deliver the whole authorization, with its users and schedule, to
        // lockB.
        provisioningService.addAccessPointsToAuthorization(singletonList(doorB), auth, request());
        awaitHeld(lockB, first, second, scheduleId, auth);
        // The argument order differs from addUsersToAuthorization: the authorization id and
        // request come before the user list.
        provisioningService.removeUsersFromAuthorization(auth, request(), singletonList(first));
        awaitHeld(lockA, second, scheduleId, auth);
        awaitHeld(lockB, second, scheduleId, auth);
        provisioningService.addUsersToAuthorization(singletonList(first), auth, request());
        awaitHeld(lockB, first, second, scheduleId, auth);
        // This removal takes a stored Authorization object rather than an id, so it is read back
        // first.
        Authorization stored = queryService.listAuthorizations(singletonList(auth)).get(0);
        provisioningService.removeAccessPointsFromAuthorization(stored, singletonList(doorA), request());
        awaitHeld(lockA);
        provisioningService.removeAuthorizationById(auth, request());
        awaitHeld(lockB);
    }

    @Test
    public void removingADoorsAuthorizationsAndOrphansReachesTheLocks() {
        String user = addUser();
        // shared covers both doors, onlyA covers doorA, and orphan names no users and covers
        // doorB.
        String shared = addAuthorization(Schedule.ALWAYS_ON, singletonList(user), doorA, doorB);
        String onlyA = addAuthorization(Schedule.ALWAYS_ON, singletonList(user), doorA);
        String orphan = addAuthorization(Schedule.ALWAYS_ON, Collections.<String>emptyList(), doorB);
        awaitHeld(lockA, user, shared, onlyA);
        awaitHeld(lockB, user, shared, orphan);

        // The returned ids are compared as sets, so their order does not matter. The test expects
        // exactly the two authorizations that named doorA.
        List<String> touched = provisioningService.removeAllAuthorizationsFromAccessPoint(doorA, request());
        assertEquals(new HashSet<>(asList(shared, onlyA)), new HashSet<>(touched));
        awaitHeld(lockA);
        // shared survives with doorB as its only door.
        assertEquals(Collections.singleton(doorB), queryService.listAuthorizations(singletonList(shared)).get(0).getDoors());

        // Only the first returned entry is checked, so the test expects authorizations to come
        // first in the list.
        List<OrphanedEntities> orphans = provisioningService.deleteAllOrphanEntities(request());
        assertEquals(EntityType.AUTHORIZATION, orphans.get(0).getEntityType());
        assertTrue(orphans.get(0).getEntityIds().contains(orphan));
        // After the orphan cleanup, lockB keeps the user and shared but not orphan.
        awaitHeld(lockB, user, shared);
    }

    @Test
    public void accessPointModesReachTheirLocks() {
        String scheduleId = addTimeData().getId();
        String mode = id();
        provisioningService.addAccessPointMode(new AccessPointMode(mode, "OFFICE", new Schedule(scheduleId), singletonList(doorA)), request());
        awaitHeld(lockA, scheduleId, mode);

        // Changing the type and adding doorB must bring the schedule and mode to lockB and the new
        // type to lockA.
        provisioningService.modifyAccessPointMode(new AccessPointMode(mode, "CLASSROOM", new Schedule(scheduleId), asList(doorA, doorB)), request());
        awaitHeld(lockB, scheduleId, mode);
        Await.until("the mode's new type on " + lockA.getSerialNumber(),
                () -> "CLASSROOM".equals(lockA.getAccessPointModes().get(mode).getAccessPointModeType()));
        provisioningService.removeAccessPointMode(mode, request());
        awaitHeld(lockA);
        awaitHeld(lockB);
    }
}
