/*
 * Runs against the program's context with its simulated door module. Commands are queued through
 * the access-point command service, each with a callback whose observer appends "TYPE CODE" to
 * answers. The lock is then connected or set failing, and the test waits for the answers, the
 * lock's state and its queue. The static block lowers the retry limit at class initialization, so
 * the failing test reaches out-of-sync within seconds.
 */
package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.chaosrouter.accesspoint.AccessPointCommandServiceInterface;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageRepository;
import com.assaabloy.shared.dsr.chaosrouter.commandcallback.CommandCallback;
import com.assaabloy.shared.dsr.chaosrouter.commandcallback.CommandCallbackAdministrator;
import com.assaabloy.shared.dsr.chaosrouter.commandcallback.CommandResult;
import com.assaabloy.shared.dsr.model.dto.BaseDto;
import com.assaabloy.shared.dsr.model.dto.LongDto;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.util.DsrUidGenerator;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.modules.DoorRestState;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedLock;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Commands queued for a lock are carried out on it in phase order, removed, and answered through
 * their callbacks; a lock that keeps failing is retried with the resend strategy and then marked
 * out of sync.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class CommandQueueDeliveryTest {

    static {
        // A command is given up after its second failed delivery (300 by default).
        System.setProperty("dsr.failedcommand.totalNumberOfRetry", "2");
    }

    /**
     * Serials of the simulated locks driven here; each test uses one of them.
     */
    private static final String BATTERY = "AB00012340BG3301";
    private static final String EXTERNAL = "AB00012360EH0301";

    @Autowired
    private AccessPointCommandServiceInterface accessPointCommandService;
    @Autowired
    private CommandCallbackAdministrator commandCallbackAdministrator;
    @Autowired
    private CommandQueueMessageRepository commandQueueMessageRepository;
    @Autowired
    private DoorEventInterface doorEventInterface;
    @Autowired
    private SimulatedDoorModule simulatedDoorModule;

    /**
     * Appended to by callback observers on delivery threads, hence a copy-on-write list.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();

    @Test
    public void queuedCommandsRunInPhaseOrderAndAreRemoved() {
        SimulatedLock battery = simulatedDoorModule.getLock(BATTERY);
        // Waits until the lock has a door id and is disconnected, so the queued commands can only
        // run on the next connect.
        Await.until("battery lock asleep after its first session", () -> battery.getDoorId() != null && !battery.isConnected());
        String doorId = battery.getDoorId();
        // A fixed clock that the SET_TIME command sets on the lock.
        Date clock = new Date(1500000000000L);

        // Queued in reverse phase order: CLEANUP, PROVISIONING, INIT, EMERGENCY.
        queue(doorId, CommandType.UNLOCK, new BaseDto(doorId), Phase.CLEANUP);
        queue(doorId, CommandType.LOCK, new BaseDto(doorId), Phase.PROVISIONING);
        queue(doorId, CommandType.SET_TIME, new LongDto(doorId, clock.getTime()), Phase.INIT);
        queue(doorId, CommandType.GET_TIME, new BaseDto(doorId), Phase.EMERGENCY);
        // Nothing is answered while the lock is disconnected.
        assertTrue(answers.isEmpty());

        simulatedDoorModule.connect(BATTERY);
        Await.until("four answers", () -> answers.size() == 4);
        // Answers come in phase order: GET_TIME (EMERGENCY), SET_TIME (INIT), LOCK (PROVISIONING),
        // UNLOCK (CLEANUP).
        assertEquals(Arrays.asList("GET_TIME SUCCESS", "SET_TIME SUCCESS", "LOCK SUCCESS", "UNLOCK SUCCESS"), answers);
        // UNLOCK runs last, so the lock rests closed and unlocked.
        assertEquals(DoorRestState.DOORSTATE_CLOSED_UNLOCKED, battery.getDoorRestState());
        // Within one minute of the set time, as the lock's clock keeps running after SET_TIME.
        assertTrue(Math.abs(battery.getDateTime().getTime() - clock.getTime()) < 60000L);
        Await.until("the lock's queue worked off", () -> !commandQueueMessageRepository.hasMessages(doorId, false));
    }

    @Test
    public void aLockThatKeepsFailingIsRetriedThenMarkedOutOfSync() {
        SimulatedLock external = simulatedDoorModule.getLock(EXTERNAL);
        // Waits for the lock to be connected with an empty queue, so only the UNLOCK queued below
        // is delivered.
        Await.until("external lock connected and idle", () -> external.isConnected()
                && !commandQueueMessageRepository.hasMessages(external.getDoorId(), true));
        String doorId = external.getDoorId();
        // From here on, every delivery to this lock fails.
        simulatedDoorModule.setFailing(EXTERNAL, true);
        long start = System.currentTimeMillis();

        queue(doorId, CommandType.UNLOCK, new BaseDto(doorId), Phase.PROVISIONING);
        Await.until("out of sync", () -> doorEventInterface.getAccessPoint(doorId).synchStatus() == SynchronizationStatus.OUT_OF_SYNC);
        simulatedDoorModule.setFailing(EXTERNAL, false);

        // The first failure answers the caller; the resend strategy waits 1 s before the second
        // delivery and 2 s before the one that finds the retries used up.
        assertEquals(Arrays.asList("UNLOCK FAILURE"), answers);
        assertTrue(System.currentTimeMillis() - start >= 3000L);
        Door door = doorEventInterface.getAccessPoint(doorId);
        // The description names the retry limit of 2 set in the static block.
        assertTrue(door.getStatusDescription(), door.getStatusDescription().contains("out of sync after 2 retries"));
        assertFalse("the queue of an out-of-sync lock is purged", commandQueueMessageRepository.hasMessages(doorId, true));
        // The UNLOCK never took effect, so the lock is still closed and locked.
        assertEquals(DoorRestState.DOORSTATE_CLOSED_LOCKED, external.getDoorRestState());
    }

    /**
     * Each command gets its own callback; the observer records the command type with the result
     * code, and the command is sent with the callback's id and the given phase.
     */
    private void queue(String doorId, CommandType type, BaseDto dto, Phase phase) {
        CommandCallback callback = commandCallbackAdministrator.createDsrEvent();
        callback.addObserver((observable, result) -> answers.add(type + " " + ((CommandResult<?>) result).getCode()));
        accessPointCommandService.sendAndUpdateAccessPointStatus(doorId,
                new AccessPointCommand<>(doorId, type, DsrUidGenerator.NO_UUID, false, dto, null, callback.id()), phase);
    }
}
