/*
 * Drives the POWERED simulated lock that DoorEventInterfaceTest declares. Before each test it
 * waits until the lock is connected and has no queued commands, then presents a card and checks
 * how the lock reacts. One card number must keep the lock open for at least 10 and under 11
 * seconds. The other must be refused, recorded as a denial, and leave the lock shut.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import static com.assaabloy.shared.dsr.chaosrouter.DoorEventInterfaceTest.POWERED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageRepository;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.model.internal.CredentialValue;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * A credential presented at a simulated lock goes to the AccessRequestHandler the door module
 * was given, which has the lock grant (10 s) or deny as the access-control service decides
 * (stubs/resources/access-control.properties).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class AccessRequestHandlerTest {

    @Autowired
    private SimulatedDoorModule simulatedDoorModule;

    @Autowired
    private CommandQueueMessageRepository commandQueueMessageRepository;

    private SimulatedLock lock;

    @Before
    public void lockConnected() {
        lock = simulatedDoorModule.getLock(POWERED);
        // a lock busy with its queued commands refuses a credential as busy, as a real lock would
        Await.until("the lock connected and idle",
                () -> lock.isConnected() && !commandQueueMessageRepository.hasMessages(lock.getDoorId(), true));
    }

    private static Credential card(long number) {
        // Builds a card credential that differs between tests only in its number; which numbers
        // are allowed is set by the access-control properties.
        return new Credential(1, CredentialFormat.PROX_H_10301, new CredentialValue(number, null), 12);
    }

    @Test
    public void allowedCredentialOpensTheLockForTenSeconds() {
        // Timing starts before the presentation, so the measured open time includes the grant's
        // own latency and must still stay under 11 s.
        long presented = System.currentTimeMillis();
        assertTrue(simulatedDoorModule.presentCredential(POWERED, card(1001L)));
        assertTrue(lock.isOpen());
        // The 15 s timeout leaves room beyond the 10 s open period, so a late close shows up as a
        // timing assertion rather than a timeout.
        Await.until("the lock closed again", () -> !lock.isOpen(), 15000L);
        long open = System.currentTimeMillis() - presented;
        assertTrue("open for " + open + " ms", open >= 10000L && open < 11000L);
    }

    @Test
    public void refusedCredentialIsDeniedAndTheLockStaysLocked() {
        assertFalse(simulatedDoorModule.presentCredential(POWERED, card(1002L)));
        // Boolean.FALSE rather than null proves a decision was recorded, not just that none was
        // made.
        assertEquals(Boolean.FALSE, lock.getLastDecisionGranted());
        assertFalse(lock.isOpen());
    }
}
