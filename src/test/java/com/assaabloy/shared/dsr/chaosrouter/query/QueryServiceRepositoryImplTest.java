/*
 * Saves a small provisioning graph through the Hibernate session before each test. It then asks
 * QueryServiceRepositoryImpl which authorizations, users, schedules, day periods and access point
 * modes reach a door, whether a credential repeats another user's, and whether ids exist. The
 * class-level @Transactional runs setup and test in one transaction, so every row saved here is
 * rolled back after each test.
 */
package com.assaabloy.shared.dsr.chaosrouter.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.shared.dsr.model.external.EntityType;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.model.internal.CredentialValue;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.model.internal.schedule.TimePeriod;

import java.time.DayOfWeek;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * The repository's HQL, Criteria and native SQL against the Hibernate mappings, on stored rows.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:db-test-context.xml")
@Transactional
public class QueryServiceRepositoryImplTest {

    @Autowired
    private SessionFactory sessionFactory;

    private QueryServiceRepositoryImpl repository;

    @Before
    public void storeProvisioning() {
        repository = new QueryServiceRepositoryImpl(sessionFactory);
        Session session = sessionFactory.getCurrentSession();
        // The door type is loaded by its id rather than saved here, so this relies on that row
        // already being in the test database.
        session.save(Door.createDoor("door-1", (DoorType) session.get(DoorType.class, "5D4C2A10-7B3E-4F21-SXPX-POWERED")));
        DayPeriod dayPeriod = new DayPeriod("period-1", new HashSet<>(Arrays.asList(DayOfWeek.MONDAY)), Collections.<TimePeriod>emptyList());
        session.save(dayPeriod);
        // schedule-1 holds only period-1 and no day exception groups; both authorizations and the
        // mode below point at it, so it is reached from door-1 along three paths.
        Schedule schedule = new Schedule("schedule-1", null, new HashSet<>(Arrays.asList(dayPeriod)), new HashSet<DayExceptionGroup>());
        session.save(schedule);
        // user-1 carries two credentials with the prox one first, and user-2 carries one; the
        // duplicate-credential test depends on this.
        session.save(user("user-1", credential(CredentialFormat.PROX_H_10301, 1234L, 12), credential(CredentialFormat.PIN_CODE, 777L, null)));
        session.save(user("user-2", credential(CredentialFormat.PIN_CODE, 4321L, null)));
        // "dummyDoor" has no Door row; the first test shows that the authorization still keeps it
        // in its door list.
        session.save(new Authorization("auth-1", schedule, Collections.singleton(AuthorizationType.ACCESS), 0,
                Arrays.asList("user-1", "user-2"), Arrays.asList("door-1", "dummyDoor")));
        session.save(new Authorization("auth-2", schedule, Collections.singleton(AuthorizationType.ACCESS), 0,
                Arrays.asList("user-1"), Arrays.asList("door-1")));
        session.save(new AccessPointMode("mode-1", "UNLOCKED", schedule, Arrays.asList("door-1")));
        // flush writes the rows so the repository's queries see them, and clear empties the
        // session so results are loaded from the database rather than taken from the objects saved
        // above.
        session.flush();
        session.clear();
    }

    private static User user(String id, Credential... credentials) {
        return new User(id, Arrays.asList(credentials), null, 0);
    }

    private static Credential credential(CredentialFormat format, Long number, Integer facilityCode) {
        return new Credential(1, format, new CredentialValue(number, null), facilityCode);
    }

    @Test
    public void findsWhatIsProvisionedThroughTheAccessPoint() {
        // Compared as sets because nothing here fixes the order of the result.
        assertEquals(new HashSet<>(Arrays.asList("auth-1", "auth-2")),
                new HashSet<>(repository.findEntityIdsForAccessPoint(EntityType.AUTHORIZATION, "door-1", false)));
        // With the flag true, repeats are kept: user-1 is reached through auth-1 and auth-2, and
        // user-2 through auth-1, which gives 3; the count with false gives the 2 distinct users.
        assertEquals(3, repository.findEntityIdsForAccessPoint(EntityType.USER, "door-1", true).size());
        assertEquals(Long.valueOf(2), repository.getEntityIdCountForAccessPoint(EntityType.USER, "door-1", false));
        // reached through both authorizations and the access point mode
        assertEquals(Arrays.asList("schedule-1"), repository.findEntityIdsForAccessPoint(EntityType.SCHEDULE, "door-1", false));
        // period-1 is reached once per path to schedule-1 (auth-1, auth-2, mode-1), which gives 3
        // entries with the flag true.
        assertEquals(3, repository.findEntityIdsForAccessPoint(EntityType.DAYPERIOD, "door-1", true).size());
        assertEquals(Arrays.asList("mode-1"), repository.findEntityIdsForAccessPoint(EntityType.ACCESSPOINTMODE, "door-1", false));
        // door-2 was never saved, so the result is empty rather than an error.
        assertTrue(repository.findEntityIdsForAccessPoint(EntityType.AUTHORIZATION, "door-2", false).isEmpty());
        assertTrue(repository.findAuthorizations(Arrays.asList("auth-1")).get(0).getDoors().contains("dummyDoor"));
    }

    @Test
    public void duplicateCredentialIsAnotherUsersPrimaryOne() {
        Credential prox = credential(CredentialFormat.PROX_H_10301, 1234L, 12);
        // Number 1234 with facility code 12 is held by user-1, so it counts as a duplicate for any
        // other user id.
        assertTrue(repository.userAlreadyExists("user-3", prox));
        // The same credential is not a duplicate for the user who holds it.
        assertFalse(repository.userAlreadyExists("user-1", prox));
        // Facility code 13 instead of 12 makes the credential distinct, even though the number is
        // the same.
        assertFalse(repository.userAlreadyExists("user-3", credential(CredentialFormat.PROX_H_10301, 1234L, 13)));
        assertTrue(repository.userAlreadyExists("user-3", credential(CredentialFormat.PIN_CODE, 4321L, null)));
        // user-1's PIN is its second credential, not its primary one
        assertFalse(repository.userAlreadyExists("user-3", credential(CredentialFormat.PIN_CODE, 777L, null)));
    }

    @Test
    public void existenceIsCheckedForEveryId() {
        // True only when every listed id exists; user-9 was never saved, so the second call is
        // false.
        assertTrue(repository.entityExists(User.class, Arrays.asList("user-1", "user-2")));
        assertFalse(repository.entityExists(User.class, Arrays.asList("user-1", "user-9")));
        assertTrue(repository.entityExists(Door.class, "door-1"));
        // Counts the two users saved in setup, since each test's rows are rolled back.
        assertEquals(2, repository.findAllUsers().size());
    }
}
