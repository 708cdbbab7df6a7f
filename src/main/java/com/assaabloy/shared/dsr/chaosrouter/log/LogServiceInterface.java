/*
 * Declares the log service contract that LogServiceImpl fulfils by forwarding to a
 * LogEntryHandler. It covers reading and marking unread logs, date-range queries, archiving and
 * deletion, activity and battery searches, audit sync timestamps kept under string keys, and
 * string configuration properties.
 */
package com.assaabloy.shared.dsr.chaosrouter.log;

import com.assaabloy.shared.dsr.chaosrouter.exception.ActivityRetrivalException;
import com.assaabloy.shared.dsr.chaosrouter.exception.BatteryRecordRetrivalException;
import com.assaabloy.shared.dsr.model.internal.log.BatteryDto;
import com.assaabloy.shared.dsr.model.internal.log.BatteryInternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.InternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public interface LogServiceInterface {

    /**
     * Door-scoped variant of the no-argument getUnreadLogs below; LogServiceImpl runs both
     * read-only.
     */
    List<LogEntry> getUnreadLogs(String doorId);

    /**
     * Get all unread logs.
     */
    List<LogEntry> getUnreadLogs();

    List<LogEntry> getLogsByDate(final String doorId, final Date logEntryStartDate, final Date logEntryEndDate);

    List<LogEntry> getLogsByDate(final Date logEntryStartDate, final Date logEntryEndDate);
    
    /**
     * Mark the given logs as read.
     */
    void markLogsAsRead(final List<LogEntry> unreadLogs);
    
    /**
     * In LogServiceImpl the batch size is handed to the handler unchanged, inside a read-only
     * transaction.
     */
    List<LogEntry> fetchArchivingLog(final int maxBatchSize);
    
    int deleteArchivedLogs(final List<LogEntry> logs, List<Long> batteryReplacementEventLogIds);

    long getNumberOfLogEntriesToBeDeleted(final long maxLogEntriesToBeRetained);

    InternalSearchBean getActivityBySearchContext(InternalSearchBean searchContext)
            throws ActivityRetrivalException;

    /**
     * Read back with the key later passed to updateLastAuditSynchTime; neither method is
     * transactional in LogServiceImpl.
     */
    public long getLastAuditSynchTime(final String key);

    public void updateLastAuditSynchTime(final String key, final long timeInMillis);

    public void saveAudits(List<LogEntry> logs);

    List<BatteryDto> getBatteryLogs(String accesspoint, int maxResult, String orderBy,
                                    GregorianCalendar batteryRepalcedTimeStamp);

    BatteryInternalSearchBean getBatteryBySearchContext(BatteryInternalSearchBean batterySearchContext)
            throws BatteryRecordRetrivalException;

    String getConfigProperty(String key);

    /**
     * Write counterpart of getConfigProperty under the same key; LogServiceImpl adds no
     * transaction to either.
     */
    void setConfigProperty(String key, String value);

    public int deleteCommunicationLogEntries(final String originId);

    public void markNonCommunicationLogsAsRead(final String originId);
    
    List<Long> fetchBatteryReplacementRetentionLogId();

}
