/*
 * Uses the provisioning fixture's service, two doors with their simulated locks, and helpers that
 * wait until a lock holds given ids, to check which provisioning changes reach which lock. Each
 * test builds its users, authorizations and schedules through the provisioning service, waits for
 * the locks, changes one thing and waits again for the expected lock contents. The limited-use
 * test also reads the stored authorization back through the query service.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.assaabloy.shared.dsr.chaosrouter.provisioning.ProvisioningFixture;
import com.assaabloy.shared.dsr.exception.EntityDataValidationException;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.model.internal.AuthorizationUser;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The delta rules the provisioning jobs rest on, seen on the simulated locks of the started
 * program: which lock gets which add / modify / remove command.
 */
public class DeltaRulesTest extends ProvisioningFixture {

    @Test
    public void aUserLeavesALockOnlyWithTheLastAuthorizationGivingItThere() {
        // The user reaches lockA through two authorizations and lockB through one.
        String user = addUser();
        String onlyA = addAuthorization(Schedule.ALWAYS_ON, singletonList(user), doorA);
        String both = addAuthorization(Schedule.ALWAYS_ON, singletonList(user), doorA, doorB);
        awaitHeld(lockA, user, onlyA, both);
        awaitHeld(lockB, user, both);

        // Removing onlyA keeps the user on lockA, because both still gives doorA.
        provisioningService.removeAuthorizationById(onlyA, request());
        awaitHeld(lockA, user, both);
        // Taking the user out of both leaves no authorization giving it either door, so both locks
        // drop the user and keep only the authorization.
        provisioningService.removeUsersFromAuthorization(both, request(), singletonList(user));
        awaitHeld(lockA, both);
        awaitHeld(lockB, both);
    }

    @Test
    public void aScheduleChangeReachesOnlyTheLocksThatUseIt() {
        String periodA = id();
        String periodB = id();
        String scheduleA = id();
        String scheduleB = id();
        // The hour given here is what awaitEndHour later expects on the lock: periodA at 17 and
        // periodB at 18.
        provisioningService.addDayPeriod(dayPeriod(periodA, 17));
        provisioningService.addDayPeriod(dayPeriod(periodB, 18));
        provisioningService.addSchedule(schedule(scheduleA, dayPeriod(periodA, 17)));
        provisioningService.addSchedule(schedule(scheduleB, dayPeriod(periodB, 18)));
        String userA = addUser();
        String userB = addUser();
        String authA = addAuthorization(new Schedule(scheduleA), singletonList(userA), doorA);
        String authB = addAuthorization(new Schedule(scheduleB), singletonList(userB), doorB);
        awaitHeld(lockA, userA, scheduleA, authA);
        awaitHeld(lockB, userB, scheduleB, authB);

        // Only scheduleA uses periodA, and only lockA holds scheduleA, so the new end hour of 20
        // is awaited there.
        provisioningService.modifyDayPeriod(dayPeriod(periodA, 20), request());
        awaitEndHour(lockA, scheduleA, 20);
        // Pointing scheduleB at periodA, which now ends at 20, moves lockB's end hour from 18 to
        // 20.
        provisioningService.modifySchedule(schedule(scheduleB, dayPeriod(periodA, 20)), request());
        awaitEndHour(lockB, scheduleB, 20);
        // The period and schedule changes leave each lock's user, schedule and authorization in
        // place.
        awaitHeld(lockA, userA, scheduleA, authA);
        awaitHeld(lockB, userB, scheduleB, authB);
    }

    @Test
    public void aLimitedUseAuthorizationTakesOneUserAtOneLock() {
        String first = addUser();
        String second = addUser();
        // Two users on one LIMITED_USE authorization are refused at creation.
        refused(() -> provisioningService.addAuthorization(limitedUse(id(), asList(first, second)), request()));

        String auth = id();
        provisioningService.addAuthorization(limitedUse(auth, singletonList(first)), request());
        awaitHeld(lockA, first, auth);
        AuthorizationDto held = lockA.getAuthorizations().get(auth);
        assertEquals(Collections.singleton(AuthorizationType.LIMITED_USE), held.getAuthorizationTypes());
        // The lock gets use count 3 for the one user, as set by limitedUse.
        assertEquals(Collections.singletonMap(first, 3), useCounts(held.getAuthUsers()));
        refused(() -> provisioningService.addUsersToAuthorization(singletonList(second), auth, request()));
        refused(() -> provisioningService.addAccessPointsToAuthorization(singletonList(doorB), auth, request()));

        // One use at doorA lowers the stored count from 3 to 2, and the user set stays just first.
        provisioningService.updateOneTimeAuthUseCount(doorA, first);
        Authorization stored = queryService.listAuthorizations(singletonList(auth)).get(0);
        assertEquals(Collections.singletonMap(first, 2), useCounts(stored.getAuthUsers()));
        assertEquals(new HashSet<>(singletonList(first)), stored.getUsers());
        assertFalse(lockB.getAuthorizations().containsKey(auth));
    }

    private Authorization limitedUse(String id, List<String> userIds) {
        return authorization(id, Schedule.ALWAYS_ON, AuthorizationType.LIMITED_USE, 3, userIds, doorA);
    }

    /**
     * Maps user id to use count in a TreeMap, so the comparison does not depend on iteration
     * order; a repeated user id keeps its last count.
     */
    private static Map<String, Integer> useCounts(Iterable<AuthorizationUser> users) {
        Map<String, Integer> counts = new TreeMap<>();
        users.forEach(user -> counts.put(user.getUserId(), user.getUseCount()));
        return counts;
    }

    /**
     * Passes only on EntityDataValidationException; any other exception propagates and fails the
     * test.
     */
    private static void refused(Runnable change) {
        try {
            change.run();
            fail("a LIMITED_USE authorization took a second user or lock");
        } catch (EntityDataValidationException expected) {
            // refused by DataModelValidator
        }
    }
}
