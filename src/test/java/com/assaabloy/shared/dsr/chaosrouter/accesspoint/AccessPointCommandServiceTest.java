/*
 * Sends lock commands through the Spring-wired command service to three simulated locks. Each test
 * checks what the locks end up doing and that the command queue table drains afterwards. The
 * @Before hook waits until the POWERED and EXTERNAL locks are connected and the BATTERY lock has a
 * door id, so every door id exists before a command is issued. Results are polled with Await.until
 * because the lock may change state after a service call returns. awaitQueueEmpty counts queue
 * rows directly through JDBC.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspoint;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.exception.CommandTimeoutException;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;
import com.assaabloy.shared.dsr.modules.DoorRestState;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedLock;

import java.io.StringReader;
import java.util.Date;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Lock commands from a caller reach the simulated locks through the queue, and the queue is left
 * empty.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class AccessPointCommandServiceTest {

    /**
     * Serial numbers by which the simulated module looks up its locks. FirmwareUpgradeTest uses
     * the POWERED and EXTERNAL values again, as GAINSPAN and REDPINE.
     */
    private static final String BATTERY = "AB00012340BG3301";
    private static final String POWERED = "AB00012350PG3301";
    private static final String EXTERNAL = "AB00012360EH0301";

    @Autowired
    private AccessPointCommandServiceInterface accessPointCommandService;
    @Autowired
    private SimulatedDoorModule simulatedDoorModule;
    @Autowired
    private DataSource dataSource;

    @Before
    public void locksConnectedAndIdle() {
        // Only these two locks must be connected. The battery lock only has to be registered with
        // a door id.
        for (String serial : new String[] {POWERED, EXTERNAL}) {
            Await.until(serial + " connected", () -> lock(serial).isConnected());
        }
        Await.until("the battery lock registered", () -> lock(BATTERY).getDoorId() != null);
        // Every test starts from an empty queue, so rows left by an earlier test can neither
        // satisfy nor break a later wait.
        awaitQueueEmpty();
    }

    @Test
    public void lockCommandsReachTheLocks() throws Exception {
        SimulatedLock powered = lock(POWERED);
        String doorId = powered.getDoorId();

        accessPointCommandService.unlock(doorId);
        // The state is polled rather than asserted, because the simulated lock may apply the
        // unlock after the call has returned.
        Await.until("unlocked", () -> powered.getDoorRestState() == DoorRestState.DOORSTATE_CLOSED_UNLOCKED);
        accessPointCommandService.lock(doorId);
        Await.until("locked", () -> powered.getDoorRestState() == DoorRestState.DOORSTATE_CLOSED_LOCKED);

        Date past = new Date(1500000000000L);
        accessPointCommandService.setDateTime(doorId, past);
        // The tolerance is 60000 ms, one minute, both for the lock's clock and for the value read
        // back. Time that passes between set and get therefore does not fail the check.
        Await.until("clock set", () -> Math.abs(powered.getDateTime().getTime() - past.getTime()) < 60000L);
        Date answered = accessPointCommandService.getDateTime(doorId);
        assertTrue("lock's clock: " + answered, Math.abs(answered.getTime() - past.getTime()) < 60000L);

        accessPointCommandService.pulseOpen(doorId, 5000L, false);
        // With false as the last argument, the call is expected to wait for the lock. isOpen is
        // asserted at once, without polling, and the timeout test relies on the same behaviour.
        assertTrue(powered.isOpen());

        SimulatedLock battery = lock(BATTERY);
        // With true, the test then connects the battery lock itself and polls until the door
        // opens, rather than asserting at once.
        accessPointCommandService.pulseOpen(battery.getDoorId(), 5000L, true);
        simulatedDoorModule.connect(BATTERY);
        Await.until("battery lock opened", battery::isOpen);

        SimulatedLock external = lock(EXTERNAL);
        accessPointCommandService.reset(external.getDoorId());
        // A reset is seen as a disconnect followed by a reconnect. Both are awaited so the lock is
        // connected again before the queue check.
        Await.until("external lock restarted", () -> !external.isConnected());
        Await.until("external lock back", external::isConnected);
        awaitQueueEmpty();
    }

    @Test
    public void deviceSpecificCommandsAreSentExceptSystemConfig() throws Exception {
        SimulatedLock powered = lock(POWERED);
        // SETCONFIGPARAM is expected to reach the lock. SYSTEMCONFIG, sent right after it, must
        // never arrive.
        accessPointCommandService.deviceSpecificCommand(powered.getDoorId(), command("SETCONFIGPARAM",
                "<config><configitem><paramname>116</paramname><paramvalue paramtype=\"U16\">30</paramvalue></configitem></config>"));
        accessPointCommandService.deviceSpecificCommand(powered.getDoorId(), command("SYSTEMCONFIG",
                "<systemconfig><config><systemconfigid>1</systemconfigid><systemConfigValue>100</systemConfigValue></config></systemconfig>"));
        Await.until("command applied", () -> powered.getDeviceSpecificCommands().containsKey("SETCONFIGPARAM"));
        awaitQueueEmpty();
        // The absence of SYSTEMCONFIG is checked only after the queue has drained. Before that, it
        // might simply not have been delivered yet.
        assertFalse(powered.getDeviceSpecificCommands().containsKey("SYSTEMCONFIG"));
    }

    @Test
    public void pulseOpenOnALockThatDoesNotAnswerTimesOut() {
        SimulatedLock external = lock(EXTERNAL);
        // Makes the lock stop answering. The finally block switches this off, so a failing lock
        // cannot leak into later tests.
        simulatedDoorModule.setFailing(EXTERNAL, true);
        try {
            accessPointCommandService.pulseOpen(external.getDoorId(), 5000L, false);
            fail("pulse open answered");
        } catch (CommandTimeoutException expected) {
            // A pulse that timed out must not have opened the door.
            assertFalse(external.isOpen());
        } finally {
            simulatedDoorModule.setFailing(EXTERNAL, false);
        }
        // Once failing is switched off, the test waits for the lock to reconnect before it checks
        // the queue.
        Await.until("reconnected", external::isConnected);
        awaitQueueEmpty();
    }

    private SimulatedLock lock(String serial) {
        return simulatedDoorModule.getLock(serial);
    }

    private void awaitQueueEmpty() {
        // Counts rows in the queue table itself, leaving out housekeeping rows, and passes its own
        // 60000 ms limit to Await.until.
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // A sleeping battery lock keeps its housekeeping queued for its next wake-up.
        Await.until("queue table empty", () -> jdbc.queryForObject(
                "select count(*) from assaabloy_core_commandqueuemessage where dsr_housekeeping = false", Integer.class) == 0, 60000L);
    }

    /**
     * Parses the XML with a default DocumentBuilderFactory, wraps the root element with the
     * command name, and throws on malformed XML.
     */
    static DeviceSpecificCommand command(String name, String xml) throws Exception {
        Element payload = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                .getDocumentElement();
        return new DeviceSpecificCommand(name, payload);
    }
}
