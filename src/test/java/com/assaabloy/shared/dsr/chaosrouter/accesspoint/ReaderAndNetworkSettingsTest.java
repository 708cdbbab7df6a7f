/*
 * Covers smaller access point settings end to end against simulated locks: the activity indicator,
 * NVRAM backup, network configuration, the credential controller check and engineering schedule
 * mode. Several tests make the same call twice inside LockQueue.queuedBy to prove it still queues
 * one command. Each then waits for the simulated lock or the stored access point to reflect the
 * change. The TemporaryFolder rule gives the NVRAM test a fresh directory that JUnit creates and
 * deletes around each test.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspoint;

import static com.assaabloy.shared.dsr.chaosrouter.accesspoint.FirmwareUpgradeTest.GAINSPAN;
import static com.assaabloy.shared.dsr.chaosrouter.accesspoint.FirmwareUpgradeTest.REDPINE;
import static com.assaabloy.shared.dsr.model.internal.AccessPointAttribute.FIRMWARE_VERSION;
import static com.assaabloy.shared.dsr.model.internal.AccessPointAttribute.NETWORK_SSID;
import static com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType.NETWORK_CONFIGURATION;
import static com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType.NVRAM_IMAGE_BACKUP;
import static com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType.SET_LOCK_CONFIGURATION;
import static com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType.SET_PROX_TABLE;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.chaosrouter.reader.profile.config.ReaderProfileConfigurationInterface;
import com.assaabloy.shared.dsr.chaosrouter.reader.profile.config.ReaderProfileConfigurationTest;
import com.assaabloy.shared.dsr.model.dto.NetworkConfigurationDetailDto;
import com.assaabloy.shared.dsr.model.internal.NetworkConfigurationsToBeChanged;
import com.assaabloy.shared.dsr.model.internal.NetworkProfile;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.radioconfig.WirelessSecurityDisplayType;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.sargent.SargentProxDescriptorParser;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedLock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Activity indicator, NVRAM backup, network configuration, the credential controller check
 * and engineering schedule mode.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class ReaderAndNetworkSettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Autowired
    private AccessPointCommandServiceInterface accessPointCommandService;
    @Autowired
    private ReaderProfileConfigurationInterface readerProfileConfigurationService;
    @Autowired
    private DoorEventInterface doorEventInterface;
    @Autowired
    private SimulatedDoorModule simulatedDoorModule;
    @Autowired
    private ApplicationContext context;
    private LockQueue locks;

    @Before
    public void setUp() {
        locks = new LockQueue(context);
    }

    @Test
    public void activityIndicatorIsSwitchedOffInTheStoredTableAndOnTheLock() {
        String id = locks.idle(GAINSPAN);
        // Loads the shared test profile and waits until the lock shows the indicator on, so
        // switching it off can be observed.
        readerProfileConfigurationService.upgradeAccessPointProxData(singletonList(id), ReaderProfileConfigurationTest.PROFILE);
        SimulatedLock lock = simulatedDoorModule.getLock(GAINSPAN);
        Await.until("the lock shows the activity indicator", () -> lock.getProxDescriptor() != null && lock.getProxDescriptor().isActivityindicator());

        // Switching off queues a single SET_PROX_TABLE. The setting is passed as the string
        // "false".
        assertEquals(singletonList(SET_PROX_TABLE), locks.queuedBy(GAINSPAN,
                () -> accessPointCommandService.turnOnOffActivityIndicator(singletonList(id), "false")));
        // The stored descriptor and its parsed map must show the change straight away, ahead of
        // the lock. For key 1, the show-indicator value must be 0.
        assertFalse(doorEventInterface.getProxDescriptorListForAccessPoint(id).isActivityindicator());
        assertEquals(0, SargentProxDescriptorParser.getDescriptorMap(doorEventInterface.getProxDescriptorListForAccessPoint(id)).get(1).getShowIndicator());
        // The lock's copy changes only once it receives the command, so it is polled.
        Await.until("the lock hides the activity indicator", () -> !lock.getProxDescriptor().isActivityindicator());
        assertEquals(0, SargentProxDescriptorParser.getDescriptorMap(lock.getProxDescriptor()).get(1).getShowIndicator());
    }

    @Test
    public void nvramImageIsSavedByTheLockOnceWhilePending() throws Exception {
        String id = locks.idle(REDPINE);
        File directory = folder.getRoot();
        // The request is made twice while the lock is offline, yet exactly one NVRAM_IMAGE_BACKUP
        // may be queued.
        assertEquals(singletonList(NVRAM_IMAGE_BACKUP), locks.queuedBy(REDPINE, () -> {
            accessPointCommandService.processNvramImageOnSelectedAccessPoints(singletonList(id), directory.getPath());
            accessPointCommandService.processNvramImageOnSelectedAccessPoints(singletonList(id), directory.getPath());
        }));
        // The image is expected at <serial>.nvram in the given directory, and its text must
        // contain the lock's serial.
        File image = new File(directory, REDPINE + ".nvram");
        Await.until("the NVRAM image is saved", image::isFile);
        assertTrue(new String(Files.readAllBytes(image.toPath()), StandardCharsets.UTF_8).contains("serial=" + REDPINE));
    }

    @Test
    public void networkConfigurationStoresTheEnterpriseSettingsAndReachesTheLock() {
        String id = locks.idle(GAINSPAN);
        NetworkProfile profile = new NetworkProfile("corporate", "corp-net", WirelessSecurityDisplayType.WPA_2_ENTERPRISE_PEAP, true, false);
        NetworkConfigurationDetailDto configuration = new NetworkConfigurationDetailDto(null, profile, NetworkConfigurationsToBeChanged.SSID_ALL);
        // Two identical calls must queue a single NETWORK_CONFIGURATION.
        assertEquals(singletonList(NETWORK_CONFIGURATION), locks.queuedBy(GAINSPAN, () -> {
            accessPointCommandService.setNetworkConfigurationForSelectedAccessPoints(singletonList(id), configuration);
            accessPointCommandService.setNetworkConfigurationForSelectedAccessPoints(singletonList(id), configuration);
        }));
        // Maps each config item code to its value. toMap throws on a duplicate code, so every code
        // must occur only once on the access point.
        Map<Integer, String> items = doorEventInterface.getAccessPoint(id).getDoorConfigItems().stream()
                .collect(Collectors.toMap(item -> item.getConfigItem().getCode(), AccessPointConfigItem::getValue));
        // With this profile, the stored config items 212 and 213 are expected to be "1" and "0".
        assertEquals("1", items.get(212));
        assertEquals("0", items.get(213));

        // The SSID is awaited in the stored attributes and then checked on the simulated lock's
        // profile.
        Await.until("the lock reports the new network", () -> "corp-net".equals(doorEventInterface.getAccessPoint(id).getAttribute(NETWORK_SSID)));
        assertEquals("corp-net", simulatedDoorModule.getLock(GAINSPAN).getNetworkProfile().getSsid());
    }

    @Test
    public void credentialControllerNeedsANewEnoughControllerOrAControllerInTheSerialNumber() {
        // GAINSPAN passes at v2599. REDPINE is refused at v2599 and accepted at v2600. The result
        // therefore depends on the serial as well as the controller version.
        assertTrue(accessPointCommandService.humanInterfaceCredentialControllerCheck(GAINSPAN, "3_0p07_cx_v2599"));
        assertFalse(accessPointCommandService.humanInterfaceCredentialControllerCheck(REDPINE, "3_0p07_cx_v2599"));
        assertTrue(accessPointCommandService.humanInterfaceCredentialControllerCheck(REDPINE, "3_0p07_cx_v2600"));
    }

    @Test
    public void engineeringScheduleModeLeavesOutTheWakeUpConfiguration() {
        String id = locks.idle(REDPINE);
        String current = doorEventInterface.getAccessPoint(id).getAttribute(FIRMWARE_VERSION);
        Runnable sameFirmware = () -> accessPointCommandService.upgradeAccessPointFirmware(singletonList(id), current, "NA");
        // Requesting the current firmware with "NA" queues only SET_LOCK_CONFIGURATION normally,
        // and nothing at all in engineering schedule mode.
        assertEquals(singletonList(SET_LOCK_CONFIGURATION), locks.queuedBy(REDPINE, sameFirmware));
        accessPointCommandService.setEngineeringScheduleMode(true);
        try {
            assertEquals(emptyList(), locks.queuedBy(REDPINE, sameFirmware));
        } finally {
            // The mode is held by the shared service bean, so it is reset in finally whether or
            // not the assertion passes.
            accessPointCommandService.setEngineeringScheduleMode(false);
        }
    }
}
