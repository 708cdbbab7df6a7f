/*
 * Follows log entries, sent by a lock or saved through the door event interface, to where they end
 * up: stored logs, the access point's last alarm, and the lines sent to a registered callback
 * endpoint. Callback traffic is captured by a log4j appender added to the
 * LoggingCallbackImplementer logger, so the tests read what was sent from an in-memory list. Setup
 * waits for the powered lock to be connected and confirmed, and the endpoint and appender are set
 * up only once. Results arrive asynchronously, so each test waits on Await, and the test for
 * dropped logs sleeps a fixed second.
 */
package com.assaabloy.shared.dsr.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.chaosrouter.callback.CallbackSenderHandler;
import com.assaabloy.shared.dsr.chaosrouter.callback.LoggingCallbackImplementer;
import com.assaabloy.shared.dsr.chaosrouter.log.LogServiceInterface;
import com.assaabloy.shared.dsr.chaosrouter.scheduler.HouseKeeper;
import com.assaabloy.shared.dsr.dao.CallbackEndpointDAO;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.model.callback.CallbackEndpoint;
import com.assaabloy.shared.dsr.model.internal.log.AlarmLogEntryBuilder;
import com.assaabloy.shared.dsr.model.internal.log.BatchOfLogs;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogEntryBuilder;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.model.internal.log.LogOrigin;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * What the locks log travels over the JMS event topic to LogEntryHandlerImpl (stored, then a
 * LOG_RETRIEVED event to the callbacks) and AlarmLogEntryProcessor (the access point's alarm).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class LogTopicTest {

    private static final String POWERED = "AB00012350PG3301";
    private static final String CALLBACK_URL = "http://localhost:18080/dsr-callback";
    /** What the callback endpoint was sent (the logging callback implementation's lines). */
    private static final List<String> CALLBACKS = new CopyOnWriteArrayList<>();
    /**
     * Static so it survives JUnit creating a new instance for each test, which limits the endpoint
     * and appender setup to the first run.
     */
    private static boolean callbackRegistered;

    @Autowired
    private SimulatedDoorModule simulatedDoorModule;
    @Autowired
    private DoorEventInterface doorEventInterface;
    @Autowired
    private LogServiceInterface logService;
    @Autowired
    private HouseKeeper houseKeeper;
    @Autowired
    private CallbackEndpointDAO callbackEndpointDAO;
    @Autowired
    private CallbackSenderHandler callbackSenderHandler;

    private String doorId;

    @Before
    public void lockConnectedAndCallbackRegistered() {
        Await.until("powered lock connected", () -> simulatedDoorModule.getLock(POWERED).isConnected()
                && doorEventInterface.isAccessPointConfirmed(simulatedDoorModule.getLock(POWERED).getDoorId()));
        doorId = simulatedDoorModule.getLock(POWERED).getDoorId();
        if (!callbackRegistered) {
            // The endpoint is saved only if none with this URL is stored yet, and its URL is
            // registered with the sender after the appender is in place.
            if (callbackEndpointDAO.getEndpointFromURL(CALLBACK_URL) == null) {
                callbackEndpointDAO.saveOrUpdate(new CallbackEndpoint(CALLBACK_URL));
            }
            captureCallbacks();
            callbackSenderHandler.registerCallbackUrl(CALLBACK_URL);
            callbackRegistered = true;
        }
    }

    private static void captureCallbacks() {
        // Records every formatted message of the logger it is attached to in CALLBACKS; the list
        // is copy-on-write because appends and the tests' reads can happen on different threads.
        AbstractAppender appender = new AbstractAppender("callbacks", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                CALLBACKS.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // A logger config named after LoggingCallbackImplementer, at INFO with additivity false,
        // sends its events to this appender and not to the parent loggers' appenders;
        // updateLoggers applies the change to loggers that already exist.
        LoggerConfig config = new LoggerConfig(LoggingCallbackImplementer.class.getName(), Level.INFO, false);
        config.addAppender(appender, null, null);
        context.getConfiguration().addLogger(config.getName(), config);
        context.updateLoggers();
    }

    /**
     * Fetches the door's unread logs and drops every entry whose code differs, returning what is
     * left.
     */
    private List<LogEntry> unread(LogCode code) {
        List<LogEntry> entries = logService.getUnreadLogs(doorId);
        entries.removeIf(entry -> entry.getCode() != code);
        return entries;
    }

    @Test
    public void lockLogsFetchedByGetNewLogsAreStoredAndAnnounced() {
        simulatedDoorModule.addLogEntry(POWERED, LogCode.ACCESS_DENIED, Collections.singletonMap("userId", "topic-user"));
        // Housekeeping includes GET_NEW_LOGS, so the connected lock hands over the entry just
        // added; it is stored under the door as origin and announced with LOG_RETRIEVED.
        houseKeeper.enqueHouseKeepingForAccessPoint(doorId);

        Await.until("the lock's entry stored", () -> !unread(LogCode.ACCESS_DENIED).isEmpty());
        LogEntry stored = unread(LogCode.ACCESS_DENIED).get(0);
        assertEquals(doorId, stored.getOrigin().getOriginId());
        assertEquals("topic-user", stored.getLogData().get(0).getValue().getStringValue());
        Await.until("LOG_RETRIEVED sent to the callback", () -> CALLBACKS.stream()
                .anyMatch(line -> line.contains("LOG_RETRIEVED") && line.contains(doorId)));
    }

    @Test
    public void alarmOnTheTopicReachesTheAccessPoint() {
        // The alarm bypasses the lock and is saved as an event message for the door; the wait
        // passes once the access point's last alarm has the FIRMWARE_TAMPERED code.
        doorEventInterface.saveLogs(new DsrEventMessage<>(new AlarmLogEntryBuilder(LogFamily.ALARM, LogCode.FIRMWARE_TAMPERED,
                LogOrigin.accessPointOrigin(doorId), new Date()).getAlarmLogEntry()), doorId);

        Await.until("alarm on the access point", () -> doorEventInterface.getAccessPoint(doorId).getLastAlarm() != null
                && doorEventInterface.getAccessPoint(doorId).getLastAlarm().getCode() == LogCode.FIRMWARE_TAMPERED);
    }

    @Test
    public void logsFromAnUnknownLockAreDropped() throws InterruptedException {
        LogEntry entry = new LogEntryBuilder(LogFamily.GENERAL, LogCode.ACCESS_GRANTED, LogOrigin.accessPointOrigin("no-such-lock"))
                .getLogEntry();
        doorEventInterface.saveLogs(new DsrEventMessage<>(BatchOfLogs.singletonBatch(entry)), "no-such-lock");

        // A drop leaves nothing to wait for, so the test sleeps a fixed second and then expects no
        // unread logs under the unknown id.
        Thread.sleep(1000L);
        assertTrue(logService.getUnreadLogs("no-such-lock").isEmpty());
    }
}
