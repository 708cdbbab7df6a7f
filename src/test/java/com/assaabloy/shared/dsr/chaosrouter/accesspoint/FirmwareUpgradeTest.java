/*
 * Runs each kind of firmware and certificate upgrade end to end. The service call is made while
 * LockQueue holds the lock offline, so the queued command sequence can be compared exactly. The
 * lock then reconnects and the simulated lock applies the commands. The test polls the stored
 * attributes and status columns until they show the result. Status columns that Door has no getter
 * for are read as raw column strings through LockQueue. The package-visible serial constants are
 * shared with the other test classes.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspoint;

import static com.assaabloy.shared.dsr.model.internal.AccessPointAttribute.CC_FIRMWARE_VERSION;
import static com.assaabloy.shared.dsr.model.internal.AccessPointAttribute.FIRMWARE_VERSION;
import static com.assaabloy.shared.dsr.model.internal.AccessPointAttribute.NETWORK_SSID;
import static com.assaabloy.shared.dsr.model.internal.AccessPointAttribute.RADIO_FIRMWARE_VERSION;
import static com.assaabloy.shared.dsr.model.internal.AccessPointAttribute.READER_CORE_FIRMWARE_ID;
import static com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType.*;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.model.dto.RadioCertificateUpdateDetail;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareInfo;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareUpgradeConfig;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareUpgradeExecution;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DpacFirmwareDetails;
import com.assaabloy.shared.dsr.model.internal.FirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.NetworkProfile;
import com.assaabloy.shared.dsr.model.internal.radioconfig.WirelessSecurityDisplayType;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedLock;
import com.assaabloy.stg.commons.collections.Pair;

import org.springframework.context.ApplicationContext;

import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Controller, credential controller, radio, DPAC, radio certificate and reader firmware
 * upgrades, from the service call to the simulated lock and back to the stored status.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class FirmwareUpgradeTest {

    /** Powered lock with a Gainspan radio and a credential controller. */
    static final String GAINSPAN = "AB00012350PG3301";
    /** Powered lock with a Redpine radio. */
    static final String REDPINE = "AB00012360EH0301";
    /** A controller version whose images are shipped in home/Firmware/IN120. */
    static final String TARGET = "3_0p07_cx_v3600";

    @Autowired
    private AccessPointCommandServiceInterface accessPointCommandService;
    @Autowired
    private DoorEventInterface doorEventInterface;
    @Autowired
    private SimulatedDoorModule simulatedDoorModule;
    @Autowired
    private ApplicationContext context;
    /**
     * sessionFactory and transactionManager are used only to save a NetworkProfile within a
     * transaction for the GS_1500 case.
     */
    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private PlatformTransactionManager transactionManager;
    private LockQueue locks;

    @Before
    public void setUp() {
        locks = new LockQueue(context);
    }

    @Test
    public void controllerUpgradeTakesTheCredentialControllerAlongAndEndsInSuccess() {
        String id = locks.idle(GAINSPAN);
        // Expected run order for a controller upgrade with credential controller image "200". The
        // credential controller is upgraded first. The prox table is read before UPGRADE_FIRMWARE
        // and written back after it. Attributes are read again before the lock configuration is
        // set.
        assertEquals(asList(UPGRADE_CC_FIRMWARE, READ_ATTRIBUTES, GET_PROX_TABLE, UPGRADE_FIRMWARE, SET_PROX_TABLE, READ_ATTRIBUTES, SET_LOCK_CONFIGURATION),
                locks.queuedBy(GAINSPAN, () -> accessPointCommandService.upgradeAccessPointFirmware(singletonList(id), TARGET, "200")));

        // Only the controller status is polled. The credential controller status and versions are
        // asserted right after, so they must already be stored by the time the controller status
        // reads SUCCESS.
        Await.until("the upgraded lock is back", () -> doorEventInterface.getAccessPoint(id).getFirmwareUpgradeStatus() == FirmwareUpgradeStatus.SUCCESS);
        Door door = doorEventInterface.getAccessPoint(id);
        assertEquals(TARGET, door.getAttribute(FIRMWARE_VERSION));
        assertEquals(FirmwareUpgradeStatus.SUCCESS, door.getCredentialCtrlFirmwareUpgradeStatus());
        assertEquals("v00.01.00.200", door.getAttribute(CC_FIRMWARE_VERSION));
        assertEquals(TARGET, simulatedDoorModule.getLock(GAINSPAN).getFirmwareVersion());
    }

    @Test
    public void radioFirmwareUpgradeReachesEachRadioModel() {
        String gainspan = locks.idle(GAINSPAN);
        String redpine = locks.idle(REDPINE);
        // Only the GAINSPAN call is captured with queuedBy. The REDPINE call is made while that
        // lock is online, and its queue is not checked.
        assertEquals(asList(UPGRADE_RADIO_FIRMWARE, FETCH_RADIO_LOGS), locks.queuedBy(GAINSPAN,
                () -> accessPointCommandService.upgradeAccessPointRadioFirmware(singletonList(gainspan), "GS_2011", "2.6.0", "8080", "site-a", null)));
        accessPointCommandService.upgradeAccessPointRadioFirmware(singletonList(redpine), "REDPINE", "1.7.0", "8080", "site-b", null);
        // Each radio must report its new version with a SUCCESS status, and keep the SSID passed
        // as the site argument.
        awaitRadio(gainspan, "2.6.0", "site-a");
        awaitRadio(redpine, "1.7.0", "site-b");

        // GS_1500 takes the network from the named profile, not from the SSID given.
        new TransactionTemplate(transactionManager).execute(status -> sessionFactory.getCurrentSession()
                .save(new NetworkProfile("corporate", "corp-net", WirelessSecurityDisplayType.WPA_2_ENTERPRISE_PEAP, true, false)));
        // GAINSPAN must be idle again after its first upgrade before the second radio upgrade is
        // requested.
        locks.idle(GAINSPAN);
        accessPointCommandService.upgradeAccessPointRadioFirmware(singletonList(gainspan), "GS_1500", "2.7.0", "8080", "site-a", "corporate");
        awaitRadio(gainspan, "2.7.0", "corp-net");
    }

    private void awaitRadio(String id, String version, String ssid) {
        // Polls until the stored radio version equals version and the radio status column reads
        // SUCCESS. The SSID is then checked once, without waiting, so it must be stored no later
        // than those two.
        Await.until("radio firmware " + version + " reported", () -> version.equals(doorEventInterface.getAccessPoint(id).getAttribute(RADIO_FIRMWARE_VERSION))
                && "SUCCESS".equals(locks.column(id, "dsr_radiofirmwareupgradestatus")));
        assertEquals(ssid, doorEventInterface.getAccessPoint(id).getAttribute(NETWORK_SSID));
    }

    @Test
    public void dpacUpgradeLoadsRadioAndControllerFirmware() {
        String id = locks.idle(REDPINE);
        // A DPAC upgrade queues one combined command, then an attribute read and the lock
        // configuration. The first controller version passed, "3_0p07_cx_v3700", is the one
        // expected afterwards.
        assertEquals(asList(DPAC_FIRMWARE_UPGRADE, READ_ATTRIBUTES, SET_LOCK_CONFIGURATION), locks.queuedBy(REDPINE,
                () -> accessPointCommandService.upgradeAccessPointDpacRadioFirmware(singletonList(id), "DPAC", "3_0p07_cx_v3700", "3_0p07_cx_v3690",
                        new DpacFirmwareDetails("3.1.0", "dpac_radio_3.1.0.bin"))));

        Await.until("the upgraded lock is back", () -> doorEventInterface.getAccessPoint(id).getFirmwareUpgradeStatus() == FirmwareUpgradeStatus.SUCCESS);
        Door door = doorEventInterface.getAccessPoint(id);
        assertEquals("3_0p07_cx_v3700", door.getAttribute(FIRMWARE_VERSION));
        assertEquals("3.1.0", door.getAttribute(RADIO_FIRMWARE_VERSION));
        // The radio status is a raw column string, which is why it is compared with "SUCCESS" and
        // not with the enum.
        assertEquals("SUCCESS", locks.column(id, "dsr_radiofirmwareupgradestatus"));
    }

    @Test
    public void radioCertificatesAreLoadedAndReportedPerAlias() {
        String id = locks.idle(GAINSPAN);
        // Both certificates go into one UPDATE_RADIO_CERTIFICATE command followed by
        // FETCH_RADIO_LOGS. A status row per alias reads INITIATED as soon as queuedBy returns.
        assertEquals(asList(UPDATE_RADIO_CERTIFICATE, FETCH_RADIO_LOGS), locks.queuedBy(GAINSPAN,
                () -> accessPointCommandService.updateAccessPointRadioCertificate(singletonList(id),
                        asList(new RadioCertificateUpdateDetail("certs/root-ca.pem", "rootca"), new RadioCertificateUpdateDetail("certs/client.pem", "client")))));
        assertEquals("INITIATED", locks.certificateStatus(id, "rootca"));

        // Each alias's row reaches SUCCESS on its own, so both are polled. The lock then holds the
        // path given for each alias.
        Await.until("both certificates reported", () -> "SUCCESS".equals(locks.certificateStatus(id, "rootca"))
                && "SUCCESS".equals(locks.certificateStatus(id, "client")));
        SimulatedLock lock = simulatedDoorModule.getLock(GAINSPAN);
        assertEquals("certs/root-ca.pem", lock.getRadioCertificates().get("rootca"));
        assertEquals("certs/client.pem", lock.getRadioCertificates().get("client"));
    }

    @Test
    public void readerFirmwareUpgradeCompletesAndTheNewVersionIsReadBack() {
        String id = locks.idle(REDPINE);
        ReaderFirmwareInfo info = new ReaderFirmwareInfo();
        info.setAccessPointId(id);
        ReaderFirmwareUpgradeExecution execution = new ReaderFirmwareUpgradeExecution();
        execution.setFileName("core_2.1.hex");
        ReaderFirmwareUpgradeConfig config = new ReaderFirmwareUpgradeConfig();
        // getReaderFirmwareUpgradeExecution() is reached through the container set here, so the
        // container must exist before the execution is added to it.
        config.setReaderFirmwareUpgradeExecutions(new ReaderFirmwareUpgradeConfig.ReaderFirmwareUpgradeExecutions());
        config.getReaderFirmwareUpgradeExecutions().getReaderFirmwareUpgradeExecution().add(execution);
        // Each Pair joins one access point's info with its upgrade config.
        assertEquals(asList(READER_HID_FIRMWARE_UPGRADE, READER_HID_READ_ATTRIBUTES), locks.queuedBy(REDPINE,
                () -> accessPointCommandService.upgradeAccessPointReaderFirmware(singletonList(new Pair<>(info, config)))));
        // The reader status column reads INITIATED right after queuing and COMPLETED once the lock
        // reports the file name as its core firmware id.
        assertEquals("INITIATED", locks.column(id, "dsr_readerfirmwareupgradestatus"));

        Await.until("reader firmware read back", () -> "core_2.1.hex".equals(doorEventInterface.getAccessPoint(id).getAttribute(READER_CORE_FIRMWARE_ID)));
        assertEquals("COMPLETED", locks.column(id, "dsr_readerfirmwareupgradestatus"));
        assertEquals(singletonList("core_2.1.hex"), simulatedDoorModule.getLock(REDPINE).getReaderFirmwareFiles());
    }
}
