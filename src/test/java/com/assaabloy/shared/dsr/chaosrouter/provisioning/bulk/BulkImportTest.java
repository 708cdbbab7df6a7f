/*
 * Uploads CSV content through the provisioning service, then polls the stored status rows until
 * the import for that type ends. It then checks what was stored, which files were moved, and which
 * commands or lock contents followed. importFile uploads a header and data rows and then waits in
 * awaitEnd. awaitEnd reads the newest status row through latestStatus and also waits until the
 * service stops reporting the type as in progress. Every import shares one database and one import
 * directory, which is deleted after all tests. One test takes bulk import semaphore permits itself
 * to keep a users import waiting.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning.bulk;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.chaosrouter.provisioning.ProvisioningServiceInterface;
import com.assaabloy.shared.dsr.chaosrouter.query.QueryServiceInterface;
import com.assaabloy.shared.dsr.chaosrouter.sequencemaintainer.BulkImportSemaphore;
import com.assaabloy.shared.dsr.model.internal.BulkImportFileStatus;
import com.assaabloy.shared.dsr.model.internal.BulkImportStatus;
import com.assaabloy.shared.dsr.model.internal.BulkImportType;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedLock;
import com.assaabloy.shared.dsr.util.DsrProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.FileUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Files uploaded through ProvisioningServiceInterface are imported by their Spring Batch job.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class BulkImportTest {

    /**
     * Header rows, sent as the first line of each uploaded file.
     */
    private static final String ACCESS_POINTS = "accessPointId,serialNumber,description,firmwareVersion,credVersion,batteryLevel";
    private static final String USERS = "id,credentials,validFrom,validTo,timeToLiveInSeconds";
    private static final String SCHEDULES = "id,dayPeriodIds,dayExceptionGroupIds";

    @Autowired
    private ProvisioningServiceInterface provisioningService;
    @Autowired
    private DoorEventInterface doorEventInterface;
    @Autowired
    private QueryServiceInterface queryService;
    @Autowired
    private BulkImportSemaphore bulkImportSemaphore;
    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private DsrProperties dsrProperties;
    @Autowired
    private SimulatedDoorModule simulatedDoorModule;

    @AfterClass
    public static void removeImportedFiles() {
        // A static method cannot use the injected properties, so a new DsrProperties instance
        // looks up the same root location key.
        FileUtils.deleteQuietly(new File(new DsrProperties().getProperty("dsr.bulk.import.file.root.location")));
    }

    @Test
    public void importsAccessPoints() throws Exception {
        // Two rows with several empty fields. Both must be counted and imported.
        BulkImportStatus status = importFile(BulkImportType.ACCESS_POINTS, ACCESS_POINTS,
                "bulk-ap-1,AB12345670BW0001,Front door,,NA,", "bulk-ap-2,AB12345670EW0002,,,,");
        assertCompleted(status);
        assertEquals(Long.valueOf(2), status.getCount());
        Door door = doorEventInterface.getAccessPoint("bulk-ap-1");
        assertTrue(door.isConfirmed());
        assertEquals("AB12345670BW0001", door.getSerialNumber());
        // After success, the original file is gone from the root, and the Success subdirectory
        // holds a file whose name starts with AccessPoints_.
        assertFalse(new File(directory(), "AccessPoints.csv").exists());
        assertTrue(new File(directory(), "Success").list((dir, name) -> name.startsWith("AccessPoints_")).length > 0);
    }

    @Test
    public void importsUsers() throws Exception {
        // "|" separates several values in one field, here two credentials, as it does for week
        // days and time periods below.
        BulkImportStatus status = importFile(BulkImportType.USERS, USERS, "bulk-user-1,PIN_CODE::0123,,,0",
                "bulk-user-2,PROX_H_10301:12:4567|PIN_CODE::9876,2024-01-01T00:00,2030-12-31T23:59,0");
        assertCompleted(status);
        assertEquals(Long.valueOf(2), status.getCount());
        assertEquals(2, queryService.listUsers(asList("bulk-user-1", "bulk-user-2")).size());
    }

    @Test
    public void importsTimeData() throws Exception {
        // Imported in reference order: day periods and exceptions first, then groups naming
        // exceptions, then schedules naming periods and groups.
        assertCompleted(importFile(BulkImportType.DAY_PERIODS, "id,weekDays,timePeriods",
                "bulk-dp-1,MONDAY|FRIDAY,08:00-12:00|13:00-17:00"));
        assertCompleted(importFile(BulkImportType.DAY_EXCEPTIONS, "id,date,timePeriods", "bulk-de-1,2030-12-25,10:00-12:00"));
        assertCompleted(importFile(BulkImportType.DAY_EXCEPTION_GROUPS, "id,dayExceptionIds", "bulk-deg-1,bulk-de-1"));
        assertCompleted(importFile(BulkImportType.SCHEDULES, SCHEDULES, "bulk-sched-1,bulk-dp-1,bulk-deg-1"));
        // Runs inside a transaction so the schedule's groups and their exception ids are read
        // while a session is open.
        transactionTemplate.execute(tx -> {
            Schedule schedule = queryService.listSchedules(singletonList("bulk-sched-1")).get(0);
            assertEquals(singletonList("bulk-dp-1"), schedule.getDayPeriodIds());
            assertEquals(singletonList("bulk-de-1"), schedule.getDayExceptionGroups().iterator().next().getDayExceptionIds());
            return null;
        });
    }

    @Test
    public void importsAuthorizationsAndQueuesThemForTheirAccessPoints() throws Exception {
        assertCompleted(importFile(BulkImportType.ACCESS_POINTS, ACCESS_POINTS, "bulk-auth-ap,AB12345670BW0003,,,NA,"));
        assertCompleted(importFile(BulkImportType.USERS, USERS, "bulk-auth-user,PIN_CODE::4711,,,0"));
        // A schedule with empty period and group columns is enough for the authorization below.
        assertCompleted(importFile(BulkImportType.SCHEDULES, SCHEDULES, "bulk-auth-sched,,"));
        BulkImportStatus status = importFile(BulkImportType.AUTHORIZATIONS,
                "id,scheduleId,authorizationTypes,useCount,userIds,accessPointIds",
                "bulk-auth-1,bulk-auth-sched,ACCESS,0,bulk-auth-user,bulk-auth-ap");
        assertCompleted(status);
        assertEquals(Long.valueOf(1), status.getCount());
        assertEquals(1, queryService.listAuthorizations(singletonList("bulk-auth-1")).size());
        // Each type must be queued for the imported door in the PROVISIONING phase. Users go out
        // as BULK_ADD_USER rather than a plain add.
        for (CommandType type : asList(CommandType.ADD_SCHED, CommandType.BULK_ADD_USER, CommandType.ADD_AUTH)) {
            assertTrue(type + " queued", doorEventInterface.isAlreadyCommandExists("bulk-auth-ap", singletonList(type), Phase.PROVISIONING, null));
        }

        // Merged into the stored one, an authorization reaches each of its locks as it is now stored.
        SimulatedLock lockA = simulatedDoorModule.getLock("AB00012350PG3301");
        SimulatedLock lockB = simulatedDoorModule.getLock("AB00012360EH0301");
        // Both locks must be connected before the authorizations below are sent to them.
        Await.until("powered locks confirmed", () -> lockA.isConnected() && lockB.isConnected());
        assertCompleted(importFile(BulkImportType.USERS, USERS, "bulk-u1,PIN_CODE::1001,,,0", "bulk-u2,PIN_CODE::1002,,,0",
                "bulk-u3,PIN_CODE::1003,,,0"));
        String header = "id,scheduleId,authorizationTypes,useCount,userIds,accessPointIds";
        // The first row puts u1 and u2 on both doors. The second row keeps the id, adds u3 and
        // names only lockA's door. Stored users become {u1, u2, u3}, and both locks, including
        // lockB, must hold all three.
        assertCompleted(importFile(BulkImportType.AUTHORIZATIONS, header,
                "bulk-auth-2,bulk-auth-sched,ACCESS,0,bulk-u1|bulk-u2," + lockA.getDoorId() + "|" + lockB.getDoorId()));
        assertCompleted(importFile(BulkImportType.AUTHORIZATIONS, header, "bulk-auth-2,bulk-auth-sched,ACCESS,0,bulk-u3," + lockA.getDoorId()));
        Set<String> users = new HashSet<>(asList("bulk-u1", "bulk-u2", "bulk-u3"));
        assertEquals(users, queryService.listAuthorizations(singletonList("bulk-auth-2")).get(0).getUsers());
        doorEventInterface.notifyListener(); // bulk commands are otherwise picked up at the dispatcher's next scan
        for (SimulatedLock lock : asList(lockA, lockB)) {
            Await.until("lock holds the merged authorization", () -> lock.getAuthorizations().containsKey("bulk-auth-2")
                    && users.equals(lock.getAuthorizations().get("bulk-auth-2").getUserIds()));
        }
    }

    @Test
    public void badFileEndsFailedAndIsKeptAsFailed() throws Exception {
        // One row with an unknown credential format fails the whole file.
        BulkImportStatus status = importFile(BulkImportType.USERS, USERS, "bulk-bad-user,NO_SUCH_FORMAT::1,,,0");
        assertEquals(BulkImportFileStatus.BULK_IMPORT_FAILED, status.getStatus());
        // The header is the first line of the uploaded content, so the single data row is the one
        // the reason must name.
        assertTrue(status.getReason(), status.getReason().contains("line: 2"));
        // A failed file is kept under a name built from its status id.
        assertTrue(new File(directory(), "Failed_" + status.getStatusId() + "_Users.csv").exists());
        assertTrue(queryService.listUsers(singletonList("bulk-bad-user")).isEmpty());

        // A schedule naming a day period that does not exist fails, and the reason names the
        // missing id.
        status = importFile(BulkImportType.SCHEDULES, SCHEDULES, "bulk-bad-sched,no-such-day-period,");
        assertEquals(BulkImportFileStatus.BULK_IMPORT_FAILED, status.getStatus());
        assertTrue(status.getReason(), status.getReason().contains("no-such-day-period"));
    }

    @Test
    public void refusesAnUploadOfATypeInProgress() throws Exception {
        // An import holding every permit keeps the next users import waiting, and so in progress.
        assertTrue(bulkImportSemaphore.tryAcquire(11, BulkImportType.SCHEDULES));
        try {
            assertTrue(upload(BulkImportType.USERS, USERS, "bulk-wait-user,PIN_CODE::5555,,,0"));
            // Polls for up to ten seconds until the users import reports in progress. The loop
            // ends quietly at the deadline, and the next assertion decides.
            long deadline = System.currentTimeMillis() + 10000;
            while (!provisioningService.isBulkImportAlreadyInProgress(BulkImportType.USERS) && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            // While the first users import is in progress, a second upload of the same type is
            // refused.
            assertFalse(upload(BulkImportType.USERS, USERS, "bulk-other-user,PIN_CODE::6666,,,0"));
        } finally {
            // Gives back the same number of permits for the same type, so the waiting import and
            // later tests can go on.
            bulkImportSemaphore.release(11, BulkImportType.SCHEDULES);
        }
        assertCompleted(awaitEnd(BulkImportType.USERS));
        // Only the waiting user is stored, since the refused upload was never imported.
        assertEquals(1, queryService.listUsers(asList("bulk-wait-user", "bulk-other-user")).size());
    }

    private boolean upload(BulkImportType type, String... lines) throws Exception {
        // Lines are joined with newlines plus a trailing newline and encoded as UTF-8 text/csv.
        // The service's return value says whether the upload was accepted.
        byte[] content = (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
        return provisioningService.uploadBulkProvisioningDataFile(new DataHandler(new ByteArrayDataSource(content, "text/csv")), type);
    }

    private BulkImportStatus importFile(BulkImportType type, String... lines) throws Exception {
        assertTrue(upload(type, lines));
        return awaitEnd(type);
    }

    /** The newest status row, once its import has ended and given back its permits. */
    private BulkImportStatus awaitEnd(BulkImportType type) throws InterruptedException {
        // Waits up to sixty seconds. A finished status row alone is not enough: the type must also
        // stop reporting in progress, or the next upload of that type could be refused.
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            BulkImportStatus status = latestStatus();
            if ((status.getStatus() == BulkImportFileStatus.BULK_IMPORT_COMPLETED
                    || status.getStatus() == BulkImportFileStatus.BULK_IMPORT_FAILED)
                    && !provisioningService.isBulkImportAlreadyInProgress(type)) {
                return status;
            }
            Thread.sleep(50);
        }
        // fail throws, so the return below is never reached.
        fail("The " + type + " import did not end; status " + latestStatus().getStatus());
        return null;
    }

    private BulkImportStatus latestStatus() {
        // A new session is opened and closed on every call, so each poll reads the table again
        // instead of reusing an entity from an earlier session.
        Session session = sessionFactory.openSession();
        try {
            // Descending statusId with one result gives the newest row of any type. This is why
            // each test waits for one import to end before starting another.
            return (BulkImportStatus) session.createCriteria(BulkImportStatus.class).addOrder(Order.desc("statusId"))
                    .setMaxResults(1).uniqueResult();
        } finally {
            session.close();
        }
    }

    private static void assertCompleted(BulkImportStatus status) {
        // The row's reason becomes the assertion message, so a failed import shows why it failed.
        assertEquals(status.getReason(), BulkImportFileStatus.BULK_IMPORT_COMPLETED, status.getStatus());
    }

    private File directory() {
        return new File(dsrProperties.getProperty("dsr.bulk.import.file.root.location"));
    }
}
