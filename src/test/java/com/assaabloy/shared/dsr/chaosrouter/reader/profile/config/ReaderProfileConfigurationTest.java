/*
 * Reads the reader profiles through ReaderProfileConfigurationServiceImpl, pushes the single
 * profile to simulated locks, and checks what is queued, which prox descriptor records are stored
 * for the access point and what the lock ends up holding. LockQueue, built on the application
 * context, supplies a lock's access point id and reports the command types that an action queues
 * for a lock. The firmware test changes the REDPINE lock's reported firmware before each push,
 * since the stored records depend on it, and restores the firmware afterwards.
 */
package com.assaabloy.shared.dsr.chaosrouter.reader.profile.config;

import static com.assaabloy.shared.dsr.model.internal.AccessPointAttribute.FIRMWARE_VERSION;
import static com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType.GET_PROX_TABLE;
import static com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType.READER_PUSH_KEY;
import static com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType.SET_PROX_TABLE;
import static com.assaabloy.shared.dsr.sargent.model.ProxReaderCardType.*;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.chaosrouter.accesspoint.LockQueue;
import com.assaabloy.shared.dsr.model.external.configuration.Configuration;
import com.assaabloy.shared.dsr.model.external.configuration.Profile;
import com.assaabloy.shared.dsr.model.external.configuration.ReaderSettings;
import com.assaabloy.shared.dsr.model.external.configuration.ReaderType;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.sargent.SargentProxDescriptorParser;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCardType;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ProxDescriptorTableRecord;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedLock;

