/*
 * Checks which firmware upgrade requests are refused and how upgrade statuses are stored, using
 * simulated locks. LockQueue supplies two things: a wait for an idle lock, and the exact list of
 * commands a call queues while that lock is held offline. A refusal shows up as an empty queued
 * list plus status fields that stay untouched. An accepted request shows up as the expected
 * command sequence and the status stored later. A test that changes a simulated attribute restores
 * it in finally.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspoint;

import static com.assaabloy.shared.dsr.chaosrouter.accesspoint.FirmwareUpgradeTest.GAINSPAN;
import static com.assaabloy.shared.dsr.chaosrouter.accesspoint.FirmwareUpgradeTest.REDPINE;
import static com.assaabloy.shared.dsr.model.internal.AccessPointAttribute.CC_FIRMWARE_VERSION;
import static com.assaabloy.shared.dsr.model.internal.AccessPointAttribute.FIRMWARE_VERSION;
import static com.assaabloy.shared.dsr.model.internal.AccessPointAttribute.FIRMWARE_VERSION_INPROGRESS;
import static com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType.*;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.FirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;

import java.util.concurrent.CountDownLatch;

import org.springframework.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The checks the firmware jobs rest on: what is refused before anything is queued, and how a
 * failed upgrade is reported.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class FirmwareUpgradeRulesTest {

    /**
     * The value written back to the REDPINE lock's FIRMWARE_VERSION in the finally block below.
     */
    private static final String START_FIRMWARE = "3_0p07_cx_v3504";

    @Autowired
    private AccessPointCommandServiceInterface accessPointCommandService;
    @Autowired
    private DoorEventInterface doorEventInterface;
    @Autowired
    private SimulatedDoorModule simulatedDoorModule;
    @Autowired
    private ApplicationContext context;
    private LockQueue locks;

    @Before
    public void setUp() {
        // Builds a fresh LockQueue for each test from the beans in the Spring context.
        locks = new LockQueue(context);
    }

    @Test
    public void downgradeBelowTheLowestBuildIsRefused() {
        String id = locks.idle(REDPINE);
        // An empty list means nothing was queued for this target version. The door must then have
        // neither an upgrade status nor an in-progress version.
        assertEquals(emptyList(), locks.queuedBy(REDPINE,
                () -> accessPointCommandService.upgradeAccessPointFirmware(singletonList(id), "3_0p07_cx_v1900", "NA")));
        Door door = doorEventInterface.getAccessPoint(id);
        assertNull(door.getFirmwareUpgradeStatus());
        assertNull(door.getAttribute(FIRMWARE_VERSION_INPROGRESS));
    }

    @Test
    public void redpineBranchP10IsNeitherLeftNorEntered() {
        String redpine = locks.idle(REDPINE);
        String gainspan = locks.idle(GAINSPAN);
        // Makes the REDPINE lock report a p10 build. The wait below ensures the stored attribute
        // shows p10 before the upgrades are requested.
        simulatedDoorModule.setAttribute(REDPINE, FIRMWARE_VERSION, "3_0p10_cx_v3504");
        try {
            Await.until("p10 firmware reported", () -> "3_0p10_cx_v3504".equals(doorEventInterface.getAccessPoint(redpine).getAttribute(FIRMWARE_VERSION)));
            // Leaving p10 on REDPINE and entering p10 on GAINSPAN must both queue nothing and
            // leave both upgrade statuses null.
            assertEquals(emptyList(), locks.queuedBy(REDPINE,
                    () -> accessPointCommandService.upgradeAccessPointFirmware(singletonList(redpine), "3_0p09_cx_v3900", "NA")));
            assertEquals(emptyList(), locks.queuedBy(GAINSPAN,
                    () -> accessPointCommandService.upgradeAccessPointFirmware(singletonList(gainspan), "3_0p10_cx_v3900", "NA")));
            assertNull(doorEventInterface.getAccessPoint(redpine).getFirmwareUpgradeStatus());
            assertNull(doorEventInterface.getAccessPoint(gainspan).getFirmwareUpgradeStatus());
        } finally {
            simulatedDoorModule.setAttribute(REDPINE, FIRMWARE_VERSION, START_FIRMWARE);
        }
    }

    @Test
    public void unsupportedRadioModelIsRefused() {
        String id = locks.idle(GAINSPAN);
        // The radio model "DPAC" requested for the GAINSPAN lock must queue nothing and leave the
        // radio upgrade status column null.
        assertEquals(emptyList(), locks.queuedBy(GAINSPAN,
                () -> accessPointCommandService.upgradeAccessPointRadioFirmware(singletonList(id), "DPAC", "3.1.0", "8080", "site-a", null)));
        assertNull(locks.column(id, "dsr_radiofirmwareupgradestatus"));
    }

    /**
     * While one upgrade status is stored, the lock reports the other (the credential controller
     * upgrade runs while the controller upgrade is still being queued): neither may be lost.
     */
    @Test
    public void concurrentStatusReportsAreBothKept() throws InterruptedException {
        String id = locks.idle(REDPINE);
        FirmwareUpgradeStatus[] statuses = FirmwareUpgradeStatus.values();
        // Runs 50 rounds. In each, this thread stores the controller status while a second thread,
        // released by the same latch, stores the credential controller status. Both columns must
        // keep their own value.
        for (int i = 0; i < 50; i++) {
            FirmwareUpgradeStatus controller = statuses[i % statuses.length];
            // The offset of 3 makes the two statuses differ unless the enum has one or three
            // constants. For example, with five constants and i = 4, the controller gets
            // statuses[4] and the credential controller gets statuses[2].
            FirmwareUpgradeStatus credentialController = statuses[(i + 3) % statuses.length];
            CountDownLatch start = new CountDownLatch(1);
            Thread other = new Thread(() -> {
                awaitQuietly(start);
                doorEventInterface.updateCCFirmwareUpgradeStatusForAccessPoint(id, credentialController);
            });
            other.start();
            start.countDown();
            doorEventInterface.updateFirmwareUpgradeStatusForAccessPoint(id, controller);
            // join before asserting, so the other thread's update has finished.
            other.join();
            assertEquals(controller.name(), locks.column(id, "dsr_firmwareupgradestatus"));
            assertEquals(credentialController.name(), locks.column(id, "dsr_credentialctrlfirmwareupgradestatus"));
        }
    }

    /**
     * Restores the interrupt flag instead of throwing, since the lambda cannot throw
     * InterruptedException. An interrupted thread still goes on to send its update.
     */
    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The lock has no credential controller image v201 for its firmware: the upgrade fails. */
    @Test
    public void credentialControllerUpgradeTheLockCannotTakeIsReportedAsFailed() {
        String id = locks.idle(GAINSPAN);
        String current = doorEventInterface.getAccessPoint(id).getAttribute(FIRMWARE_VERSION);
        String ccBefore = simulatedDoorModule.getLock(GAINSPAN).getAttribute(CC_FIRMWARE_VERSION);
        // The same controller version with credential controller image "201" queues only the
        // credential controller upgrade, an attribute read and the lock configuration. No
        // UPGRADE_FIRMWARE is queued.
        assertEquals(asList(UPGRADE_CC_FIRMWARE, READ_ATTRIBUTES, SET_LOCK_CONFIGURATION), locks.queuedBy(GAINSPAN,
                () -> accessPointCommandService.upgradeAccessPointFirmware(singletonList(id), current, "201")));

        Await.until("the upgrade failed", () -> doorEventInterface.getAccessPoint(id).getCredentialCtrlFirmwareUpgradeStatus() == FirmwareUpgradeStatus.FAILED);
        // After FAILED is stored, the lock is awaited idle again. Its credential controller
        // version must then be unchanged, both on the lock and in the stored attributes.
        locks.idle(GAINSPAN);
        assertEquals(ccBefore, simulatedDoorModule.getLock(GAINSPAN).getAttribute(CC_FIRMWARE_VERSION));
        assertEquals(ccBefore, doorEventInterface.getAccessPoint(id).getAttribute(CC_FIRMWARE_VERSION));
    }
}
