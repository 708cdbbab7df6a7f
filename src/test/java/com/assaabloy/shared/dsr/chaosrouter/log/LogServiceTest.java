/*
 * Exercises LogServiceInterface against the started program's database. It covers storing audit
 * entries, reading them as unread or by date window, marking them read and deleting communication
 * entries. It also covers activity searches by access point serial or cardholder with paging, the
 * battery lock's stored voltage readings, and config properties with the last audit sync time.
 * Entries get timestamps relative to now through minutesAgo, so a window such as 45 to 15 minutes
 * ago picks entries by their offset. Before each test, both simulated locks must have door ids,
 * because the serial searches resolve serials to those door ids.
 */
package com.assaabloy.shared.dsr.chaosrouter.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.model.internal.log.BatteryDto;
import com.assaabloy.shared.dsr.model.internal.log.BatteryInternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.InternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogEntryBuilder;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.model.internal.log.LogOrigin;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The log service over the stored log entries, the battery history and the config table.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class LogServiceTest {

    /**
     * Serial numbers of two simulated locks; searches by access point use these, and stored
     * entries use the door ids that the locks are given.
     */
    private static final String BATTERY = "AB00012340BG3301";
    private static final String POWERED = "AB00012360EH0301";

    @Autowired
    private LogServiceInterface logService;
    @Autowired
    private SimulatedDoorModule simulatedDoorModule;

    @Before
    public void locksRegistered() {
        // Waits for registration, because a door id stays null until then and the tests use it as
        // the log origin.
        Await.until("locks registered", () -> simulatedDoorModule.getLock(BATTERY).getDoorId() != null
                && simulatedDoorModule.getLock(POWERED).getDoorId() != null);
    }

    private static Date minutesAgo(int minutes) {
        // The long literal keeps the multiplication in long arithmetic; for example, 45 minutes is
        // 2,700,000 ms before now.
        return new Date(System.currentTimeMillis() - minutes * 60000L);
    }

    private static LogEntry entry(String origin, LogCode code, int minutesAgo, String cardholder) {
        LogEntryBuilder builder = new LogEntryBuilder(LogFamily.GENERAL, code, LogOrigin.accessPointOrigin(origin), minutesAgo(minutesAgo));
        // With a cardholder, the entry carries a "userId" string, which is what the CARDHOLDER
        // search matches; with null it carries none.
        return cardholder == null ? builder.getLogEntry() : builder.addStringData("userId", cardholder).getLogEntry();
    }

    private static List<LogCode> codes(List<LogEntry> entries) {
        return entries.stream().map(LogEntry::getCode).collect(Collectors.toList());
    }

    @Test
    public void auditsAreStoredUnreadAndFoundByDate() {
        // Offsets: audit-door at 60, 30 and 10 minutes ago, and audit-door-2 at 20 minutes ago.
        logService.saveAudits(Arrays.asList(entry("audit-door", LogCode.ACCESS_GRANTED, 60, null),
                entry("audit-door", LogCode.ACCESS_DENIED, 30, null), entry("audit-door", LogCode.COMMUNICATION_ERROR, 10, null),
                entry("audit-door-2", LogCode.ACCESS_GRANTED, 20, null)));

        // Unread entries of one origin come back oldest first: 60, 30, 10 → GRANTED, DENIED,
        // COMMUNICATION_ERROR.
        assertEquals(Arrays.asList(LogCode.ACCESS_GRANTED, LogCode.ACCESS_DENIED, LogCode.COMMUNICATION_ERROR),
                codes(logService.getUnreadLogs("audit-door")));
        assertTrue(logService.getUnreadLogs().stream().anyMatch(e -> "audit-door-2".equals(e.getOrigin().getOriginId())));
        // The 45–15 window holds only the 30-minute entry of audit-door; across all origins, the
        // 20-minute audit-door-2 entry is added after it, oldest first.
        assertEquals(Arrays.asList(LogCode.ACCESS_DENIED), codes(logService.getLogsByDate("audit-door", minutesAgo(45), minutesAgo(15))));
        assertEquals(Arrays.asList(LogCode.ACCESS_DENIED, LogCode.ACCESS_GRANTED), codes(logService.getLogsByDate(minutesAgo(45), minutesAgo(15))));

        // Leaves only the communication entry unread, which the next delete then removes and
        // counts as 1.
        logService.markNonCommunicationLogsAsRead("audit-door");
        assertEquals(Arrays.asList(LogCode.COMMUNICATION_ERROR), codes(logService.getUnreadLogs("audit-door")));
        assertEquals(1, logService.deleteCommunicationLogEntries("audit-door"));
        assertTrue(logService.getUnreadLogs("audit-door").isEmpty());
        logService.markLogsAsRead(logService.getUnreadLogs("audit-door-2"));
        assertTrue(logService.getUnreadLogs("audit-door-2").isEmpty());
        // Null bounds mean no date limit; the two entries that were read remain after the
        // communication entry is deleted.
        assertEquals(2, logService.getLogsByDate("audit-door", null, null).size());
    }

    @Test
    public void activityIsSearchedByAccessPointSerialOrCardholder() throws Exception {
        String doorId = simulatedDoorModule.getLock(POWERED).getDoorId();
        // Two entries on the powered lock's door at 120 and 110 minutes ago, and one holder-1
        // entry elsewhere at 100 minutes ago.
        logService.saveAudits(Arrays.asList(entry(doorId, LogCode.ACCESS_GRANTED, 120, "holder-1"),
                entry(doorId, LogCode.ACCESS_DENIED, 110, "holder-2"), entry("other-door", LogCode.ACCESS_GRANTED, 100, "holder-1")));

        // The search type is given in mixed case here and in upper case below. The known serial is
        // replaced by its door id and the unknown serial is dropped, while a list holding only the
        // unknown serial is kept as given.
        InternalSearchBean byDoor = logService.getActivityBySearchContext(new InternalSearchBean("AccessPoint",
                Arrays.asList(POWERED, "AB00099990PG3301"), minutesAgo(125), minutesAgo(105), 0, 10));
        assertEquals(Arrays.asList(doorId), byDoor.getSearchList());
        // Window 125–105 holds both door entries, newest first: DENIED at 110, then GRANTED at
        // 120.
        assertEquals(Arrays.asList(LogCode.ACCESS_DENIED, LogCode.ACCESS_GRANTED), codes(byDoor.getResults()));

        // A page size of 1 on page 0 with no end date: holder-1 has two entries in total, and the
        // single result is the newest, on other-door at 100 minutes ago.
        InternalSearchBean byHolder = logService.getActivityBySearchContext(new InternalSearchBean("CARDHOLDER",
                Arrays.asList("holder-1"), minutesAgo(125), null, 0, 1));
        assertEquals(2, byHolder.getTotalResults());
        assertEquals("other-door", byHolder.getResults().get(0).getOrigin().getOriginId());
    }

    @Test
    public void activitySearchOfAnUnknownTypeOrSerialFindsNothing() throws Exception {
        // A search type other than access point or cardholder yields null rather than an empty
        // bean.
        assertNull(logService.getActivityBySearchContext(new InternalSearchBean("USER", Arrays.asList("holder-1"), null, null, 0, 10)));
        InternalSearchBean unknownSerial = logService.getActivityBySearchContext(new InternalSearchBean("ACCESSPOINT",
                Collections.singletonList("AB00099990PG3301"), null, null, 0, 10));
        assertEquals(Arrays.asList("AB00099990PG3301"), unknownSerial.getSearchList());
        assertTrue(unknownSerial.getResults().isEmpty());
    }

    @Test
    public void batteryHistoryOfTheBatteryLock() throws Exception {
        String doorId = simulatedDoorModule.getLock(BATTERY).getDoorId();
        // Readings are stored asynchronously after the lock connects, so the test waits for at
        // least one; "desc" puts the latest first.
        Await.until("battery reading stored", () -> !logService.getBatteryLogs(doorId, 5, "desc", null).isEmpty());
        BatteryDto latest = logService.getBatteryLogs(doorId, 5, "desc", null).get(0);
        assertEquals("9.0", latest.getVoltage());

        // From the epoch with no end; an id with no readings does not stop the readings of the
        // real lock.
        BatteryInternalSearchBean search = logService.getBatteryBySearchContext(
                new BatteryInternalSearchBean(Arrays.asList(doorId, "no-such-lock"), new Date(0), null));
        assertTrue(search.getResults().stream().anyMatch(reading -> "9.0".equals(reading.getVoltage())));
        // Null start with an end at the epoch leaves no reading in range.
        assertTrue(logService.getBatteryBySearchContext(new BatteryInternalSearchBean(Arrays.asList(doorId), null, new Date(0)))
                .getResults().isEmpty());
    }

    @Test
    public void configPropertiesAndLastAuditSyncTime() {
        logService.setConfigProperty("test.property", "one");
        // A second set on the same key overwrites the first instead of adding a row.
        logService.setConfigProperty("test.property", "two");
        assertEquals("two", logService.getConfigProperty("test.property"));
        assertNull(logService.getConfigProperty("test.missing"));

        // Stores 1500 under its own key; the getter returns that same long.
        logService.updateLastAuditSynchTime("test.audit.sync", 1500L);
        assertEquals(1500L, logService.getLastAuditSynchTime("test.audit.sync"));
    }
}
