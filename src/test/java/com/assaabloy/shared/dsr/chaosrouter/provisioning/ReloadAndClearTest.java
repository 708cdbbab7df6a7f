package com.assaabloy.shared.dsr.chaosrouter.provisioning;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.AccessPointCommandMessageConverter;
import com.assaabloy.shared.dsr.chaosrouter.jms.JmsQueueClient;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.QueueClient;
import com.assaabloy.shared.dsr.exception.DsrQueueRuntimeException;
import com.assaabloy.shared.dsr.exception.PurgeAccessPointCommandQueueFailureException;
import com.assaabloy.shared.dsr.model.internal.ConfigItemType;
import com.assaabloy.shared.dsr.model.internal.DoorOrigin;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedLock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Consumer;

import javax.jms.ConnectionFactory;

import org.apache.activemq.command.ActiveMQQueue;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Reload, re-init and clear through the provisioning service of the started program: a simulated
 * lock whose memory was changed behind the router's back holds what is provisioned for it again, a
 * cleared lock is empty.
 */
public class ReloadAndClearTest extends ProvisioningFixture {

    @Autowired
    private ConnectionFactory jmsConnectionFactory;

    @Test
    public void reloadAndReInitPutBackWhatIsProvisionedAndNothingElse() {
        String first = addUser();
        String second = addUser();
        String auth = addAuthorization(Schedule.ALWAYS_ON, asList(first, second), doorA, doorB);
        awaitHeld(lockA, first, second, auth);

        for (Consumer<String> reload : asList(
                (Consumer<String>) door -> provisioningService.reloadAccessPointProvisioningData(door, false, request(), false),
                door -> provisioningService.reInitializeAccessPoint(door, request(), false),
                door -> provisioningService.reInitializeAccessPointForDirtyBit(door, request(), false, false))) {
            tamper(lockA, "removeUser", first);
            tamper(lockA, "removeAuthorization", auth);
            tamper(lockA, "putUser", "stray", user("stray"));
            reload.accept(doorA);
            Await.until("the stray user is gone", () -> !lockA.getUsers().containsKey("stray"));
            awaitHeld(lockA, first, second, auth);
        }
    }

    @Test
    public void clearingEmptiesTheLocks() {
        String user = addUser();
        String auth = addAuthorization(Schedule.ALWAYS_ON, singletonList(user), doorA, doorB);
        awaitHeld(lockA, user, auth);
        awaitHeld(lockB, user, auth);

        provisioningService.clearAccessPointData(doorA);
        Await.until("the first lock is empty", () -> lockA.getUsers().isEmpty() && lockA.getAuthorizations().isEmpty());
        awaitHeld(lockB, user, auth);

        provisioningService.clearAll(request());
        Await.until("both locks are empty", () -> lockB.getUsers().isEmpty() && lockB.getSchedules().isEmpty()
                && lockB.getAuthorizations().isEmpty() && lockA.getSchedules().isEmpty());
        assertTrue(queryService.listUsers(singletonList(user)).isEmpty());
        assertTrue(queryService.entityExists(Schedule.class, Schedule.ALWAYS_ON_ID));
    }

    @Test
    public void removeAllPurgesWhatIsQueuedForALockThatIsAway() {
        simulatedDoorModule.setOffline(lockB.getSerialNumber(), true);
        try {
            Schedule schedule = addTimeData();
            String group = schedule.getDayExceptionGroupIds().get(0);
            String user = addUser();
            addAuthorization(new Schedule(schedule.getId()), singletonList(user), doorB);
            Await.until("commands wait for the absent lock", () -> queued(doorB, CommandType.ADD_USER, CommandType.ADD_SCHED, CommandType.ADD_AUTH));
            provisioningService.removeAllAuthorization();
            provisioningService.removeAllUser();
            provisioningService.removeAllSchedule();
            provisioningService.removeAllDayExceptionGroup();
            provisioningService.removeAllDayException();
            provisioningService.removeAllDayPeriod();
            assertFalse(queued(doorB, CommandType.ADD_USER, CommandType.ADD_SCHED, CommandType.ADD_AUTH));
            assertFalse(queryService.entityExists(User.class, user) || queryService.entityExists(Schedule.class, schedule.getId())
                    || queryService.entityExists(DayExceptionGroup.class, group)
                    || queryService.entityExists(DayPeriod.class, schedule.getDayPeriodIds().get(0)));
        } finally {
            simulatedDoorModule.setOffline(lockB.getSerialNumber(), false);
        }
        awaitHeld(lockB);
    }

