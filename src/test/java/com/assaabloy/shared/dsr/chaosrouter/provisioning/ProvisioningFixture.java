/*
 * Base class for the provisioning tests. Before each test it waits until the two powered simulated
 * locks are connected, confirmed and idle, then records their door ids. Its builders make users,
 * day periods, schedules and authorizations. id() records every id it hands out, so held(..)
 * filters a lock's contents down to this test's entities and ignores whatever earlier tests left
 * in the shared context. awaitHeld runs two waits and then asserts, so a timeout is reported with
 * what the lock actually holds.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning;

import static org.junit.Assert.assertEquals;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageRepository;
import com.assaabloy.shared.dsr.chaosrouter.query.QueryServiceInterface;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.model.internal.CredentialValue;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.LocalDate;
import com.assaabloy.shared.dsr.model.internal.schedule.LocalTime;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.model.internal.schedule.TimePeriod;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedLock;

import java.time.DayOfWeek;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The started program with its two powered simulated locks connected, confirmed and idle, and what
 * the provisioning tests share: entities under fresh ids, and waits on what a lock ends up holding
 * of them.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public abstract class ProvisioningFixture {

    /**
     * A fixed date used for the day exception in addTimeData.
     */
    protected static final LocalDate EXCEPTION_DATE = new LocalDate(2030, 12, 25);

    /**
     * Static and atomic, so PINs keep counting across all tests in the JVM (1001, 1002, …), and
     * two users built here never share a PIN.
     */
    private static final AtomicLong PINS = new AtomicLong(1000);

    @Autowired
    protected ProvisioningServiceInterface provisioningService;
    @Autowired
    protected SimulatedDoorModule simulatedDoorModule;
    @Autowired
    protected DoorEventInterface doorEventInterface;
    @Autowired
    protected QueryServiceInterface queryService;
    @Autowired
    protected CommandQueueMessageRepository commandQueueMessageRepository;

    protected SimulatedLock lockA;
    protected SimulatedLock lockB;
    protected String doorA;
    protected String doorB;

    /**
     * Per instance; JUnit makes a new instance for each test method, so each test starts with an
     * empty set.
     */
    private final Set<String> ids = new HashSet<>();

    @Before
    public void connectPoweredLocks() {
        lockA = simulatedDoorModule.getLock("AB00012350PG3301");
        lockB = simulatedDoorModule.getLock("AB00012360EH0301");
        // Waits for both locks together, so that the door ids read next are set.
        Await.until("the powered locks are connected, confirmed and idle", () -> ready(lockA) && ready(lockB));
        doorA = lockA.getDoorId();
        doorB = lockB.getDoorId();
    }

    private boolean ready(SimulatedLock lock) {
        // Connected, confirmed, and with nothing queued for the door.
        return lock.isConnected() && doorEventInterface.isAccessPointConfirmed(lock.getDoorId()) && idle(lock);
    }

    protected boolean idle(SimulatedLock lock) {
        return !commandQueueMessageRepository.hasMessages(lock.getDoorId(), true);
    }

    /** A fresh id, remembered as this test's: held(..) only looks at these. */
    protected String id() {
        // Recorded before use, so held(..) counts the entity even if the change that uses it is
        // refused.
        String id = UUID.randomUUID().toString();
        ids.add(id);
        return id;
    }

    /**
     * A new request id for every change.
     */
    protected static UUID request() {
        return UUID.randomUUID();
    }

    /** A user with one PIN credential no other user has. */
    protected static User user(String id) {
        // One credential with ordinal 1 and the next counter value as its PIN; a time to live of
        // 0.
        return new User(id, Collections.singletonList(new Credential(1, CredentialFormat.PIN_CODE,
                new CredentialValue(PINS.incrementAndGet(), null), null)), null, 0);
    }

    protected String addUser() {
        String id = id();
        provisioningService.addUser(user(id));
        return id;
    }

    protected static DayPeriod dayPeriod(String id, int endHour) {
        // Monday and Friday from 8:00 to endHour:00.
        return new DayPeriod(id, EnumSet.of(DayOfWeek.MONDAY, DayOfWeek.FRIDAY), hours(8, endHour));
    }

    protected static Schedule schedule(String id, DayPeriod period) {
        return new Schedule(id, null, new HashSet<>(Collections.singletonList(period)), new HashSet<>());
    }

    /** Stores a day period, a day exception in a day exception group, and a schedule of both. */
    protected Schedule addTimeData() {
        DayPeriod period = dayPeriod(id(), 17);
        DayException exception = new DayException(id(), EXCEPTION_DATE, hours(10, 12));
        DayExceptionGroup group = new DayExceptionGroup(id(), Collections.singleton(exception));
        Schedule schedule = new Schedule(id(), null, Collections.singleton(period), Collections.singleton(group));
        // Added in reference order, period and exception before the group and the schedule,
        // because a schedule that references an unstored period is refused.
        provisioningService.addDayPeriod(period);
        provisioningService.addDayException(exception);
        provisioningService.addDayExceptionGroup(group);
        provisioningService.addSchedule(schedule);
        return schedule;
    }

    protected static List<TimePeriod> hours(int start, int end) {
        // A single period on whole hours.
        return Collections.singletonList(new TimePeriod(new LocalTime(start, 0, 0, 0), new LocalTime(end, 0, 0, 0)));
    }

    protected static Authorization authorization(String id, Schedule schedule, AuthorizationType type, int useCount,
            List<String> userIds, String... doorIds) {
        return new Authorization(id, schedule, EnumSet.of(type), useCount, userIds, Arrays.asList(doorIds));
    }

    protected String addAuthorization(Schedule schedule, List<String> userIds, String... doorIds) {
        String id = id();
        provisioningService.addAuthorization(authorization(id, schedule, AuthorizationType.ACCESS, 0, userIds, doorIds), request());
        return id;
    }

    protected static void awaitEndHour(SimulatedLock lock, String scheduleId, int hour) {
        // Reads the first day period and its first time period, so it suits the one-period
        // schedules built here.
        Await.until(lock.getSerialNumber() + " holds " + scheduleId + " ending at " + hour, () -> lock.getSchedules()
                .get(scheduleId).getDayPeriods().iterator().next().getTimePeriods().get(0).getEnd().getHour() == hour);
    }

    /** The ids of this test's users, schedules, authorizations and modes the lock holds. */
    protected Set<String> held(SimulatedLock lock) {
        // A TreeSet, so failure messages list the ids sorted and equals compares them as sets.
        Set<String> held = new TreeSet<>(lock.getUsers().keySet());
        held.addAll(lock.getSchedules().keySet());
        held.addAll(lock.getAuthorizations().keySet());
        held.addAll(lock.getAccessPointModes().keySet());
        // Drops everything not handed out by id() in this test.
        held.retainAll(ids);
        return held;
    }

    /** Waits until the lock holds exactly these of this test's ids and has nothing left queued. */
    protected void awaitHeld(SimulatedLock lock, String... expectedIds) {
        Set<String> expected = new TreeSet<>(Arrays.asList(expectedIds));
        try {
            // Up to 20 s each: first the ids must match, then the queue must be empty.
            Await.until(lock.getSerialNumber() + " holds " + expected, () -> expected.equals(held(lock)), 20000L);
            Await.until(lock.getSerialNumber() + " has run its commands", () -> idle(lock), 20000L);
        } catch (AssertionError timedOut) {
            // reported below with what the lock holds
        }
        // Runs whether or not a wait timed out, so a failure shows the expected ids against what
        // the lock holds.
        assertEquals(lock.getSerialNumber(), expected, held(lock));
    }
}
