/*
 * Exposes log, audit, battery and configuration-property operations by passing each call unchanged
 * to a LogEntryHandler and returning its result. Its own work is transaction demarcation through
 * Spring @Transactional. Reads run in read-only transactions, while marking, deleting and saving
 * run in read-write ones. Date queries, activity and battery searches, audit sync times and config
 * properties carry no annotation, so they use whatever transaction the caller already has, if any.
 * The handler arrives through setLogEntryHandler and must be set before any other call.
 */
package com.assaabloy.shared.dsr.chaosrouter.log;

import com.assaabloy.shared.dsr.chaosrouter.exception.ActivityRetrivalException;
import com.assaabloy.shared.dsr.chaosrouter.exception.BatteryRecordRetrivalException;
import com.assaabloy.shared.dsr.log.LogEntryHandler;
import com.assaabloy.shared.dsr.model.internal.log.BatteryDto;
import com.assaabloy.shared.dsr.model.internal.log.BatteryInternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.InternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class LogServiceImpl implements LogServiceInterface {

    /**
     * The only collaborator, and it stays null until setLogEntryHandler runs; every method
     * dereferences it, so a call before injection fails with a NullPointerException.
     */
    private LogEntryHandler logEntryHandler;

    /**
     * Read-only transaction; like every annotation in this class, it applies only when the call
     * goes through the Spring proxy.
     */
    @Override
    @Transactional(readOnly = true)
    public List<LogEntry> getUnreadLogs( final String doorId ) {
        return this.logEntryHandler.getUnreadLogs( doorId );
    }

    /**
     * Runs in a read-write transaction, so the handler's changes commit when this method returns
     * without an exception and roll back on a runtime exception.
     */
    @Override
    @Transactional
    public void markLogsAsRead( final List<LogEntry> unreadLogs ) {
        this.logEntryHandler.markLogsAsRead( unreadLogs );
    }

    @Override
    @Transactional(readOnly = true)
    public List<LogEntry> getUnreadLogs() {
        return this.logEntryHandler.getUnreadLogs();
    }

    @Override
    @Transactional(readOnly = true)
    public List<LogEntry> fetchArchivingLog( int maxBatchSize ) {
        return this.logEntryHandler.fetchArchivingLog( maxBatchSize );
    }

    /**
     * Both lists reach the handler inside one transaction, so the work on the logs and on the
     * battery replacement ids commits or rolls back together; the int is the handler's result,
     * passed through.
     */
    @Override
    @Transactional
    public int deleteArchivedLogs( final List<LogEntry> logs, List<Long> batteryReplacementEventLogIds ) {
        return this.logEntryHandler.deleteArchivedLogs( logs, batteryReplacementEventLogIds );
    }

    @Override
    @Transactional(readOnly = true)
    public long getNumberOfLogEntriesToBeDeleted( long maxLogEntriesToBeRetained ) {
        return this.logEntryHandler.getNumberOfLogEntriesToBeDeleted( maxLogEntriesToBeRetained );
    }

    @Override
    public List<LogEntry> getLogsByDate( final String doorId, final Date logEntryStartDate, final Date logEntryEndDate ) {
        return this.logEntryHandler.getLogsByDate( doorId, logEntryStartDate, logEntryEndDate );
    }

    @Override
    public List<LogEntry> getLogsByDate( final Date logEntryStartDate, final Date logEntryEndDate ) {
        return this.logEntryHandler.getLogsByDate( logEntryStartDate, logEntryEndDate );
    }

    @Override
    @Transactional
    public int deleteCommunicationLogEntries( final String originId ) {
        return this.logEntryHandler.deleteCommunicationLogEntries( originId );
    }

    @Override
    @Transactional
    public void markNonCommunicationLogsAsRead( final String originId ) {
        this.logEntryHandler.markNonCommunicationLogsAsRead( originId );
    }

    public void setLogEntryHandler( final LogEntryHandler logEntryHandler ) {
        this.logEntryHandler = logEntryHandler;
    }

    @Override
    public InternalSearchBean getActivityBySearchContext( InternalSearchBean searchContext )
            throws ActivityRetrivalException {
        return logEntryHandler.getActivity( searchContext );
    }

    @Override
    public void updateLastAuditSynchTime( final String key, final long timeInMillis ) {
        this.logEntryHandler.updateLastAuditSynchTime( key, timeInMillis );
    }

    @Override
    public long getLastAuditSynchTime( String key ) {
        return this.logEntryHandler.getLastAuditSynchTime( key );
    }

    @Override
    @Transactional
    public void saveAudits( List<LogEntry> logs ) {
        this.logEntryHandler.saveLogs( logs );
    }

    @Override
    public List<BatteryDto> getBatteryLogs( String accesspoint, int maxResult, String orderBy,
            GregorianCalendar batteryRepalcedTimeStamp ) {
        return this.logEntryHandler.getBatteryLogs( accesspoint, maxResult, orderBy, batteryRepalcedTimeStamp );

    }

    @Override
    public BatteryInternalSearchBean getBatteryBySearchContext( BatteryInternalSearchBean batterySearchContext )
            throws BatteryRecordRetrivalException {
        return this.logEntryHandler.getBatteryBySearchContext( batterySearchContext );
    }

    @Override
    public String getConfigProperty(String key) {
        return logEntryHandler.getConfigProperty(key);
    }

    @Override
    public void setConfigProperty(String key, String value) {
        logEntryHandler.setConfigProperty(key, value);
    }
    
    /**
     * Unlike the other fetch methods, this one runs in a read-write transaction.
     */
    @Override
    @Transactional
    public List<Long> fetchBatteryReplacementRetentionLogId() {
        return this.logEntryHandler.fetchBatteryReplacementRetentionLogId();
    }

}