    @Test
    public void medecoAndMsfOfflineDoorsAreNotReloaded() {
        String cylinder = doorEventInterface.registerDoorUnlessKnown("Medeco_Cylinder", "MC-RELOAD-1", DoorOrigin.UNKNOWN).getId();
        String offline = doorEventInterface.registerDoorUnlessKnown("Msf_Offline", "MSF-RELOAD-1", DoorOrigin.UNKNOWN).getId();
        provisioningService.reloadAccessPointProvisioningData(cylinder, true, request(), false);
        provisioningService.reloadAccessPointProvisioningData(offline, true, request(), false);
        tamper(lockA, "putUser", "stray", user("stray"));
        provisioningService.reloadAccessPointProvisioningData(doorA, true, request(), false);
        Await.until("the reload queued after them has run", () -> !lockA.getUsers().containsKey("stray") && idle(lockA));
        assertFalse(commandQueueMessageRepository.hasMessages(cylinder, true));
        assertFalse(commandQueueMessageRepository.hasMessages(offline, true));
    }

    @Test
    public void aJmsQueuePurgedForOneDoorKeepsTheOtherDoorsCommands() {
        JmsQueueClient<AccessPointCommand> client = new JmsQueueClient<>(jmsConnectionFactory,
                new AccessPointCommandMessageConverter(), new ActiveMQQueue("dsr.purge." + id()));
        client.sendMessage(asList(new AccessPointCommand(doorA, CommandType.READ_SYSTEMINFO, request()),
                new AccessPointCommand(doorB, CommandType.READ_SYSTEMINFO, request())), Phase.PROVISIONING);
        client.purgeMessagesForSubject(doorA);
        assertEquals(doorB, client.purgeOneMessage(doorB).getAccessPointId());
        assertNull(client.purgeOneMessage(null));
    }

    @Test
    public void aFailedPurgeMarksTheDoorOutOfSyncAndQueuesNoReload() {
        ProvisioningServiceImpl service = AopTestUtils.getTargetObject(provisioningService);
        QueueClient<?> queueClient = (QueueClient<?>) ReflectionTestUtils.getField(service, "queueClient");
        service.setQueueClient((QueueClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {QueueClient.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("purgeMessagesForSubject")) {
                        throw new DsrQueueRuntimeException("queue unavailable");
                    }
                    try {
                        return method.invoke(queueClient, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        try {
            provisioningService.reloadAccessPointProvisioningData(doorA, false, request(), false);
            fail("the reload went on without purging the queue");
        } catch (PurgeAccessPointCommandQueueFailureException expected) {
            assertEquals(SynchronizationStatus.OUT_OF_SYNC_INTERNAL, doorEventInterface.getAccessPoint(doorA).synchStatus());
        } finally {
            service.setQueueClient((QueueClient) queueClient);
        }
        assertFalse(queued(doorA, CommandType.RELOAD_ACCESS_POINT));

        provisioningService.forceSynchAccessPointOnOTA(doorA);
        Await.until("the door is in sync again",
                () -> doorEventInterface.getAccessPoint(doorA).synchStatus() == SynchronizationStatus.SYNCHRONIZED);
    }

    @Test
    public void confirmedLocksGetTheirStoredConfigurationAgain() {
        Integer code = lockA.getConfigItems().keySet().iterator().next();
        String stored = lockA.getConfigItems().get(code);
        tamper(lockA, "putConfigItem", code, stored + "9");
        provisioningService.reInitializeConfirmedLockConfigurations(null, null, false, singletonList(code), ConfigItemType.CONFIG);
        Await.until("config item " + code + " is " + stored + " again", () -> stored.equals(lockA.getConfigItems().get(code)));
    }

    private boolean queued(String doorId, CommandType... types) {
        return commandQueueMessageRepository.isAlreadyCommandExists(doorId, asList(types), null, null);
    }

    /** Changes the lock's memory the way nothing the router sends would. */
    private static void tamper(SimulatedLock lock, String change, Object... args) {
        for (Method method : SimulatedLock.class.getDeclaredMethods()) {
            if (method.getName().equals(change)) {
                try {
                    method.setAccessible(true);
                    method.invoke(lock, args);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(change);
    }
}
