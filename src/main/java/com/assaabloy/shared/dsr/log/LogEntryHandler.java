package com.assaabloy.shared.dsr.log;

import com.assaabloy.shared.dsr.chaosrouter.exception.BatteryRecordRetrivalException;
import com.assaabloy.shared.dsr.model.internal.log.BatteryDto;
import com.assaabloy.shared.dsr.model.internal.log.BatteryInternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.InternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Storage contract for log entries, battery records, audit sync times and configuration
 * properties. Time arguments arrive as Date, GregorianCalendar, epoch long or String, depending on
 * the method.
 */
public interface LogEntryHandler {

  /**
   * Saves the list of supplied {@link LogEntry}s
   *
   * @param logEntrys
   */
  void saveLogs(List<LogEntry> logEntrys);

  /**
   * Get Unread logs from a specific originId value
   *
   * @param originId
   * @return unread logs
   */
  List<LogEntry> getUnreadLogs(String originId);


  /**
   * Get Unread logs
   *
   * @return unread logs
   */
  List<LogEntry> getUnreadLogs();

  /**
   * Retrieve logs of a specific originId value within the given timestamps
   *
   * @param originId
   * @param startDate
   * @param endDate
   * @return
   */
  List<LogEntry> getLogsByDate(String originId, Date startDate, Date endDate);

  /**
   * Retrieve all logs given an timestamp
   *
   * @param startDate
   * @param endDate
   * @return
   */
  List<LogEntry> getLogsByDate(Date startDate, Date endDate);

  /**
   * Save logentries<br/>
   * Duplicate logentries are discarded<br/>
   *
   * @param logEntry
   */
  void saveLogEntry(LogEntry logEntry);

  /**
   * Retrieves a portion of the logs starting from the oldest
   *
   * @param numberOfLogs
   * @return
   */
  List<LogEntry> fetchArchivingLog(int numberOfLogs);

  /**
   * Retrieves all specified logs and filter them on the provided filter
   *
   * @param archivingLogs which logs to retrieve
   * @param logToIgnore which log id to ignore
   * @return
   */
  int deleteArchivedLogs(List<LogEntry> archivingLogs, List<Long> logToIgnore);

  /**
   * To mark the given logs as read
   *
   * @param unreadLogEntries
   */
  void markLogsAsRead(List<LogEntry> unreadLogEntries);


  /**
   * Retrieves count of logs set to be removed with respect to
   * value 'retentionPeriod' mentioned in configuration table
   * 
   * @param currentDate
   * @return
   */
  long getNumberOfLogEntriesToBeDeleted(long currentDate);


  /**
   * Get activity matching the given search bean.
   *
   * @param bindParams search criteria and paging parameters
   * @return the resulting {@link InternalSearchBean}
   */
  InternalSearchBean getActivity(InternalSearchBean bindParams);


  /**
   * Saves the last synch. time in database
   *
   * @param provider
   * @param lastSync
   */
  void updateLastAuditSynchTime(String provider, long lastSync);

  /**
   * Retrieves the last synch. time for the given provider
   *
   * @param provider
   * @return
   */
  long getLastAuditSynchTime(String provider);


  /**
   * Retrives the last saved date for log with specified upState
   *
   * @param upState
   * @return
   */
  Date getLastSavedDate(String upState);

  /**
   * Retrieves the battery logs for an product representing the number of
   * batteries
   *
   * @param productName name for the product which have a BATTERY next to the name
   * @param numberOfBatteries
   * @param batteryParameter search parameter
   * @param dateTo latest date for the battery
   * @return list of logs
   */
  List<BatteryDto> getBatteryLogs(String batteryParameter, int numberOfBatteries, String productName,
      GregorianCalendar dateTo);


  /**
   * To retrieve the latest battery timestamp for all log event with code
   * "BATTERY_REPLACED"
   *
   * @param batteryParameter battery parameter to filter on
   *
   * @return GregorianCalendar latest timestamp for log event with code
   *         "BATTERY_REPLACED"
   */
  GregorianCalendar getLatestBatteryTimestampForBatteryReplaced(String batteryParameter);



  /**
   * Retrieve battery logs based on the filter criteria specified in the input.
   * The function expects that both parameter startTimeStamp and endTimeStamp, in the input {@link BatteryInternalSearchBean}, are not empty
   * as battery logs which do not contain the battery parameter specified in the filter criteria then cannot be filtered.
   *
   * @param batteryInternalSearchBean the filter criteria
   * @return a {@link BatteryInternalSearchBean} holding the battery logs matching the filter criteria
   * @throws BatteryRecordRetrivalException when this method is called with either startTimeStamp or endTimeStamp empty
   */
  BatteryInternalSearchBean getBatteryBySearchContext(BatteryInternalSearchBean batteryInternalSearchBean) throws BatteryRecordRetrivalException;

  /**
   * Retrieving a value of property from DSR Configuration table
   * 
   * @param propName which will be checked in the table and return property value for it.
   * @return a value of property associated with given property name
   */
  String getConfigProperty(String propName);

  /**
   * Retrieving the email configuration from the DSR Configuration table
   * 
   * @return collection of object which contains email configuration data
   */
  List<Object[]> getEmailConfiguration();

  /**
   * To retrieve battery parameter in the log family "BATTERY" based on propery name from the
   * DSR Configuration table
   *
   * @param batteryOptions list of property names to filter the data
   * @return List of object Array
   */
  List<Object[]> getBatteryParameter(List<String> batteryOptions);

  /**
   * To update configuration parameter with provided values
   *
   * @param name configuration parameter name
   * @param value updated value of configuration parameter
   */
  void setConfigProperty(String name, String value);

  /**
   * Delete communication logs from database in the provided time range
   *
   * @param timeRangePattern time range
   * @return no of logs deleted
   */
  int deleteCommunicationLogEntries(String timeRangePattern);

  /**
   * To mark non-communication logs as read
   * 
   * @param fromDate from date as String
   */
  void markNonCommunicationLogsAsRead(String fromDate);

  /**
   * Fetch LogId for All Battery Replacement Log Entry for clean up
   * 
   * @return Battery Replacement Log Entry IDs
   */
  List<Long> fetchBatteryReplacementRetentionLogId();

  /**
   * The default does nothing, so callers cannot rely on the entry becoming unread unless an
   * implementation overrides this.
   */
  default void markLogAsUnRead(LogEntry logEntry) {};
}
