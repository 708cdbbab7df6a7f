/*
 * Storage contract behind the log service. Log entries are saved, queried by door and date range,
 * and moved from unread to read with the mark methods. They are archived in batches through
 * getLogEntries, deleteLogEntries and the retention queries. Battery history and a key-value
 * configuration table, with its mail and battery parameter rows, share the same contract.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.log.BatteryDto;
import com.assaabloy.shared.dsr.model.internal.log.BatteryInternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.InternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Storage of the log entries, battery history and the configuration table the log service reads.
 */
public interface LogEntryDAO {

    /**
     * Time stamp of the newest log entry saved for the access point, or null.
     */
    Date getLastSavedDate(String accessPointId);

    void saveLogs(List<LogEntry> logs);

    void saveOrUpdate(LogEntry logEntry);

    /**
     * Only entries not yet marked read, for one access point; getAllUnreadLogs covers every access
     * point.
     */
    List<LogEntry> getAllUnreadLogsForDoor(String accessPointId);

    List<LogEntry> getAllUnreadLogs();

    List<LogEntry> getLogsByDate(Date startDate, Date endDate);

    List<LogEntry> getLogsByDateForDoor(String accessPointId, Date startDate, Date endDate);

    /**
     * Deletes the communication log entries of the origin and returns how many were deleted.
     */
    int deleteCommunicationLogEntries(String originId);

    /**
     * Handles the origin's other entries, the ones deleteCommunicationLogEntries leaves alone, by
     * marking them read instead of deleting them.
     */
    void markNonCommunicationLogsAsRead(String originId);

    void markLogsAsRead(List<LogEntry> logs);

    /**
     * Reverses markLogsAsRead for one entry, so the unread queries return it again.
     */
    void markLogAsUnRead(LogEntry logEntry);

    /**
     * The oldest log entries to be archived, at most maxBatchSize of them.
     */
    List<LogEntry> getLogEntries(int maxBatchSize);

    /**
     * Deletes the given log entries except those whose id is in retentionLogIds, and returns how
     * many were deleted.
     */
    int deleteLogEntries(List<LogEntry> logs, List<Long> retentionLogIds);

    /**
     * How many log entries exceed the retention size.
     */
    long getNumberOfLogEntriesToBeDeleted(long maxLogRetentionSize);

    /**
     * Ids of the battery replacement log entries that are kept when logs are archived.
     */
    List<Long> fetchBatteryReplacementEventRetentionLogId();

    InternalSearchBean getActivity(InternalSearchBean search);

    /**
     * Writes a value under a key in the configuration table; getConfigProperty reads it back as an
     * Object.
     */
    void setConfigProperty(String key, String value);

    /**
     * The value stored under the key, or null.
     */
    Object getConfigProperty(String key);

    /**
     * Returns at most maxLogs entries for one access point, ordered by date as dateOrder says;
     * getLatestBatteryTimestampForBatteryReplaced returns the same calendar type as
     * batteryReplacedTime.
     */
    List<BatteryDto> getBatteryLogs(String accessPointId, int maxLogs, String dateOrder, GregorianCalendar batteryReplacedTime);

    GregorianCalendar getLatestBatteryTimestampForBatteryReplaced(String accessPointId);

    BatteryInternalSearchBean getBatteryBySearchContext(BatteryInternalSearchBean batterySearchContext);

    /**
     * The mail settings rows of the configuration table.
     */
    List<Object[]> getEmailConfiguration();

    /**
     * The (name, value) rows of the battery parameters with the given names.
     */
    List<Object[]> getBatteryParameter(List<String> parameterNames);
}
