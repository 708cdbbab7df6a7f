/*
 * Drives two scheduled jobs by calling execute on their beans directly, then follows the result
 * through the simulated locks. The key roll test gives the powered lock a first AES key and
 * backdates its housekeeping. It then checks that the job rolls the key: the old key becomes the
 * endpoint's previous one and the lock holds the new current key. The holiday test provisions a
 * schedule with a holiday dated yesterday and delivers it to the battery lock by connecting it. It
 * then checks that the holiday job queues the schedule again and that the lock takes it on its
 * next connection.
 */
package com.assaabloy.shared.dsr.chaosrouter.scheduler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageRepository;
import com.assaabloy.shared.dsr.chaosrouter.provisioning.ProvisioningServiceInterface;
import com.assaabloy.shared.dsr.dao.CommunicationEndpointDAO;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.model.internal.CredentialValue;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.endpoint.CommunicationEndpoint;
import com.assaabloy.shared.dsr.model.internal.endpoint.CryptoAlgorithm;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.LocalDate;
import com.assaabloy.shared.dsr.model.internal.schedule.LocalTime;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.model.internal.schedule.TimePeriod;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Key roll and holiday re-provisioning, each job run through its bean on the simulated locks.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class ScheduledJobsTest {

    private static final String BATTERY = "AB00012340BG3301";
    private static final String POWERED = "AB00012360EH0301";
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
     */
    private static final long DAY = 86400000L;

    @Autowired
    private RollKeyScheduleJob rollKeyScheduleJob;
    @Autowired
    private HolidaysHouseKeepingJob holidaysHouseKeepingJob;
    @Autowired
    private SimulatedDoorModule simulatedDoorModule;
    @Autowired
    private DoorEventInterface doorEventInterface;
    @Autowired
    private CommunicationEndpointDAO communicationEndpointDAO;
    @Autowired
    private ProvisioningServiceInterface provisioningService;
    @Autowired
    private CommandQueueMessageRepository commandQueueMessageRepository;
    @Autowired
    private DataSource dataSource;

    /**
     * Waits for the lock to be registered and confirmed, then returns its door id, the key for
     * every router call below.
     */
    private String confirmedDoor(String serial) {
        Await.until(serial + " confirmed", () -> simulatedDoorModule.getLock(serial).getDoorId() != null
                && doorEventInterface.isAccessPointConfirmed(simulatedDoorModule.getLock(serial).getDoorId()));
        return simulatedDoorModule.getLock(serial).getDoorId();
    }

    /**
     * days is widened to long before the multiplication because DAY is long, so 2 days gives
     * 172,800,000 ms without int overflow; the value is written straight into the table.
     */
    private void lastHousekeptDaysAgo(String doorId, int days) {
        new JdbcTemplate(dataSource).update("update assaabloy_core_accesspoint set dsr_timeoflasthousekeeping = ? where dsr_id = ?",
                new Timestamp(System.currentTimeMillis() - days * DAY), doorId);
    }

    /**
     * Reads the connection state from the BATTERY lock whatever door id is passed; the door id
     * only selects the queue that must be empty.
     */
    private boolean batteryAsleep(String doorId) {
        return !simulatedDoorModule.getLock(BATTERY).isConnected() && !commandQueueMessageRepository.hasMessages(doorId, false);
    }

    @Test
    public void expiredAesKeyIsRolledThroughTheLock() throws InterruptedException {
        String doorId = confirmedDoor(POWERED);
        // Sixteen bytes of 7 make a key easy to tell apart from the rolled one, which the last
        // assert requires to differ.
        byte[] firstKey = new byte[16];
        Arrays.fill(firstKey, (byte) 7);
        doorEventInterface.setAccessPointEndpointParams(doorId, new EndpointParam(CryptoAlgorithm.AES_CTR_R_3, firstKey, 1000L, true));
        // The roll should start from a lock that already runs the first key, which holds once its
        // radio reports AES.
        Await.until("AES on the lock's radio", () -> simulatedDoorModule.getLock(POWERED).isRadioAesEnabled());
        // The sleep runs longer than the 1000 passed with the first key, and the housekeeping date
        // is moved two days back before the job runs.
        Thread.sleep(1500L);
        lastHousekeptDaysAgo(doorId, 2);

        rollKeyScheduleJob.execute();

        // The lock has an endpoint parameter only once a key has reached it, so a non-null value
        // means the roll got through.
        Await.until("the lock got the next key", () -> simulatedDoorModule.getLock(POWERED).getEndpointParam() != null);
        CommunicationEndpoint endpoint = communicationEndpointDAO.getAccessPointEndpoint(doorId);
        // The router keeps the first key as previous and sends its current key to the lock, and
        // that current key must differ from the first.
        assertArrayEquals(firstKey, endpoint.getPreviousEndpointParam().getKey());
        assertArrayEquals(endpoint.getCurrentEndpointParam().getKey(), simulatedDoorModule.getLock(POWERED).getEndpointParam().getKey());
        assertFalse(Arrays.equals(firstKey, endpoint.getCurrentEndpointParam().getKey()));
    }

    @Test
    public void scheduleWithAHolidayYesterdayIsSentAgain() {
        String doorId = confirmedDoor(BATTERY);
        Await.until("battery lock asleep", () -> batteryAsleep(doorId));
        // java.time gives yesterday; its year, month (1 to 12) and day are copied into the model's
        // own LocalDate for the holiday.
        java.time.LocalDate yesterday = java.time.LocalDate.now().minusDays(1);
        List<TimePeriod> hours = Arrays.asList(new TimePeriod(new LocalTime(8, 0, 0, 0), new LocalTime(12, 0, 0, 0)));
        // Monday 08:00 to 12:00 is the regular period; the holiday yesterday uses the same hours.
        DayPeriod dayPeriod = new DayPeriod(UUID.randomUUID().toString(), EnumSet.of(DayOfWeek.MONDAY), hours);
        DayException holiday = new DayException(UUID.randomUUID().toString(),
                new LocalDate(yesterday.getYear(), yesterday.getMonthValue(), yesterday.getDayOfMonth()), hours);
        DayExceptionGroup group = new DayExceptionGroup(UUID.randomUUID().toString(), new HashSet<>(Arrays.asList(holiday)));
        Schedule schedule = new Schedule(UUID.randomUUID().toString(), null, new HashSet<>(Arrays.asList(dayPeriod)), new HashSet<>(Arrays.asList(group)));
        String userId = UUID.randomUUID().toString();
        // The period, holiday and group are provisioned before the schedule that holds them, and
        // the user before the authorization that names it.
        provisioningService.addDayPeriod(dayPeriod);
        provisioningService.addDayException(holiday);
        provisioningService.addDayExceptionGroup(group);
        provisioningService.addSchedule(schedule);
        provisioningService.addUser(new User(userId, Arrays.asList(new Credential(1, CredentialFormat.PIN_CODE, new CredentialValue(2468L, null), null)), null, 0));
        provisioningService.addAuthorization(new Authorization(UUID.randomUUID().toString(), new Schedule(schedule.getId()),
                EnumSet.of(AuthorizationType.ACCESS), 0, Arrays.asList(userId), Arrays.asList(doorId)), UUID.randomUUID());
        // The authorization is queued for the sleeping lock; connecting the lock delivers the
        // schedule, which appears by id in the lock's schedules once it sleeps again.
        Await.until("authorization queued", () -> commandQueueMessageRepository.hasMessages(doorId, false));
        simulatedDoorModule.connect(BATTERY);
        Await.until("schedule on the lock", () -> batteryAsleep(doorId) && simulatedDoorModule.getLock(BATTERY).getSchedules().containsKey(schedule.getId()));

        // The holiday job picks up the schedule whose holiday has passed and queues MODIFY_SCHED
        // for the door, which another connection delivers.
        holidaysHouseKeepingJob.execute();

        Await.until("schedule queued again", () -> commandQueueMessageRepository.isAlreadyCommandExists(doorId,
                Collections.singletonList(CommandType.MODIFY_SCHED), null, null));
        simulatedDoorModule.connect(BATTERY);
        Await.until("schedule sent again", () -> batteryAsleep(doorId));
    }
}
