/*
 * Switches lockB into enhanced mode and back through the provisioning queue. The checks confirm
 * that the lock, the BoardSerialNumber record, the door's serial number and the LogSerialNumber
 * rows all agree. awaitSerialNumber polls all of these until the record is synchronized and the
 * lock is idle, and only then does the test compare the log. serialNumberLog opens and closes its
 * own Hibernate session for each call. The second test shows that a lock already in the requested
 * mode gets no command, and that a door type change through changeSerialNumber updates the door
 * without leaving a record.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.model.dto.ModifySerialNumberDto;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumberBitStatus;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorOrigin;
import com.assaabloy.shared.dsr.model.internal.SerialNumberStatus;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.util.SerialNumberUtils;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Enhanced mode through the provisioning service of the started program: switching a simulated lock's
 * enhanced mode changes its serial number on the lock and in the database, and logs the change.
 */
public class EnhancedModeTest extends ProvisioningFixture {

    /**
     * Used only by serialNumberLog, which opens and closes a session for each call.
     */
    @Autowired
    private SessionFactory sessionFactory;

    @Test
    public void switchingEnhancedModeChangesTheLocksSerialNumberAndLogsIt() {
        String user = addUser();
        // Gives lockB something to hold, so that after each mode switch awaitHeld can show that
        // its user and authorization survive the change.
        String auth = addAuthorization(Schedule.ALWAYS_ON, singletonList(user), doorB);
        awaitHeld(lockB, user, auth);
        String normal = lockB.getSerialNumber();
        String enhanced = SerialNumberUtils.convertSerialNumberToNormalOrEnhancedMode(normal);
        assertTrue(new SerialNumber(enhanced).isEnhancedMode());

        // The final true asks for enhanced mode and the later false asks for normal mode.
        provisioningService.addToEnhancedModeQueue(false, singletonList(doorB), true);
        awaitSerialNumber(enhanced);
        // Each log row is rendered as old>new followed by the mode.
        assertEquals(asList(normal + ">" + enhanced + " ENABLE_ENHANCED_MODE"), serialNumberLog());
        awaitHeld(lockB, user, auth);

        provisioningService.addToEnhancedModeQueue(false, singletonList(doorB), false);
        awaitSerialNumber(normal);
        // The second switch adds a row after the first; the rows are ordered by timestamp.
        assertEquals(asList(normal + ">" + enhanced + " ENABLE_ENHANCED_MODE", enhanced + ">" + normal + " DISABLE_ENHANCED_MODE"),
                serialNumberLog());
        provisioningService.clearBoardSerialNumberData(doorB);
        // Clearing removes the record, so the lookup returns null.
        assertNull(queryService.getBoardSerialNumberUsingAccessPointId(doorB));
    }

    @Test
    public void aLockAlreadyInTheModeOrWithoutInternalSerialNumberGetsNoCommand() {
        // Returns true even though doorA is already in normal mode and the second id names no
        // door; no record is written, nothing is queued and the serial number is unchanged.
        assertTrue(provisioningService.modifySerialNumber(new ModifySerialNumberDto(false, asList(doorA, id()), false)));
        assertNull("no change recorded for a lock already in normal mode", queryService.getBoardSerialNumberUsingAccessPointId(doorA));
        assertFalse(commandQueueMessageRepository.hasMessages(doorA, true));
        assertEquals("AB00012350PG3301", doorEventInterface.getAccessPoint(doorA).getSerialNumber());

        // A door registered with an UNKNOWN origin, under the powered type, that no simulated lock
        // answers for.
        Door unknownLock = doorEventInterface.registerDoorUnlessKnown("SxPx_Powered", "AB00012370PG3301", DoorOrigin.UNKNOWN);
        // The CHANGE_POWERED_TYPE change sets the door type and the actual serial number directly
        // and writes no BoardSerialNumber record.
        provisioningService.changeSerialNumber(unknownLock, "AB00012370BG3301", singletonList(BoardSerialNumberBitStatus.CHANGE_POWERED_TYPE));
        Door changed = doorEventInterface.getAccessPoint(unknownLock.getId());
        assertEquals("SxPx_Batteries", changed.getDoorType().getDoorTypeId());
        assertEquals("AB00012370BG3301", changed.getActualSerialNumber());
        assertNull(queryService.getBoardSerialNumberUsingAccessPointId(unknownLock.getId()));
    }

    private void awaitSerialNumber(String serialNumber) {
        Await.until("the lock and its door have serial number " + serialNumber, () -> {
            BoardSerialNumber change = queryService.getBoardSerialNumberUsingAccessPointId(doorB);
            // Every condition is required so that the log check that follows sees the final state:
            // the lock's serial, a synchronized record, the stored door serial, and an empty
            // command queue.
            return serialNumber.equals(lockB.getSerialNumber()) && change != null && change.getSynchStatus() == SerialNumberStatus.SYNCHRONIZED
                    && serialNumber.equals(doorEventInterface.getAccessPoint(doorB).getSerialNumber()) && idle(lockB);
        });
    }

    private List<String> serialNumberLog() {
        Session session = sessionFactory.openSession();
        try {
            List<String> log = new ArrayList<>();
            // The three-column select returns each row as an Object[] in select order.
            for (Object row : session.createQuery("select l.oldSerialNumber, l.newSerialNumber, l.mode from LogSerialNumber l"
                    + " where l.lockId = :lockId order by l.timestamp").setParameter("lockId", doorB).list()) {
                Object[] columns = (Object[]) row;
                log.add(columns[0] + ">" + columns[1] + " " + columns[2]);
            }
            return log;
        } finally {
            // Closed in finally so that a failed query does not leave the session open.
            session.close();
        }
    }
}
