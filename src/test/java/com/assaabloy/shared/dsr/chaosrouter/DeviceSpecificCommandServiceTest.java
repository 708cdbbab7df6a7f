/*
 * Saves device-specific commands for the powered simulated lock through
 * DeviceSpecificCommandService and reads the stored result back through DoorRepository. One test
 * saves one command of each kind (a config parameter, filters, an alarm mode and a system config
 * value) and checks each where it is stored. The other checks that a payload mixing a valid and an
 * unknown parameter is refused with nothing applied. Each command is built from literal XML parsed
 * into a DOM element.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.exception.DeviceSpecificCommandValidationException;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointAlarm;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.modules.DoorRepository;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.xml.sax.InputSource;

/**
 * Device-specific settings are checked against the stored definitions and kept for the lock.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class DeviceSpecificCommandServiceTest {

    @Autowired
    private DeviceSpecificCommandService deviceSpecificCommandService;
    @Autowired
    private DoorRepository doorRepository;
    @Autowired
    private SimulatedDoorModule simulatedDoorModule;

    private String doorId;

    @Before
    public void poweredLockRegistered() {
        // Waits only for a door id, not for synchronization, because the tests read only stored
        // settings.
        Await.until("lock registered", () -> simulatedDoorModule.getLock("AB00012350PG3301").getDoorId() != null);
        doorId = simulatedDoorModule.getLock("AB00012350PG3301").getDoorId();
    }

    @Test
    public void settingsAreStoredForTheLock() throws Exception {
        save("SETCONFIGPARAM", "<config><configitem><paramname>116</paramname><paramvalue paramtype=\"U16\">30</paramvalue></configitem></config>");
        save("FILTERS", "<config><target>1</target><filters><filter>FF</filter><filter>3</filter></filters></config>");
        save("ALARMCONFIG", "<config><alarm><alarmid>3</alarmid><alarmmode>5</alarmmode></alarm></config>");
        save("SYSTEMCONFIG", "<config><config><systemconfigid>1</systemconfigid><systemConfigValue>1500</systemConfigValue></config></config>");

        assertEquals("30", configItem(116));
        // Of the two filters saved, the stored string has one set character, the fourth of 85; the
        // rest are the 81 zeros from repeat.
        assertEquals("0001" + StringUtils.repeat('0', 81), doorRepository.getDoorFiltersSettingByTarget(doorId, 1).getFiltersBitString());
        // Scans every stored alarm and keeps the mode of the last one with code 3; -1 remains if
        // there is none, so the assertion fails with a clear mismatch.
        int mode = -1;
        for (AccessPointAlarm alarm : doorRepository.getDoorAlarmsSettings(doorId, null)) {
            mode = alarm.getAlarm().getAlarmCode() == 3 ? alarm.getAlarmMode() : mode;
        }
        assertEquals(5, mode);
        String userLimit = null;
        // The same scan for system config 1, whose value is stored as a string.
        for (AccessPointSystemConfig config : doorRepository.getDoorSystemConfigsSettings(doorId)) {
            userLimit = config.getCode() == 1 ? config.getSystemConfigValue() : userLimit;
        }
        assertEquals("1500", userLimit);
    }

    @Test
    public void aPayloadWithAnUnknownItemIsRefusedWhole() throws Exception {
        try {
            // The valid item 116 comes before the unknown 999, so the check on 45 afterwards shows
            // that no item was stored before validation rejected the payload.
            save("SETCONFIGPARAM", "<config><configitem><paramname>116</paramname><paramvalue paramtype=\"U16\">45</paramvalue></configitem>"
                    + "<configitem><paramname>999</paramname><paramvalue paramtype=\"U8\">1</paramvalue></configitem></config>");
            fail("unknown config item 999 taken");
        } catch (DeviceSpecificCommandValidationException expected) {
            assertEquals("Unrecognized paramname 999", expected.getMessage());
        }
        // assertNotEquals is used rather than a fixed value because the other test may already
        // have stored 30 in the shared database.
        assertNotEquals("45", configItem(116));
    }

    private void save(String name, String xml) throws Exception {
        // Parses the text with a default DOM builder and passes the root element, so the service
        // receives the outer config element.
        deviceSpecificCommandService.saveDeviceSpecificCommand(doorId, new DeviceSpecificCommand(name,
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement()));
    }

    private String configItem(int code) {
        // Returns the value of the first stored item with that code, or null when the lock has
        // none.
        for (AccessPointConfigItem item : doorRepository.getDoorConfigItems(doorId, null)) {
            if (item.getConfigItem().getCode() == code) {
                return item.getValue();
            }
        }
        return null;
    }
}
