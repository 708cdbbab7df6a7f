/*
 * Drives the housekeeping scheduler against two simulated locks that share one Spring context: a
 * battery lock that is normally disconnected and a powered lock that stays connected. Each test
 * starts from the state the @Before method waits for: the battery lock is confirmed, disconnected
 * and has a purged queue, and the powered lock is confirmed with nothing pending. Commands queued
 * for the battery lock are looked up in the queue repository by type and phase, then run by
 * calling connect and waiting for the lock to drain its queue and disconnect. The powered lock
 * runs whatever is queued at once, so its checks wait on the outcome rather than on the queue.
 */
package com.assaabloy.shared.dsr.chaosrouter.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageRepository;
import com.assaabloy.shared.dsr.chaosrouter.log.LogServiceInterface;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Housekeeping: the job queues housekeeping for the locks due for it and they run it; the house
 * keeper's single commands go to their phases. The battery lock sleeps while its queue is empty, so what
 * is queued for it stays there until it is woken.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class HouseKeeperTest {

    private static final String BATTERY = "AB00012340BG3301";
    private static final String POWERED = "AB00012350PG3301";

    @Autowired
    private HouseKeepingJob houseKeepingJob;
    @Autowired
    private HouseKeeper houseKeeper;
    @Autowired
    private SimulatedDoorModule simulatedDoorModule;
    @Autowired
    private DoorEventInterface doorEventInterface;
    @Autowired
    private CommandQueueMessageRepository commandQueueMessageRepository;
    @Autowired
    private LogServiceInterface logService;
    @Autowired
    private DataSource dataSource;

    private String battery;
    private String powered;

    @Before
    public void batteryAsleepWithEmptyQueue() {
        // Blocks until both locks reach their resting state, so housekeeping left from start-up or
        // from an earlier test has run before this test queues anything.
        Await.until("locks idle", () -> asleep(BATTERY) && idle(POWERED));
        battery = simulatedDoorModule.getLock(BATTERY).getDoorId();
        powered = simulatedDoorModule.getLock(POWERED).getDoorId();
        // the router queues housekeeping for a lock's next connection whenever it disconnects
        commandQueueMessageRepository.purgeQueueMessages(battery);
    }

    /**
     * True once the lock has a door id, is confirmed, is disconnected and has no messages queued;
     * the null check comes first because a lock has no door id until it is registered.
     */
    private boolean asleep(String serial) {
        String doorId = simulatedDoorModule.getLock(serial).getDoorId();
        return doorId != null && doorEventInterface.isAccessPointConfirmed(doorId) && !simulatedDoorModule.getLock(serial).isConnected()
                && !commandQueueMessageRepository.hasMessages(doorId, false);
    }

    /**
     * Unlike asleep, ignores the connection: a confirmed lock whose queue yields no next message
     * when fetched with a limit of one.
     */
    private boolean idle(String serial) {
        String doorId = simulatedDoorModule.getLock(serial).getDoorId();
        return doorId != null && doorEventInterface.isAccessPointConfirmed(doorId)
                && commandQueueMessageRepository.getNextQueueMessage(doorId, 1).isEmpty();
    }

    private boolean queued(String doorId, CommandType type, Phase phase) {
        return commandQueueMessageRepository.isAlreadyCommandExists(doorId, Collections.singletonList(type), phase, null);
    }

    /**
     * Counts queued messages by fetching up to 1000 of them, far more than the few commands these
     * tests queue.
     */
    private int queueSize(String doorId) {
        return commandQueueMessageRepository.getNextQueueMessage(doorId, 1000).size();
    }

    /**
     * The date the tests compare with their backdated housekeeping time; it comes from the access
     * point's wasLastSeen.
     */
    private Date lastHousekeeping(String doorId) {
        return doorEventInterface.getAccessPoint(doorId).wasLastSeen();
    }

    @Test
    public void jobHousekeepsTheLocksDueForIt() {
        // A log entry on the lock side gives the powered lock's housekeeping something to fetch;
        // its userId value is looked for among the unread logs afterwards.
        simulatedDoorModule.addLogEntry(POWERED, LogCode.ACCESS_GRANTED, Collections.singletonMap("userId", "housekept"));
        // 7,200,000 ms is 2 × 60 × 60 × 1000, two hours; both locks' housekeeping time is written
        // straight into the table so the job finds them due.
        Date twoHoursAgo = new Date(System.currentTimeMillis() - 7200000L);
        new JdbcTemplate(dataSource).update("update assaabloy_core_accesspoint set dsr_timeoflasthousekeeping = ? where dsr_id in (?, ?)",
                new Timestamp(twoHoursAgo.getTime()), battery, powered);

        houseKeepingJob.execute();

        // The battery lock is disconnected, so its housekeeping stays queued and can be checked
        // command by command across the INIT and STATUS phases.
        assertTrue(queued(battery, CommandType.HOUSEKEEPING, Phase.INIT));
        assertTrue(queued(battery, CommandType.GET_NEW_LOGS, Phase.INIT));
        assertTrue(queued(battery, CommandType.PERFORM_INTEGRITY_CHECK, Phase.STATUS));
        assertTrue(queued(battery, CommandType.READ_ATTRIBUTES, Phase.STATUS));
        // The powered lock runs its housekeeping at once, so the test waits for its queue to empty
        // and its date to move past the backdated value.
        Await.until("powered lock housekept", () -> idle(POWERED) && lastHousekeeping(powered).after(twoHoursAgo));
        assertTrue(logService.getUnreadLogs(powered).stream().anyMatch(entry -> entry.getCode() == LogCode.ACCESS_GRANTED
                && "housekept".equals(entry.getLogData().get(0).getValue().getStringValue())));

        // Connecting the battery lock runs its queued housekeeping, which is done once the lock is
        // asleep again with a newer date.
        simulatedDoorModule.connect(BATTERY);
        Await.until("battery lock housekept", () -> asleep(BATTERY) && lastHousekeeping(battery).after(twoHoursAgo));
    }

    @Test
    public void singleCommandsGoToTheirPhasesAndRunWhenTheLockWakes() {
        // Every call queues for the sleeping battery lock, so the asserts below can find each
        // command in its phase before any of them runs.
        houseKeeper.queueUpSetTime(battery);
        houseKeeper.enqueStatusForAccessPoint(battery);
        houseKeeper.enqueResetControllerForAccessPoint(battery);
        houseKeeper.enqueQueryFirmwareVersionForAccessPoint(battery);
        houseKeeper.confirmAccessPoint(battery);
        houseKeeper.enqueDisconnectForAccessPoint(battery);

        assertTrue(queued(battery, CommandType.SET_TIME, Phase.INIT));
        assertTrue(queued(battery, CommandType.READ_ATTRIBUTES, Phase.STATUS));
        assertTrue(queued(battery, CommandType.RESET, Phase.EMERGENCY));
        assertTrue(queued(battery, CommandType.READ_ATTRIBUTES, Phase.EMERGENCY));
        assertTrue(queued(battery, CommandType.CLEAR_ACCESSPOINT_DATA, Phase.INIT));
        assertTrue(queued(battery, CommandType.DISCONNECT, Phase.CLEANUP));

        // Waking the lock runs the commands of all the phases; asleep is true only once the queue
        // is empty and the lock has disconnected again.
        simulatedDoorModule.connect(BATTERY);
        Await.until("battery lock ran its queue and went back to sleep", () -> asleep(BATTERY));
    }

    @Test
    public void noSecondHousekeepingWhileOneIsQueued() {
        houseKeeper.enqueHouseKeepingForAccessPoint(battery);
        // The size after one housekeeping is the baseline; a second enqueue while the first is
        // still queued must add nothing.
        int queuedOnce = queueSize(battery);
        houseKeeper.enqueHouseKeepingForAccessPoint(battery);
        assertEquals(queuedOnce, queueSize(battery));
    }

    @Test
    public void cleaningAPhasePurgesThatPhaseOnly() {
        houseKeeper.enqueHouseKeepingForAccessPoint(battery);
        houseKeeper.enqueDisconnectForAccessPoint(battery);

        // Only INIT is purged: the integrity check in STATUS and the disconnect in CLEANUP stay
        // queued.
        houseKeeper.cleanHouseKeepingForAccessPoint(battery, Phase.INIT);

        assertFalse(queued(battery, CommandType.HOUSEKEEPING, Phase.INIT));
        assertTrue(queued(battery, CommandType.PERFORM_INTEGRITY_CHECK, Phase.STATUS));
        assertTrue(queued(battery, CommandType.DISCONNECT, Phase.CLEANUP));
    }
}
