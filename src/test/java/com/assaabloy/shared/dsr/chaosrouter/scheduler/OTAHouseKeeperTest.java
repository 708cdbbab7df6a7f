/*
 * Runs the house keeper in its OTA mode, chosen by system properties set before the Spring context
 * loads, and checks that the locks end up on the TARGET firmware. The battery lock is upgraded
 * during start-up with no call from the test, which then checks which OTA commands wait for its
 * next connection. The powered lock is upgraded through an explicit housekeeping call. A third
 * door, registered by the test, shows that its battery level decides whether an upgrade is queued,
 * and upgraded checks both the lock's version and the router's upgrade status.
 */
package com.assaabloy.shared.dsr.chaosrouter.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageRepository;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.DoorOrigin;
import com.assaabloy.shared.dsr.model.internal.FirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.modules.DoorRepository;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedLock;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * OTA housekeeping: installed as the OTA tool (dsr.type=OTA), the house keeper queues the OTA command
 * lists and upgrades the locks' firmware as home/ota/otaconfig.xml asks (automatic, to 3_0p07_cx_v3600).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class OTAHouseKeeperTest {

    private static final String BATTERY = "AB00012340BG3301";
    private static final String POWERED = "AB00012350PG3301";
    private static final String TARGET = "3_0p07_cx_v3600";

    @Autowired
    private HouseKeeper houseKeeper;
    @Autowired
    private SimulatedDoorModule simulatedDoorModule;
    @Autowired
    private DoorEventInterface doorEventInterface;
    @Autowired
    private DoorRepository doorRepository;
    @Autowired
    private CommandQueueMessageRepository commandQueueMessageRepository;

    /**
     * Runs before SpringJUnit4ClassRunner loads the context, so the beans read dsr.type as OTA;
     * the 3,600,000 ms (one hour) initial delay is far longer than the 60 s waits these tests use.
     */
    @BeforeClass
    public static void installedAsOtaTool() {
        System.setProperty("dsr.type", "OTA");
        System.setProperty("dsr.job.initialDelay", "3600000");
    }

    /**
     * Waits until the lock has a door id, is disconnected and has nothing queued, then returns
     * that door id.
     */
    private String asleep(String serial) {
        Await.until(serial + " asleep", () -> simulatedDoorModule.getLock(serial).getDoorId() != null
                && !simulatedDoorModule.getLock(serial).isConnected()
                && !commandQueueMessageRepository.hasMessages(simulatedDoorModule.getLock(serial).getDoorId(), false));
        return simulatedDoorModule.getLock(serial).getDoorId();
    }

    private boolean queued(String doorId, CommandType type, Phase phase) {
        return commandQueueMessageRepository.isAlreadyCommandExists(doorId, Collections.singletonList(type), phase, null);
    }

    /**
     * Needs both the lock reporting TARGET and the router recording SUCCESS; the door id check
     * guards the getAccessPoint lookup.
     */
    private boolean upgraded(String serial) {
        SimulatedLock lock = simulatedDoorModule.getLock(serial);
        return TARGET.equals(lock.getFirmwareVersion()) && lock.getDoorId() != null
                && doorEventInterface.getAccessPoint(lock.getDoorId()).getFirmwareUpgradeStatus() == FirmwareUpgradeStatus.SUCCESS;
    }

    @Test
    public void batteryLockIsUpgradedWhenItConnectsAndSleepsWithTheOtaHousekeeping() {
        // The upgrade starts without any call from the test, so the test only waits for it, with a
        // limit of 60000 ms.
        Await.until("battery lock upgraded", () -> upgraded(BATTERY), 60000L);
        String battery = asleep(BATTERY);
        // After the upgrade the lock sleeps with housekeeping already queued for its next
        // connection; the OTA list has SET_TIME and READ_ATTRIBUTES but, unlike the plain
        // housekeeping in HouseKeeperTest, no GET_NEW_LOGS.
        Await.until("housekeeping queued for its next connection", () -> queued(battery, CommandType.HOUSEKEEPING, Phase.INIT));
        assertTrue(queued(battery, CommandType.SET_TIME, Phase.INIT));
        assertTrue(queued(battery, CommandType.READ_ATTRIBUTES, Phase.STATUS));
        assertFalse(queued(battery, CommandType.GET_NEW_LOGS, Phase.INIT));
        // The TreeMap keeps the config codes sorted, so toString gives a fixed order to compare
        // with the expected default values for codes 114 and 116.
        Map<Integer, String> wakeUp = new TreeMap<>();
        for (AccessPointConfigItem item : doorRepository.getDoorDefaultConfigItemsByCode(battery, Arrays.asList(114, 116))) {
            wakeUp.put(item.getConfigItem().getCode(), item.getValue());
        }
        assertEquals("{114=1, 116=1440}", wakeUp.toString());

        // Purging INIT removes the housekeeping but leaves READ_ATTRIBUTES in STATUS.
        houseKeeper.cleanHouseKeepingForAccessPoint(battery, Phase.INIT);
        assertFalse(queued(battery, CommandType.HOUSEKEEPING, Phase.INIT));
        assertTrue(queued(battery, CommandType.READ_ATTRIBUTES, Phase.STATUS));
    }

    @Test
    public void housekeepingUpgradesAPoweredLockToTheConfiguredFirmware() {
        // Waits for the lock to be connected with an empty queue, so the housekeeping queued next
        // is the only work it runs.
        Await.until("powered lock idle", () -> simulatedDoorModule.getLock(POWERED).isConnected()
                && commandQueueMessageRepository.getNextQueueMessage(simulatedDoorModule.getLock(POWERED).getDoorId(), 1).isEmpty());
        String powered = simulatedDoorModule.getLock(POWERED).getDoorId();

        houseKeeper.enqueHouseKeepingForAccessPoint(powered);

        Await.until("the lock runs the configured firmware", () -> upgraded(POWERED), 60000L);
        // Besides the main firmware, the lock's CC_FIRMWARE_VERSION attribute must show the
        // expected value after the upgrade.
        assertEquals("v00.01.00.200", simulatedDoorModule.getLock(POWERED).getAttribute(AccessPointAttribute.CC_FIRMWARE_VERSION));
    }

    @Test
    public void batteryLockBelowSevenVoltsIsNotUpgraded() {
        // A door under a new serial whose attributes are set directly instead of through a lock,
        // so the battery level is the only input that changes between the two calls below.
        String battery = doorEventInterface.registerDoorUnlessKnown("SxPx_Batteries", "AB00012370BG3301", DoorOrigin.UNKNOWN).getId();
        Map<AccessPointAttribute, String> attributes = new EnumMap<>(AccessPointAttribute.class);
        attributes.put(AccessPointAttribute.FIRMWARE_VERSION, "3_0p07_cx_v3504");
        attributes.put(AccessPointAttribute.BATTERY_LEVEL, "6.9");
        doorEventInterface.updateDoorAttributes(battery, attributes);
        // At a level of 6.9 nothing is queued; raising it to 7.1 and calling again queues
        // UPGRADE_FIRMWARE in INIT, so the cut-off lies between those two values.
        houseKeeper.enqueueFirmwareUpgradeAutomaticallyWithConfirmCommands(battery);
        assertFalse(queued(battery, CommandType.UPGRADE_FIRMWARE, null));

        doorEventInterface.updateDoorAttributes(battery, Collections.singletonMap(AccessPointAttribute.BATTERY_LEVEL, "7.1"));
        houseKeeper.enqueueFirmwareUpgradeAutomaticallyWithConfirmCommands(battery);
        assertTrue(queued(battery, CommandType.UPGRADE_FIRMWARE, Phase.INIT));
    }
}
