/*
 * Base class for the MSF tests, which share one Spring context. It starts MsfBridgeStub once per
 * test class. Before every test it turns MSF on, swaps the callback sender's client for one that
 * collects events in memory, registers an endpoint and creates a fresh door. After every test it
 * unregisters the endpoint, so registrations don't pile up across tests. Subclasses build access
 * with access, add the returned authorization themselves, and read the credentials that reached
 * the endpoint with credentialsSentFrom.
 */
package com.garleno.shared.msf.helper;

import com.assaabloy.shared.dsr.chaosrouter.callback.CallbackImplementer;
import com.assaabloy.shared.dsr.chaosrouter.callback.CallbackSenderHandler;
import com.assaabloy.shared.dsr.chaosrouter.log.LogServiceInterface;
import com.assaabloy.shared.dsr.chaosrouter.provisioning.ProvisioningServiceInterface;
import com.assaabloy.shared.dsr.chaosrouter.query.QueryServiceInterface;
import com.assaabloy.shared.dsr.model.callback.CallbackInterface;
import com.assaabloy.shared.dsr.model.external.AccessPoint;
import com.assaabloy.shared.dsr.model.external.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.*;
import com.assaabloy.shared.dsr.model.internal.schedule.*;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.stubs.server.MsfBridgeStub;

import java.io.IOException;
import java.time.DayOfWeek;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Shared by the MSF tests: the program's context with enable.for.msf=true, the MSF bridge stand-in on localhost:18443
 * (as home/msf.properties names it), a registered callback endpoint whose client records the events it is sent, and
 * an MSF door described "Lobby".
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public abstract class MsfBridgeFixture {

    static MsfBridgeStub bridge;

    @Autowired
    ProvisioningServiceInterface provisioningService;
    @Autowired
    DoorEventInterface doorEventInterface;
    @Autowired
    LogServiceInterface logService;
    @Autowired
    QueryServiceInterface queryService;
    @Autowired
    CallbackSenderHandler callbackSenderHandler;
    @Autowired
    MsfHelper msfHelper;
    @Autowired
    MsfFetchTrailExecutor msfFetchTrailExecutor;
    @Autowired
    ApplicationContext context;

    /** The events the program sends to its callback endpoint. */
    final List<LogEntry> events = new CopyOnWriteArrayList<>();
    String doorId;

    @BeforeClass
    public static void startBridge() throws IOException {
        bridge = new MsfBridgeStub(18443);
        bridge.start();
    }

    @AfterClass
    public static void stopBridge() {
        bridge.stop();
    }

    @Before
    public void enableMsfAndRegisterAnEndpoint() {
        // Set before every test rather than once, so each test starts with MSF on.
        logService.setConfigProperty("enable.for.msf", "true");
        // ReflectionTestUtils replaces the private callbackImplementer field, so every endpoint
        // gets a client whose newEvent appends to events and whose notifyUpdated does nothing.
        ReflectionTestUtils.setField(callbackSenderHandler, "callbackImplementer", (CallbackImplementer) endpoint ->
                new CallbackInterface() {
                    @Override
                    public void newEvent(LogEntry logEntry) {
                        events.add(logEntry);
                    }

                    @Override
                    public void notifyUpdated(AccessPoint accessPoint) {
                    }
                });
        // Registration follows the field swap, so the endpoint is set up with the recording client
        // already in place.
        callbackSenderHandler.registerCallbackUrl("http://localhost:1/msf-test");
        doorId = msfDoor("Lobby");
    }

    @After
    public void unregisterTheEndpoint() {
        callbackSenderHandler.unRegisterCallbackUrl("http://localhost:1/msf-test");
    }

    String msfDoor(String description) {
        // A random UUID in the serial makes each call register a new door rather than return a
        // known one; the door is confirmed and described before use.
        String id = doorEventInterface.registerDoorUnlessKnown("Msf_Offline", "MSF-" + UUID.randomUUID(), DoorOrigin.UNKNOWN).getId();
        doorEventInterface.confirmAccessPoint(id);
        doorEventInterface.updateDoorDescription(id, Collections.singletonMap(AccessPointAttribute.DESCRIPTION, description));
        return id;
    }

    /** A stored user with the PIN and an all-week schedule; the authorization of both through the door, not yet added. */
    Authorization access(String door, String pin) {
        // Long.parseLong turns the PIN into the credential value, so leading zeros are lost and a
        // PIN with non-digits throws NumberFormatException.
        String userId = UUID.randomUUID().toString();
        provisioningService.addUser(new User(userId, Collections.singletonList(new Credential(1, CredentialFormat.PIN_CODE,
                new CredentialValue(Long.parseLong(pin), null), null)), null, 0));
        // All seven days from 00:00 to 23:59, so the schedule allows access at any time a test
        // runs.
        DayPeriod dayPeriod = new DayPeriod(UUID.randomUUID().toString(), EnumSet.allOf(DayOfWeek.class),
                Collections.singletonList(new TimePeriod(new LocalTime(0, 0, 0, 0), new LocalTime(23, 59, 0, 0))));
        provisioningService.addDayPeriod(dayPeriod);
        String scheduleId = UUID.randomUUID().toString();
        provisioningService.addSchedule(new Schedule(scheduleId, null, Collections.singleton(dayPeriod), Collections.emptySet()));
        // The authorization refers to the schedule by id only and is returned without being added,
        // leaving the caller to provision it.
        return new Authorization(UUID.randomUUID().toString(), new Schedule(scheduleId), EnumSet.of(AuthorizationType.ACCESS), 0,
                Collections.singletonList(userId), Collections.singletonList(door));
    }

    List<String> credentialsSentFrom(String origin) {
        // Keeps the events whose origin id matches and takes the first msfCred value of each; an
        // event from that origin without msfCred makes get throw NoSuchElementException.
        return events.stream().filter(e -> origin.equals(e.getOrigin().getOriginId())).map(e -> e.getLogData().stream()
                .filter(d -> d.getName().equals("msfCred")).findFirst().get().getValue().getStringValue())
                .collect(Collectors.toList());
    }
}
