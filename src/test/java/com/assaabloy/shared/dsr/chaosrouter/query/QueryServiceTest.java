/*
 * Stores two users, a day period, a day exception in a group, two schedules, an authorization on
 * one simulated lock's door and an access point mode on another's through the provisioning
 * service. The query service's listing, id, existence, per-access-point, duplicate credential and
 * board serial number queries are then checked on that data. Nothing here is transactional, so the
 * rows stay for the whole class, and a static flag makes provisioning run only once. The
 * authorization reaches doorA through S1, which holds the exception group, while the mode reaches
 * doorB through S2, which has none; the access point assertions rely on that split.
 */
package com.assaabloy.shared.dsr.chaosrouter.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.chaosrouter.provisioning.ProvisioningServiceInterface;
import com.assaabloy.shared.dsr.model.external.EntityType;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.model.internal.CredentialValue;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.LocalDate;
import com.assaabloy.shared.dsr.model.internal.schedule.LocalTime;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.model.internal.schedule.TimePeriod;
import com.assaabloy.shared.dsr.provisioning.AccessControlProvisionable;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The query service over what the provisioning service stored for the simulated locks.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class QueryServiceTest {

    /**
     * The leading characters of these fixed ids sort in the same order as their numbers, so after
     * the ids helper sorts a result, U1 comes before U2 and S1 before S2.
     */
    private static final String U1 = "c1000000-0000-0000-0000-000000000001", U2 = "c2000000-0000-0000-0000-000000000002";
    private static final String DP = "d1000000-0000-0000-0000-000000000001", DE = "de000000-0000-0000-0000-000000000001";
    private static final String DEG = "dd000000-0000-0000-0000-000000000001", S1 = "51000000-0000-0000-0000-000000000001";
    private static final String S2 = "52000000-0000-0000-0000-000000000002", A1 = "a1000000-0000-0000-0000-000000000001";
    private static final String M1 = "e1000000-0000-0000-0000-000000000001";
    private static boolean provisioned;
    /**
     * Read from the simulated locks once they connect, then kept for every later test.
     */
    private static String doorA, doorB;

    @Autowired
    private QueryServiceInterface queryService;
    @Autowired
    private ProvisioningServiceInterface provisioningService;
    @Autowired
    private AccessControlProvisionable provisionable;
    @Autowired
    private SimulatedDoorModule simulatedDoorModule;

    @Before
    public void provision() {
        if (provisioned) {
            return;
        }
        // Waits for both simulated locks to connect, because their door ids are read next.
        Await.until("powered locks confirmed", () -> simulatedDoorModule.getLock("AB00012350PG3301").isConnected()
                && simulatedDoorModule.getLock("AB00012360EH0301").isConnected());
        doorA = simulatedDoorModule.getLock("AB00012350PG3301").getDoorId();
        doorB = simulatedDoorModule.getLock("AB00012360EH0301").getDoorId();
        // U1 holds PIN 4711 and U2 holds prox 1234 with facility code 12; the duplicate credential
        // test matches against these values.
        provisioningService.addUser(new User(U1, Arrays.asList(new Credential(1, CredentialFormat.PIN_CODE, new CredentialValue(4711L, null), null)), null, 0));
        provisioningService.addUser(new User(U2, Arrays.asList(new Credential(1, CredentialFormat.PROX_H_10301, new CredentialValue(1234L, null), 12)), null, 0));
        // One office period from 08:00 to 17:00, shared by the day period and the day exception.
        List<TimePeriod> office = Arrays.asList(new TimePeriod(new LocalTime(8, 0, 0, 0), new LocalTime(17, 0, 0, 0)));
        DayPeriod dayPeriod = new DayPeriod(DP, EnumSet.of(DayOfWeek.MONDAY), office);
        provisioningService.addDayPeriod(dayPeriod);
        DayException dayException = new DayException(DE, new LocalDate(2030, 12, 25), office);
        provisioningService.addDayException(dayException);
        DayExceptionGroup group = new DayExceptionGroup(DEG, new HashSet<>(Arrays.asList(dayException)));
        provisioningService.addDayExceptionGroup(group);
        // S1 holds the day period and the exception group; S2 holds only the day period.
        provisioningService.addSchedule(new Schedule(S1, null, new HashSet<>(Arrays.asList(dayPeriod)), new HashSet<>(Arrays.asList(group))));
        provisioningService.addSchedule(new Schedule(S2, null, new HashSet<>(Arrays.asList(dayPeriod)), new HashSet<>()));
        // The authorization refers to S1 through a Schedule built from the id alone, after S1 was
        // added above.
        provisioningService.addAuthorization(new Authorization(A1, new Schedule(S1), EnumSet.of(AuthorizationType.ACCESS), 0,
                Arrays.asList(U1, U2), Arrays.asList(doorA)), UUID.randomUUID());
        provisioningService.addAccessPointMode(new AccessPointMode(M1, "OFFICE", new Schedule(S2), Arrays.asList(doorB)), UUID.randomUUID());
        // Set only after every add call returns, so a failure part way leaves the flag false and
        // the next test provisions again.
        provisioned = true;
    }

    private static <T> List<String> ids(List<T> entities, Function<T, String> id) {
        // Sorts the mapped ids so that assertions do not depend on the order the query service
        // returns.
        return entities.stream().map(id).sorted().collect(Collectors.toList());
    }

    @Test
    public void provisionedEntitiesAreListedByIdAndInFull() {
        // Ids may come in any order, and ids with no stored user are skipped, so asking for U2, U1
        // and an unknown id gives exactly U1 and U2.
        assertEquals(Arrays.asList(U1, U2), ids(queryService.listUsers(Arrays.asList(U2, U1, "no-such-user")), User::getId));
        assertEquals(Arrays.asList(S1, S2), ids(queryService.listSchedules(Arrays.asList(S1, S2)), Schedule::getId));
        assertEquals(Arrays.asList(A1), ids(queryService.listAuthorizations(Arrays.asList(A1)), Authorization::getId));
        assertEquals(Arrays.asList(M1), ids(queryService.listAccessPointModes(Arrays.asList(M1)), AccessPointMode::getId));
        assertEquals(Arrays.asList(DP), ids(queryService.listDayPeriods(Arrays.asList(DP)), DayPeriod::getId));
        assertEquals(Arrays.asList(DE), ids(queryService.listDayExceptions(Arrays.asList(DE)), DayException::getId));
        assertEquals(Arrays.asList(DEG), ids(queryService.listDayExceptionGroups(Arrays.asList(DEG)), DayExceptionGroup::getId));
        // The access point is listed with the serial number of the simulated lock that owns doorB.
        assertEquals("AB00012360EH0301", queryService.listAccessPoints(Arrays.asList(doorB)).get(0).getSerialNumber());
        // A null id list gives an empty result, not an exception.
        assertTrue(queryService.listUsers(null).isEmpty());

        // Uses containsAll rather than equality, because the shared context may hold rows other
        // than the ones provisioned here.
        assertTrue(queryService.getUserIds().containsAll(Arrays.asList(U1, U2)));
        assertTrue(queryService.getScheduleIds().containsAll(Arrays.asList(S1, S2)));
        assertTrue(queryService.getAuthorizationIds().contains(A1));
        assertTrue(queryService.getAccessPointModeIds().contains(M1));
        assertTrue(queryService.getDayPeriodIds().contains(DP));
        assertTrue(queryService.getDayExceptionIds().contains(DE));
        assertTrue(queryService.getDayExceptionGroupIds().contains(DEG));
        assertTrue(ids(queryService.listAllSchedules(), Schedule::getId).containsAll(Arrays.asList(S1, S2)));
        assertTrue(ids(queryService.listAllUsers(), User::getId).containsAll(Arrays.asList(U1, U2)));
    }

    @Test
    public void existenceAndWhatReachesEachAccessPoint() {
        assertTrue(queryService.entityExists(Door.class, doorA));
        assertFalse(queryService.entityExists(Schedule.class, "no-such-schedule"));
        // entitiesExists is true only when every listed id is stored; one unknown id next to S1
        // makes it false.
        assertTrue(queryService.entitiesExists(DayPeriod.class, Arrays.asList(DP)));
        assertFalse(queryService.entitiesExists(Schedule.class, Arrays.asList(S1, "no-such-schedule")));

        // doorA is reached by A1, whose schedule S1 holds the group DEG and, through it, the
        // exception DE.
        assertEquals(Arrays.asList(DE), queryService.findEntityIdsForAccessPoint(EntityType.DAYEXCEPTION, doorA, false));
        assertEquals(Arrays.asList(DEG), queryService.findEntityIdsForAccessPoint(EntityType.DAYEXCEPTIONGROUP, doorA, false));
        // doorB's only link is M1, whose schedule S2 has no exception group, so neither groups nor
        // exceptions reach it and the count is 0.
        assertTrue(queryService.findEntityIdsForAccessPoint(EntityType.DAYEXCEPTIONGROUP, doorB, false).isEmpty());
        assertEquals(Long.valueOf(0), queryService.getEntityIdCountForAccessPoint(EntityType.DAYEXCEPTION, doorB, false));
        // Asking for access points from an access point returns that door itself.
        assertEquals(Arrays.asList(doorB), queryService.findEntityIdsForAccessPoint(EntityType.ACCESSPOINT, doorB, false));
        // S2, reached through M1, is the one schedule that reaches doorB.
        assertEquals(Long.valueOf(1), queryService.getEntityIdCountForAccessPoint(EntityType.SCHEDULE, doorB, false));
        assertEquals(Long.valueOf(0), queryService.getEntityIdCountForAccessPoint(EntityType.ACCESSPOINT, "no-such-door", false));
    }

    @Test
    public void duplicateCredentialAndBoardSerialNumber() {
        // Matches U2's prox credential, number 1234 with facility code 12, so a new user cannot
        // take it.
        assertTrue(queryService.userAlreadyExists("new-user", new Credential(1, CredentialFormat.PROX_H_10301, new CredentialValue(1234L, null), 12)));
        // 4712 differs from U1's PIN 4711, so it is no duplicate.
        assertFalse(queryService.userAlreadyExists("new-user", new Credential(1, CredentialFormat.PIN_CODE, new CredentialValue(4712L, null), null)));

        // No board serial number record exists for doorB until changeSerialNumber stores one
        // below.
        assertNull(queryService.getBoardSerialNumberUsingAccessPointId(doorB));
        BoardSerialNumber board = new BoardSerialNumber();
        board.setLockId(doorB);
        board.setNewSerialNumber("AB00012360EH0311");
        // Nothing here removes this stored record, so it stays after the test.
        provisionable.changeSerialNumber(board);
        assertEquals("AB00012360EH0311", queryService.getBoardSerialNumberUsingAccessPointId(doorB).getNewSerialNumber());
    }

    @Test
    public void listsOverMoreThanAThousandIdsQueryEverySlice() {
        // 1500 ids make two slices of at most 1000: indexes 0 to 999 and 1000 to 1499.
        List<String> ids = new ArrayList<>(Collections.nCopies(1500, "no-such-user"));
        // U1 sits at the last index of the first slice and U2 at the first index of the second, so
        // both come back only if each slice is queried.
        ids.set(999, U1);
        ids.set(1000, U2);
        assertEquals(Arrays.asList(U1, U2), ids(queryService.listUsers(ids), User::getId));
        // DP at the last index, 1499, checks the end of the final, partial slice.
        ids.set(1499, DP);
        assertEquals(Arrays.asList(DP), ids(queryService.listDayPeriods(ids), DayPeriod::getId));
        // The remaining no-such-user ids, and DP, which is not a user, make existence false.
        assertFalse(queryService.entitiesExists(User.class, ids));
    }
}
