/*
 * Runs against the full application context, with one battery and two powered simulated locks, and
 * exercises DoorEventInterface end to end. Before each test it waits until all three have a door
 * id and report SYNCHRONIZED. Tests that need a door without a live lock call register, and the
 * confirm commands queued for such a door are never executed. History is checked directly in the
 * database through JdbcTemplate.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageRepository;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.AccessPointCommandWorkerRepository;
import com.assaabloy.shared.dsr.exception.BadParameterException;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorOrigin;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.internal.endpoint.CryptoAlgorithm;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedLock;

import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The simulated locks register, connect and report through DoorEventInterface, which also
 * administers and lists the access points.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class DoorEventInterfaceTest {

    /**
     * Serials of the simulated locks that the door module provides, looked up through
     * lock(serial); POWERED is also used by AccessRequestHandlerTest.
     */
    static final String BATTERY = "AB00012340BG3301";
    static final String POWERED = "AB00012350PG3301";
    static final String POWERED_2 = "AB00012360EH0301";

    @Autowired
    private DoorEventInterface doorEventInterface;
    @Autowired
    private SimulatedDoorModule simulatedDoorModule;
    @Autowired
    private AccessPointCommandWorkerRepository<?> workerRepository;
    @Autowired
    private CommandQueueMessageRepository commandQueueMessageRepository;
    @Autowired
    private DataSource dataSource;

    @Before
    public void locksSynchronized() {
        // Waits for one lock at a time, so the 30 s default applies to each lock separately, not
        // to all three together.
        for (String serial : new String[] {BATTERY, POWERED, POWERED_2}) {
            // The door id is checked first because it stays null until the lock registers, and
            // getAccessPoint needs it.
            Await.until(serial + " synchronized", () -> lock(serial).getDoorId() != null
                    && doorEventInterface.getAccessPoint(lock(serial).getDoorId()).synchStatus() == SynchronizationStatus.SYNCHRONIZED);
        }
    }

    private SimulatedLock lock(String serial) {
        return simulatedDoorModule.getLock(serial);
    }

    private String id(String serial) {
        return lock(serial).getDoorId();
    }

    /** A door registered as a lock of that serial would be, with no simulated lock behind it. */
    private String register(String serial) {
        return doorEventInterface.registerDoorUnlessKnown("SxPx_Powered", serial, DoorOrigin.UNKNOWN).getId();
    }

    @Test
    public void locksRegisterConfirmedConnectWithWorkerAndListOnline() {
        for (String serial : new String[] {BATTERY, POWERED, POWERED_2}) {
            Door door = doorEventInterface.getAccessPoint(id(serial));
            assertTrue(door.isConfirmed() && serial.equals(door.getSerialNumber()));
            // A non-empty config item list on the simulated lock shows that the confirm commands
            // reached it and ran.
            assertFalse("confirm commands executed on " + serial, lock(serial).getConfigItems().isEmpty());
        }
        // Counts only the two powered locks among the online doors of that type, so doors that
        // other tests register do not change the result.
        assertEquals(2, doorEventInterface.listOnlineAccessPointsByDoorType("SxPx_Powered").stream()
                .filter(d -> d.getId().equals(id(POWERED)) || d.getId().equals(id(POWERED_2))).count());
        assertEquals(doorEventInterface.listAllConfirmAccessPointIds().size(), doorEventInterface.countAllConfirmAccessPoints());
        assertTrue(doorEventInterface.listAllConfirmAccessPointIdsByDoorType("SxPx_Batteries").contains(id(BATTERY)));
        // The lower-case text still finds POWERED, the only simulated lock whose serial contains
        // AB0001235, so the search must ignore case.
        List<Door> found = doorEventInterface.getAccessPointsList("ab0001235", "serialNumber", "desc", 0, 5, Collections.singletonList("SYNCHRONIZED"));
        assertTrue(found.size() == 1 && found.get(0).isOnline());

        // Disconnecting must drop the lock's command worker and clear both connected and online at
        // once, without any wait.
        simulatedDoorModule.disconnect(POWERED_2);
        assertFalse(workerRepository.hasWorker(id(POWERED_2)));
        Door door = doorEventInterface.listAccessPoints().stream().filter(d -> d.getId().equals(id(POWERED_2))).findFirst().get();
        assertFalse(door.isConnected() || door.isOnline());
        // Reconnecting restores the lock for the other tests, whose setup waits until it is
        // synchronized again.
        simulatedDoorModule.connect(POWERED_2);
        assertTrue(doorEventInterface.isAccessPointOnline(id(POWERED_2)));
    }

    @Test(expected = BadParameterException.class)
    public void unknownLockTypeIsRefused() {
        doorEventInterface.registerDoorUnlessKnown("SxPx_Unknown", "AB00012370PG3301", DoorOrigin.UNKNOWN);
    }

    @Test
    public void tamperedFirmwareReloadsTheLockOnce() {
        // Reporting the flag from the simulated lock makes the interface record FIRMWARE_TAMPERED
        // as the reload reason.
        simulatedDoorModule.setAttribute(POWERED, AccessPointAttribute.FIRMWARE_TAMPERED, "TRUE");
        assertEquals("FIRMWARE_TAMPERED", doorEventInterface.getAccessPoint(id(POWERED)).getAttribute(AccessPointAttribute.RELOAD_REASON));
        // The reload then clears the flag on the lock itself, which happens asynchronously, so the
        // test waits for it.
        Await.until("the reload reset the tampered flag on the lock", () -> "FALSE".equals(lock(POWERED).getAttribute(AccessPointAttribute.FIRMWARE_TAMPERED)));

        // A door whose RESET_FIRMWARE_TAMPERED (one of its confirm commands) still waits in the queue is not reloaded.
        String id = register("AB00012380PG3301");
        // Sets the flag on the stored door directly, with no lock involved.
        doorEventInterface.updateDoorAttributes(id, Collections.singletonMap(AccessPointAttribute.FIRMWARE_TAMPERED, "TRUE"));
        assertNull(doorEventInterface.getAccessPoint(id).getAttribute(AccessPointAttribute.RELOAD_REASON));
    }

    @Test
    public void lockBeyondTheConfirmLimitIsNotConfirmedUntilConfirmedByHand() {
        // Sets the confirm limit to the current count, so the next door is one past it: with 3
        // confirmed doors the limit is 3 and the new one would be the fourth. The property is
        // cleared right after so other tests are not limited.
        System.setProperty("dsr.limit.core.accesspoint.confirm.max", String.valueOf(doorEventInterface.countAllConfirmAccessPoints()));
        String id = register("AB00012390PG3301");
        System.clearProperty("dsr.limit.core.accesspoint.confirm.max");
        assertFalse(doorEventInterface.isAccessPointConfirmed(id));
        // An unconfirmed door gets no confirm commands queued.
        assertFalse(commandQueueMessageRepository.hasMessages(id, false));

        doorEventInterface.confirmAccessPoint(id);
        assertTrue(doorEventInterface.isAccessPointConfirmed(id));
        assertTrue("confirm commands queued", commandQueueMessageRepository.hasMessages(id, false));
        // The status stays PENDING because no lock takes the queued commands.
        assertEquals(SynchronizationStatus.PENDING, doorEventInterface.getAccessPoint(id).synchStatus());

        doorEventInterface.unconfirmAccessPoint(id);
        assertFalse(doorEventInterface.isAccessPointConfirmed(id));
        doorEventInterface.confirmAccessPoint(id);
        // Purging after a fresh confirm shows that it removes the commands that confirm queued.
        doorEventInterface.removeAccessPointQueueMessagesAndListeners(id);
        assertFalse("queue purged", commandQueueMessageRepository.hasMessages(id, false));
        doorEventInterface.unregisterDoor(id);
        assertTrue(doorEventInterface.listAccessPoints().stream().noneMatch(d -> d.getId().equals(id)));
    }

    @Test
    public void replaceAndDescribeAccessPoint() {
        String id = register("AB00012400PG3301");
        // Moves the door to a new serial and keeps its id and type, passing the door's current
        // serial as the last argument.
        doorEventInterface.replaceAccessPoint(id, "AB00012410PG3301", doorEventInterface.getAccessPoint(id).getDoorType(), "AB00012400PG3301");
        assertEquals(id, doorEventInterface.getAccessPointBySerialNumber("AB00012410PG3301").getId());
        assertEquals(SynchronizationStatus.PENDING, doorEventInterface.getAccessPoint(id).synchStatus());

        doorEventInterface.updateDoorDescription(id, Collections.singletonMap(AccessPointAttribute.DESCRIPTION, "Front door"));
        // The second description, containing tildes, is dropped without an exception and leaves
        // the first in place.
        doorEventInterface.updateDoorDescription(id, Collections.singletonMap(AccessPointAttribute.DESCRIPTION, "~Lobby~"));
        assertEquals("Front door", doorEventInterface.getAccessPoint(id).getAttribute(AccessPointAttribute.DESCRIPTION));
    }

    @Test
    public void endpointParamsStoredAndKeyRolledOnlyOnOnlineLock() {
        // The same parameters are applied to the online POWERED lock and to a registered door with
        // no lock behind it.
        EndpointParam param = new EndpointParam(CryptoAlgorithm.AES_CTR_R_3, new byte[16], 86400L, true);
        doorEventInterface.setAccessPointEndpointParams(id(POWERED), param);
        // On the online lock a ROLL_KEY command runs, which the simulated lock shows by enabling
        // AES on its radio.
        Await.until("ROLL_KEY applied AES on the lock's radio", () -> lock(POWERED).isRadioAesEnabled());

        String offline = register("AB00012420PG3301");
        // Its confirm commands are removed first, so any message found afterwards could only come
        // from setting the parameters.
        doorEventInterface.removeAccessPointQueueMessagesAndListeners(offline); // its confirm commands
        doorEventInterface.setAccessPointEndpointParams(offline, param);
        assertFalse(commandQueueMessageRepository.hasMessages(offline, false));
    }

    @Test
    public void alarmsAttributesAndHistoryStored() {
        simulatedDoorModule.reportAlarm(POWERED, LogCode.FIRMWARE_TAMPERED, "door forced");
        assertEquals(LogCode.FIRMWARE_TAMPERED, doorEventInterface.getAccessPoint(id(POWERED)).getLastAlarm().getCode());

        simulatedDoorModule.setAttribute(POWERED, AccessPointAttribute.NETWORK_RSSI, "-61");
        simulatedDoorModule.setAttribute(BATTERY, AccessPointAttribute.BATTERY_LEVEL, "5.9");
        // The battery lock is reconnected before its history is read; that check only needs at
        // least one row, while RSSI needs exactly one matching row.
        simulatedDoorModule.connect(BATTERY);
        assertEquals(1, history("rssi", "dsr_rssi", POWERED, "-61"));
        assertTrue(history("batteryLevel", "dsr_voltage", BATTERY, "5.9") > 0);
        assertEquals("5.9", doorEventInterface.getAccessPoint(id(BATTERY)).getAttribute(AccessPointAttribute.BATTERY_LEVEL));

        // An unconfirmed door takes no alarm log entry, so its last alarm stays null.
        String unconfirmed = register("AB00012430PG3301");
        doorEventInterface.unconfirmAccessPoint(unconfirmed);
        doorEventInterface.addAlarmLogEntryToAccessPoint(unconfirmed, doorEventInterface.getAccessPoint(id(POWERED)).getLastAlarm());
        assertNull(doorEventInterface.getAccessPoint(unconfirmed).getLastAlarm());
    }

    private int history(String table, String column, String serial, String value) {
        // Counts history rows in the table named after the argument, for this lock's id, with that
        // value in the given column and a timestamp set.
        return new JdbcTemplate(dataSource).queryForObject("select count(*) from assaabloy_core_accesspoint_" + table
                + " where dsr_lock_id = ? and " + column + " = ? and dsr_log_timestamp is not null", Integer.class, id(serial), value);
    }
}
