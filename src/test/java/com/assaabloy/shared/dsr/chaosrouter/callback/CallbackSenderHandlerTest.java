/*
 * Starts the program's context and swaps the callback handler's client factory for one that
 * records every delivery as a string per endpoint URL. It then registers endpoint URLs against a
 * stub server to check fan-out, endpoint statistics, blocking after failures, and what happens to
 * logs when no endpoint is registered. Deliveries arrive on the senders' threads, so the tests
 * wait with Await and the shared collections are concurrent. Each test unregisters every URL and
 * stops the stub afterwards, so the next test starts with no sender.
 */
package com.assaabloy.shared.dsr.chaosrouter.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.chaosrouter.log.LogServiceInterface;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.model.callback.CallbackInterface;
import com.assaabloy.shared.dsr.model.external.AccessPoint;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogEntryBuilder;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.model.internal.log.LogOrigin;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.stubs.server.CallbackEndpointStub;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;
import com.assaabloy.shared.dsr.support.model.parameter.GetDsrStatusResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Callbacks through the program's context: the handler's senders deliver to a recording callback implementer (the
 * client's web service), endpoint statistics land in the endpoint rows.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class CallbackSenderHandlerTest {

    /**
     * Serial of the simulated lock that the fan-out test connects, disconnects and reads logs
     * from.
     */
    private static final String POWERED = "AB00012350PG3301";

    @Autowired
    private CallbackSenderHandlerImpl callbackSenderHandler;
    @Autowired
    private SimulatedDoorModule simulatedDoorModule;
    @Autowired
    private DoorEventInterface doorEventInterface;
    @Autowired
    private LogServiceInterface logService;
    @Autowired
    private DataSource dataSource;

    /** What each endpoint's client received, by endpoint URL; an endpoint fails while its URL is in failing. */
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    /**
     * URLs whose deliveries throw; the senders read it on their own threads while the test changes
     * it.
     */
    private final List<String> failing = new CopyOnWriteArrayList<>();
    private CallbackEndpointStub server;

    @Before
    public void recordDeliveries() throws Exception {
        // Sets the handler's callbackImplementer field by reflection. Each endpoint gets a
        // CallbackInterface that writes events as "event CODE originId" and status changes as
        // "status id online" into that URL's list.
        ReflectionTestUtils.setField(callbackSenderHandler, "callbackImplementer", (CallbackImplementer) endpoint -> {
            // computeIfAbsent hands every client made for the same URL the same list, created
            // once.
            List<String> list = received.computeIfAbsent(endpoint.getUrl(), k -> new CopyOnWriteArrayList<>());
            return new CallbackInterface() {
                @Override
                public void newEvent(com.assaabloy.shared.dsr.model.external.log.LogEntry logEntry) {
                    deliver(endpoint.getUrl(), list, "event " + logEntry.getCode() + " " + logEntry.getOrigin().getOriginId());
                }

                @Override
                public void notifyUpdated(AccessPoint accessPoint) {
                    deliver(endpoint.getUrl(), list, "status " + accessPoint.getId() + " " + accessPoint.isOnline());
                }
            };
        });
        server = new CallbackEndpointStub(0);
        server.start();
    }

    /**
     * A failing endpoint records the attempt with a "failed" prefix before throwing, so the list
     * counts failed tries too; the blocking test expects three entries from one event.
     */
    private void deliver(String url, List<String> list, String what) {
        if (failing.contains(url)) {
            list.add("failed " + what);
            throw new IllegalStateException("endpoint down");
        }
        list.add(what);
    }

    @After
    public void unregisterAll() {
        // Loops over a copy of the keys, so unregistering does not change the set being walked.
        for (String url : new ArrayList<>(callbackSenderHandler.getSenderMap().keySet())) {
            callbackSenderHandler.unRegisterCallbackUrl(url);
        }
        server.stop();
    }

    /**
     * Returns an empty list for a URL that never got a delivery, which keeps the Await conditions
     * free of null checks.
     */
    private List<String> at(String url) {
        return received.getOrDefault(url, Collections.<String>emptyList());
    }

    /**
     * Reads the endpoint's state and counters by URL; callers convert the counts through Number,
     * so any integer type the driver returns becomes a long.
     */
    private Map<String, Object> row(String url) {
        return new JdbcTemplate(dataSource).queryForMap("select dsr_state, dsr_successcount, dsr_failurecount from "
                + "assaabloy_core_callbackendpoint where dsr_url = ?", url);
    }

    @Test
    public void lockEventsFanOutToEveryRegisteredEndpoint() {
        String first = server.getUrl();
        String second = first + "/second";
        // No URL is registered yet in this test, so the connection check reports no callback.
        assertFalse(callbackSenderHandler.testCallbackServerConnection().isCallbackRegistered());
        callbackSenderHandler.registerCallbackUrl(first);
        callbackSenderHandler.registerCallbackUrl(second);
        GetDsrStatusResponse status = callbackSenderHandler.testCallbackServerConnection();
        assertTrue(status.isCallbackRegistered() && status.isCallbackServerRunning());
        // The check reached the stub server, which counted WSDL requests.
        assertTrue(server.getWsdlRequests() > 0);

        Await.until("the powered lock is connected", () -> simulatedDoorModule.getLock(POWERED).isConnected());
        String doorId = simulatedDoorModule.getLock(POWERED).getDoorId();
        // The access-granted entry reaches the endpoints as a LOG_RETRIEVED event, with the door
        // id as origin, once readLogs has run.
        simulatedDoorModule.addLogEntry(POWERED, LogCode.ACCESS_GRANTED, null);
        doorEventInterface.readLogs(doorId);
        Await.until("the lock's logs are read", () -> at(first).contains("event LOG_RETRIEVED " + doorId));
        // Disconnecting yields "status doorId false" and the alarm yields an
        // INTEGRITY_CHECK_FAILED event, so every endpoint must end up with these three deliveries.
        simulatedDoorModule.disconnect(POWERED);
        simulatedDoorModule.reportAlarm(POWERED, LogCode.INTEGRITY_CHECK_FAILED, "integrity");
        for (String url : new String[] {first, second}) {
            Await.until("the events reach " + url, () -> at(url).contains("event LOG_RETRIEVED " + doorId)
                    && at(url).contains("status " + doorId + " false") && at(url).contains("event INTEGRITY_CHECK_FAILED " + doorId));
            // each delivery is counted on the endpoint row right after it returned
            Await.until("the deliveries are counted", () -> ((Number) row(url).get("DSR_SUCCESSCOUNT")).longValue() >= 3);
            assertEquals("NORMAL", row(url).get("DSR_STATE"));
            assertEquals(0L, ((Number) row(url).get("DSR_FAILURECOUNT")).longValue());
        }

        // Once the second URL is unregistered, the reconnect status reaches only the first.
        callbackSenderHandler.unRegisterCallbackUrl(second);
        simulatedDoorModule.connect(POWERED);
        Await.until("the status change reaches the endpoint left", () -> at(first).contains("status " + doorId + " true"));
        assertFalse(at(second).contains("status " + doorId + " true"));
        // With the stub stopped, the URL stays registered but the check reports the server as not
        // running.
        server.stop();
        status = callbackSenderHandler.testCallbackServerConnection();
        assertTrue(status.isCallbackRegistered() && !status.isCallbackServerRunning());
    }

    @Test
    public void senderBlockedAfterThreeFailuresRecoversWithTheProbe() {
        String url = server.getUrl();
        // The URL fails before it is registered, so the sender's very first delivery already
        // throws.
        failing.add(url);
        callbackSenderHandler.registerCallbackUrl(url);
        CallbackSender sender = callbackSenderHandler.getSenderMap().get(url);
        callbackSenderHandler.sendEvent(new DsrEventMessage<>(logEntry(LogCode.ACCESS_GRANTED)));
        Await.until("the sender is blocked", () -> sender.getInternalState() == CallbackSender.InternalState.BLOCKED);
        // One ACCESS_GRANTED event was tried three times, each try recorded as failed, and the row
        // counts all three.
        assertEquals(3, at(url).size());
        assertEquals(3L, ((Number) row(url).get("DSR_FAILURECOUNT")).longValue());
        assertEquals("FAILING", row(url).get("DSR_STATE"));

        // Sent while the sender is blocked; it never reaches the endpoint, even after recovery, as
        // the last assertion shows.
        callbackSenderHandler.sendEvent(new DsrEventMessage<>(logEntry(LogCode.ACCESS_DENIED)));
        failing.clear();
        Await.until("the probe gets through", () -> sender.getInternalState() == CallbackSender.InternalState.NORMAL);
        // The last delivery after recovery is a MISSED_CALLBACKS_FROM_DSR event whose origin id is
        // null.
        assertEquals("event MISSED_CALLBACKS_FROM_DSR null", at(url).get(at(url).size() - 1));
        assertEquals("NORMAL", row(url).get("DSR_STATE"));
        assertFalse(at(url).contains("event ACCESS_DENIED null"));
    }

    @Test
    public void readLogsAreLeftUnreadWhileNoSenderIsRegistered() {
        LogEntry log = logEntry(LogCode.ACCESS_GRANTED);
        // Saved as read, so it is missing from the unread logs until sendEvent runs with no sender
        // registered and puts it back among them.
        log.setRead(true);
        logService.saveAudits(new ArrayList<>(Collections.singletonList(log)));
        assertFalse(logService.getUnreadLogs().stream().anyMatch(l -> l.getId().equals(log.getId())));
        callbackSenderHandler.sendEvent(new DsrEventMessage<>(log));
        assertTrue(logService.getUnreadLogs().stream().anyMatch(l -> l.getId().equals(log.getId())));
    }

    /**
     * A GENERAL entry with an empty origin, whose origin id shows up as null in the recorded event
     * strings.
     */
    private static LogEntry logEntry(LogCode code) {
        return new LogEntryBuilder(LogFamily.GENERAL, code, new LogOrigin()).getLogEntry();
    }
}