import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;
import javax.xml.bind.JAXB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The LCT profile shipped in home/SE32 is read and pushed to a simulated lock as its prox
 * descriptor table; then the descriptor rules per firmware and reader type.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class ReaderProfileConfigurationTest {

    /**
     * Name of the single profile expected from the shipped configuration; the first test passes it
     * upper-cased.
     */
    public static final String PROFILE = "Multiclass standard";
    private static final String GAINSPAN = "AB00012350PG3301";
    private static final String REDPINE = "AB00012360EH0301";

    @Autowired
    private ReaderProfileConfigurationServiceImpl readerProfileConfigurationService;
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
    public void theShippedProfileIsReadAndPushedToTheLock() {
        // Exactly one profile is expected, named PROFILE, with a multi-class reader.
        List<Profile> profiles = readerProfileConfigurationService.getLockProfiles();
        assertEquals(1, profiles.size());
        assertEquals(PROFILE, profiles.get(0).getName());
        assertEquals(ReaderType.MULTI_CLASS, profiles.get(0).getReader().getReaderType());

        String id = locks.idle(GAINSPAN);
        // The name is given upper-cased, yet the push still queues setting the table, reading it
        // back and pushing the key, in that order, so the profile name is matched regardless of
        // case.
        assertEquals(asList(SET_PROX_TABLE, GET_PROX_TABLE, READER_PUSH_KEY), locks.queuedBy(GAINSPAN,
                () -> readerProfileConfigurationService.upgradeAccessPointProxData(singletonList(id), PROFILE.toUpperCase())));
        // The records are read back from what was stored for the access point, not from the lock.
        ReaderProxDescriptor stored = doorEventInterface.getProxDescriptorListForAccessPoint(id);
        List<ProxDescriptorTableRecord> records = SargentProxDescriptorParser.getDescriptorMap(stored);
        // The Felica descriptor needs branch 8; the lock runs branch 7.
        assertEquals(asList(PROXREADERCARDTYPE_ICLASS_H1030X, PROXREADERCARDTYPE_BLE_H1030X, PROXREADERCARDTYPE_MIFARE_CLASSIC), cardTypes(records));
        // Index 2 is the MIFARE Classic record, following the card type order asserted above.
        assertEquals("03F100", records.get(2).getKeyOid());
        assertEquals(4, records.get(2).getFileLength());
        assertTrue(stored.isBlesupported() && stored.isActivityindicator());

        SimulatedLock lock = simulatedDoorModule.getLock(GAINSPAN);
        // The lock receives the table and keys asynchronously, so the test waits for four reader
        // descriptors and a prox descriptor holding descriptor 2 before comparing.
        Await.until("the lock holds the table and the keys", () -> lock.getReaderDescriptors().size() == 4 && lock.getProxDescriptor() != null
                && lock.getProxDescriptor().getDescriptor2() != null);
        locks.idle(GAINSPAN);
        // Descriptors 0 and 2 on the lock must match the stored bytes exactly, while descriptor 3
        // is never set.
        assertArrayEquals(stored.getDescriptor0(), lock.getProxDescriptor().getDescriptor0());
        assertArrayEquals(stored.getDescriptor2(), lock.getProxDescriptor().getDescriptor2());
        assertNull(lock.getProxDescriptor().getDescriptor3());
    }

    @Test
    public void cardTypesFollowTheLocksFirmware() {
        String id = locks.idle(REDPINE);
        try {
            // Firmware 3_0p08_cx_v3400 adds the Felica descriptor as a fourth record after the
            // three seen in the first test.
            assertEquals(asList(PROXREADERCARDTYPE_ICLASS_H1030X, PROXREADERCARDTYPE_BLE_H1030X, PROXREADERCARDTYPE_MIFARE_CLASSIC, PROXREADERCARDTYPE_FELICA_OCTO_NON_C),
                    cardTypes(pushOn(id, "3_0p08_cx_v3400")));
            // Before the sentinel correction and the show indicator builds.
            List<ProxDescriptorTableRecord> beforeShowIndicator = pushOn(id, "3_0p07_cx_v2000");
            assertEquals(0, beforeShowIndicator.get(1).getShowIndicator());
            assertEquals(asList(25, 32, 33, 34, 36), beforeShowIndicator.get(0).getAllowableMap());
            // Below the prox descriptor table build nothing is stored or sent.
            reportFirmware(id, "3_0p07_cx_v1900");
            // upgradeAccessPointProxData is still called, but it queues nothing for the lock.
            assertEquals(emptyList(), locks.queuedBy(REDPINE, () -> readerProfileConfigurationService.upgradeAccessPointProxData(singletonList(id), PROFILE)));
            // The stored table keeps the size left by the 3_0p07_cx_v2000 push, which shows the
            // v1900 push stored nothing new.
            assertEquals(beforeShowIndicator.size(), SargentProxDescriptorParser.getDescriptorMap(doorEventInterface.getProxDescriptorListForAccessPoint(id)).size());
        } finally {
            // Runs in finally so the shared simulated lock goes back to firmware 3_0p07_cx_v3504
            // even when an assertion fails, and later tests see that value.
            simulatedDoorModule.setAttribute(REDPINE, FIRMWARE_VERSION, "3_0p07_cx_v3504");
        }
    }

    /** The lock reports this firmware; the profile is pushed; returns the stored records. */
    private List<ProxDescriptorTableRecord> pushOn(String id, String firmware) {
        // Waits for the report first, so the push sees the firmware just set.
        reportFirmware(id, firmware);
        readerProfileConfigurationService.upgradeAccessPointProxData(singletonList(id), PROFILE);
        locks.idle(REDPINE);
        // Returns what the service stored for the access point, decoded by
        // SargentProxDescriptorParser.
        return SargentProxDescriptorParser.getDescriptorMap(doorEventInterface.getProxDescriptorListForAccessPoint(id));
    }

    private void reportFirmware(String id, String firmware) {
        simulatedDoorModule.setAttribute(REDPINE, FIRMWARE_VERSION, firmware);
        // setAttribute changes only the simulated lock, and the access point read through
        // doorEventInterface picks the value up later, so this polls until the two match.
        Await.until("firmware " + firmware + " reported", () -> firmware.equals(doorEventInterface.getAccessPoint(id).getAttribute(FIRMWARE_VERSION)));
    }

    @Test
    public void onlyAMultiClassReaderGetsDescriptors() {
        // A profile parsed with JAXB from inline XML, with reader type NON_I_CLASS and a HID card
        // descriptor; no lock is involved.
        Profile nonMultiClass = JAXB.unmarshal(new StringReader("<Configuration><Profiles><Profile><Name>Prox only</Name><Reader>"
                + "<ReaderType>NON_I_CLASS</ReaderType><HIDCardDescriptor>5,2,0</HIDCardDescriptor></Reader></Profile></Profiles></Configuration>"),
                Configuration.class).getProfiles().getProfile().get(0);
        ReaderSettings settings = readerProfileConfigurationService.translateReaderInfo(nonMultiClass, "3_0p07_cx_v3504");
        assertEquals(ReaderType.NON_I_CLASS, settings.getReaderType());
        // A reader that is not multi-class keeps its reader type but gets no descriptors, which
        // come back as null rather than an empty list.
        assertNull(settings.getDescriptors());
    }

    private static List<ProxReaderCardType> cardTypes(List<ProxDescriptorTableRecord> records) {
        // Keeps the record order, so the assertions compare card types position by position.
        return records.stream().map(ProxDescriptorTableRecord::getCardType).collect(Collectors.toList());
    }
}
