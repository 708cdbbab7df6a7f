/*
 * Moves old log entries out of the database in batches. Each round fetches up to batchSize
 * entries, archives them to a file, deletes them along with the battery-replacement ids fetched at
 * the start, and lowers a shared countdown. The inner LogArchiver and LogDeleter use the outer
 * job's service, archiver and countdown, and a new pair is created for every round. When the run
 * ends normally after writing at least one file, zipOldFiles receives the name of the last file
 * written.
 */
package com.assaabloy.shared.dsr.chaosrouter.scheduler;

import com.assaabloy.shared.dsr.chaosrouter.log.LogServiceInterface;
import com.assaabloy.shared.dsr.log.LogEntryArchiver;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.exception.LockAcquisitionException;

public class ArchiveLogEntriesJob {
    private static final Logger LOGGER = LogManager.getLogger(ArchiveLogEntriesJob.class);

    private final LogEntryArchiver archiver;

    private LogServiceInterface logService;

    private final int batchSize;

    private int maxLogEntriesToBeRetained;
    
    /**
     * Countdown shared with LogArchiver: it is set once per execute from the service, then lowered
     * by the full batchSize for each non-empty batch, not by the number of entries actually
     * fetched.
     */
    private long numberOfLogEntriesToBeDeleted;

    public ArchiveLogEntriesJob(LogEntryArchiver logEntryArchiver, LogServiceInterface logService, int batchSize, int maxLogEntriesToBeRetained) {
        this.archiver = logEntryArchiver;
        this.logService = logService;
        this.batchSize = batchSize;
        this.maxLogEntriesToBeRetained = maxLogEntriesToBeRetained;
    }

    public final void execute() {
        long start = System.currentTimeMillis();
        boolean done = false;
        String lastWrittenLogFile = null;
        List<Long> batteryReplacementEventLogIds = logService.fetchBatteryReplacementRetentionLogId();
        LOGGER.debug("Total Battery Event to be retained {} ", batteryReplacementEventLogIds.size());

        // If this is zero or negative, the loop never runs, so nothing is archived, deleted or
        // zipped.
        numberOfLogEntriesToBeDeleted = logService.getNumberOfLogEntriesToBeDeleted(maxLogEntriesToBeRetained);
        // Ends on an empty batch or when the countdown runs out. A lock failure leaves done
        // unchanged, so the loop tries another batch; any other exception ends this run, and the
        // next scheduled run tries again.
        while (!done && (numberOfLogEntriesToBeDeleted>0)) {
            try {
                LogArchiver logArchiver = new LogArchiver();
                List<LogEntry> logEntries = logArchiver.fetchArchivingLogs();
                LogDeleter logDeleter = new LogDeleter(logEntries);

                logDeleter.deleteLogs(batteryReplacementEventLogIds);

                done = logArchiver.isDone();
                // Keeps the previous file name when this round wrote none, so an empty final batch
                // still leaves the last real file name for zipping.
                lastWrittenLogFile = (logArchiver.getLastWrittenLogFile() == null) ? lastWrittenLogFile : logArchiver.getLastWrittenLogFile();
                if (done && lastWrittenLogFile != null) {
                    archiver.zipOldFiles(lastWrittenLogFile);
                }
                LOGGER.debug("Time taken to Execute Job {} ms", (System.currentTimeMillis() - start));
            }
            catch (LockAcquisitionException le) {
                LOGGER.error("Failed to acquire db lock when moving logs from Database to file", le);
            }
            catch (Exception e) {
                LOGGER.error("An error occurred while moving logs from Database to file", e);
                // Without this, a fetch that keeps failing would never lower the countdown, and
                // the loop would not end; nothing is zipped on this path.
                done = true;
            }
        }
    }

    private final class LogArchiver {
        private String lastWrittenLogFile;
        private boolean done;

        public List<LogEntry> fetchArchivingLogs() {
            long before = System.currentTimeMillis();
            List<LogEntry> entries = logService.fetchArchivingLog(batchSize);
            LOGGER.debug("Fetching " + entries.size() + " logs took " + (System.currentTimeMillis() - before) + "ms");
            if (!entries.isEmpty()) {
                lastWrittenLogFile = archiver.archive(entries).getName();
                // Example: 250 entries to delete with batchSize 100 gives 150, then 50, then -50
                // after the third batch, which sets done; a short batch still subtracts the full
                // batchSize.
                numberOfLogEntriesToBeDeleted = numberOfLogEntriesToBeDeleted - batchSize;
                if(numberOfLogEntriesToBeDeleted <= 0) {
                	done = true;
                }
            }
            else {
                // An empty fetch means nothing is left to archive, so the run ends even if the
                // countdown is still positive.
                done = true;
            }
            return entries;
        }

        public boolean isDone() {
            return done;
        }

        public String getLastWrittenLogFile() {
            return lastWrittenLogFile;
        }
    }

    /**
     * Deletes one fetched batch from the database; an empty batch skips the service call entirely.
     */
    private final class LogDeleter {

        private final List<LogEntry> entriesToDelete;

        public LogDeleter(List<LogEntry> entriesToDelete) {
            this.entriesToDelete = entriesToDelete;
        }

        protected void deleteLogs(List<Long> BatteryReplacementEventLogIds) {
            if (!entriesToDelete.isEmpty()) {
                long before = System.currentTimeMillis();
                logService.deleteArchivedLogs(entriesToDelete,BatteryReplacementEventLogIds);
                LOGGER.debug("Deleting " + entriesToDelete.size() + " logs took " + (System.currentTimeMillis() - before) + "ms");
            }
        }
    }

}
