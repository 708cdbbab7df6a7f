/*
 * Stores and queries the router's log entries through Hibernate: it saves them, reads unread or
 * date-bounded ones, marks them read or unread, and trims the oldest when the store grows too
 * large. Archiving works in three calls. getNumberOfLogEntriesToBeDeleted says how many rows
 * exceed the retention size. getLogEntries returns the oldest batch, leaving out the newest
 * battery replacement entry of each access point, and deleteLogEntries removes those ids. Battery
 * readings and key/value settings come from plain SQL tables and are returned as BatteryDto lists
 * or raw Object arrays. Every method uses the session bound to the running transaction, so
 * entities loaded in one call stay attached for later calls in the same transaction.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.LogEntryDAO;
import com.assaabloy.shared.dsr.model.internal.log.BatteryDto;
import com.assaabloy.shared.dsr.model.internal.log.BatteryInternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.InternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hibernate implementation of the log store. Log entries are entities; the battery history and the
 * key/value config table have none and are read with SQL. Runs in the caller's transaction, or in
 * its own when called outside one.
 */
@Transactional
public class LogEntryDAOImpl implements LogEntryDAO {

    /**
     * Concatenated into the SQL text, since a table name cannot be bound as a parameter; the
     * columns read from it are dsr_lock_id, dsr_voltage and dsr_log_timestamp.
     */
    private static final String BATTERY_TABLE = "assaabloy_core_accesspoint_batteryLevel";
    /**
     * Key/value rows with columns dsr_name and dsr_value; getConfigProperty, getEmailConfiguration
     * and getBatteryParameter read it, and setConfigProperty writes it.
     */
    private static final String CONFIG_TABLE = "assaabloy_core_config";

    /** The mail settings of the config table, in the order of getEmailConfiguration's row. */
    private static final List<String> EMAIL_KEYS = Arrays.asList("email.from", "email.cc", "email.to", "email.password",
            "email.host", "email.port", "email.connection", "email.auth");

    /**
     * Entries about the link itself: deleteCommunicationLogEntries removes exactly these, and
     * markNonCommunicationLogsAsRead marks everything except these.
     */
    private static final List<LogCode> COMMUNICATION_CODES = Arrays.asList(LogCode.COMMUNICATION_ERROR,
            LogCode.COMMUNICATION_END);

    /** Codes of the entries the router writes about an access point itself, rather than reads from it. */
    private static final List<LogCode> ROUTER_CODES = Arrays.asList(LogCode.COMMUNICATION_ERROR, LogCode.COMMUNICATION_END,
            LogCode.LOG_RETRIEVED, LogCode.MISSED_CALLBACKS_FROM_DSR, LogCode.ACCESSPOINT_ENABLE_ENHANCED_MODE,
            LogCode.ACCESSPOINT_DISABLE_ENHANCED_MODE, LogCode.ACCESSPOINT_CHANGE_POWER_TYPE, LogCode.BULK_IMPORT_STATUS);

    /**
     * The id after the timestamp makes the order total, so entries stamped with the same time
     * always come back in the same order and successive batches do not shuffle.
     */
    private static final String ORDER_BY_TIME = " order by e.timeStamp, e.id";
    /**
     * Caps the ids bound into one IN list; a longer list is split into chunks of this size, so
     * 2500 ids become statements of 1000, 1000 and 500 ids.
     */
    private static final int MAX_IDS_PER_STATEMENT = 1000;

    private final SessionFactory sessionFactory;

    public LogEntryDAOImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Returns the session bound to the running transaction rather than opening one, so no method
     * here closes or flushes it; the transaction handles that.
     */
    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    /**
     * The newest entry read from the access point: the router's own entries about it are left out.
     */
    @Override
    @Transactional(readOnly = true)
    public Date getLastSavedDate(String accessPointId) {
        // max() yields null when the access point has no matching entry, hence the null check
        // below; the timestamp property comes back as a Calendar.
        Calendar last = (Calendar) session().createQuery("select max(e.timeStamp) from LogEntry e"
                + " where e.origin.originId = :originId and e.code not in (:routerCodes)")
                .setParameter("originId", accessPointId).setParameterList("routerCodes", ROUTER_CODES).uniqueResult();
        return last == null ? null : last.getTime();
    }

    @Override
    public void saveLogs(List<LogEntry> logs) {
        // Each entry goes through saveOrUpdate, so an entry without an id is inserted and one with
        // an id is updated; the writes reach the database at flush or commit.
        for (LogEntry log : logs) {
            saveOrUpdate(log);
        }
    }

    @Override
    public void saveOrUpdate(LogEntry logEntry) {
        session().saveOrUpdate(logEntry);
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<LogEntry> getAllUnreadLogsForDoor(String accessPointId) {
        // Oldest first, with ties broken by id.
        return session().createQuery("from LogEntry e where e.read = :read and e.origin.originId = :originId" + ORDER_BY_TIME)
                .setBoolean("read", false).setParameter("originId", accessPointId).list();
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<LogEntry> getAllUnreadLogs() {
        return session().createQuery("from LogEntry e where e.read = :read" + ORDER_BY_TIME).setBoolean("read", false).list();
    }

    @Override
    @Transactional(readOnly = true)
    public List<LogEntry> getLogsByDate(Date startDate, Date endDate) {
        // A null access point drops the origin filter, so every origin is included.
        return getLogsByDateForDoor(null, startDate, endDate);
    }

    /**
     * The entries between the dates, both included; a missing date leaves that end open, a missing
     * access point takes every origin.
     */
    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<LogEntry> getLogsByDateForDoor(String accessPointId, Date startDate, Date endDate) {
        // Parameters are collected alongside the query text so that exactly the placeholders
        // appended to it get bound.
        Map<String, Object> params = new HashMap<>();
        // With '1 = 1' in place, every optional condition can start with ' and', whichever
        // conditions come before it.
        StringBuilder hql = new StringBuilder("from LogEntry e where 1 = 1");
        if (accessPointId != null) {
            hql.append(" and e.origin.originId = :originId");
            params.put("originId", accessPointId);
        }
        appendPeriod(hql, params, startDate, endDate);
        return bind(session().createQuery(hql.append(ORDER_BY_TIME).toString()), params).list();
    }

    /**
     * Shared by getLogsByDateForDoor and getActivity. Each bound is added only when given, so two
     * nulls leave the period unlimited. Both ends are inclusive: a range from 10:00 to 11:00 keeps
     * an entry stamped exactly 11:00.
     */
    private static void appendPeriod(StringBuilder hql, Map<String, Object> params, Date from, Date to) {
        if (from != null) {
            hql.append(" and e.timeStamp >= :from");
            params.put("from", calendar(from));
        }
        if (to != null) {
            hql.append(" and e.timeStamp <= :to");
            params.put("to", calendar(to));
        }
    }

    /**
     * Picks the setter by value type: lists go to setParameterList for IN clauses, calendars to
     * setCalendar so they bind as timestamps, and anything else to setParameter, where Hibernate
     * infers the type.
     */
    private static Query bind(Query query, Map<String, Object> params) {
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() instanceof List) {
                query.setParameterList(param.getKey(), (List<?>) param.getValue());
            } else if (param.getValue() instanceof Calendar) {
                query.setCalendar(param.getKey(), (Calendar) param.getValue());
            } else {
                query.setParameter(param.getKey(), param.getValue());
            }
        }
        return query;
    }

    /**
     * Builds a calendar in the default time zone to match the Calendar-typed timeStamp property.
     */
    private static Calendar calendar(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Loads the entries and deletes them one by one instead of using a bulk HQL delete, so each
     * delete goes through the session's entity lifecycle, including cascades and cached instances.
     * Returns how many were removed, 0 when none match.
     */
    @Override
    @SuppressWarnings("unchecked")
    public int deleteCommunicationLogEntries(String originId) {
        List<LogEntry> entries = session().createQuery("from LogEntry e where e.origin.originId = :originId"
                + " and e.code in (:codes)").setParameter("originId", originId).setParameterList("codes", COMMUNICATION_CODES)
                .list();
        for (LogEntry entry : entries) {
            session().delete(entry);
        }
        return entries.size();
    }

    @Override
    public void markNonCommunicationLogsAsRead(String originId) {
        // A bulk update that bypasses the session, so LogEntry instances already loaded keep their
        // old read flag.
        session().createQuery("update LogEntry set read = :read where origin.originId = :originId and code not in (:codes)")
                .setBoolean("read", true).setParameter("originId", originId).setParameterList("codes", COMMUNICATION_CODES)
                .executeUpdate();
    }

    @Override
    public void markLogsAsRead(List<LogEntry> logs) {
        // Every passed object is flagged in memory first, and the stored rows are then updated by
        // id; an entry without an id is flagged only in memory.
        List<Long> ids = new ArrayList<>();
        for (LogEntry log : logs) {
            log.setRead(true);
            if (log.getId() != null) {
                ids.add(log.getId());
            }
        }
        // Updates in chunks of MAX_IDS_PER_STATEMENT; with no ids the loop does not run and no
        // statement is sent.
        for (int from = 0; from < ids.size(); from += MAX_IDS_PER_STATEMENT) {
            session().createQuery("update LogEntry set read = :read where id in (:ids)").setBoolean("read", true)
                    .setParameterList("ids", ids.subList(from, Math.min(from + MAX_IDS_PER_STATEMENT, ids.size())))
                    .executeUpdate();
        }
    }

    /**
     * An entry not saved through this instance (no id) is found by its origin, code and time.
     */
    @Override
    public void markLogAsUnRead(LogEntry logEntry) {
        // The object is flagged unread even when no stored row can be found to update.
        logEntry.setRead(false);
        if (logEntry.getId() != null) {
            session().createQuery("update LogEntry set read = :read where id = :id").setBoolean("read", false)
                    .setParameter("id", logEntry.getId()).executeUpdate();
        } else if (logEntry.getOrigin() != null && logEntry.getTimeStamp() != null) {
            // Matches on origin, code and exact timestamp, so every stored entry that shares all
            // three is reset. When the origin or timestamp is missing, nothing in the database
            // changes.
            session().createQuery("update LogEntry set read = :read where origin.originId = :originId and code = :code"
                    + " and timeStamp = :timeStamp").setBoolean("read", false)
                    .setParameter("originId", logEntry.getOrigin().getOriginId()).setParameter("code", logEntry.getCode())
                    .setCalendar("timeStamp", logEntry.getTimeStamp()).executeUpdate();
        }
    }

    /**
     * The oldest entries, the battery replacement entries kept at archiving left out.
     */
    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<LogEntry> getLogEntries(int maxBatchSize) {
        // One id per access point, or several for one access point when its latest replacement
        // time is shared by more than one entry.
        List<Long> kept = fetchBatteryReplacementEventRetentionLogId();
        // The NOT IN clause is added only when the list is non-empty, because an empty parameter
        // list cannot be bound.
        Query query = session().createQuery("from LogEntry e" + (kept.isEmpty() ? "" : " where e.id not in (:kept)")
                + ORDER_BY_TIME);
        if (!kept.isEmpty()) {
            query.setParameterList("kept", kept);
        }
        // Oldest first, so a maxBatchSize of 500 gives the 500 oldest entries that may be deleted,
        // ready to pass to deleteLogEntries.
        return query.setMaxResults(maxBatchSize).list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public int deleteLogEntries(List<LogEntry> logs, List<Long> retentionLogIds) {
        // Skips unsaved entries and any id listed in retentionLogIds; a null retention list holds
        // nothing back.
        List<Long> ids = new ArrayList<>();
        for (LogEntry log : logs) {
            if (log.getId() != null && (retentionLogIds == null || !retentionLogIds.contains(log.getId()))) {
                ids.add(log.getId());
            }
        }
        int deleted = 0;
        // Each chunk is reloaded before it is deleted, so only rows still present are counted; an
        // id that is already gone adds nothing to the result.
        for (int from = 0; from < ids.size(); from += MAX_IDS_PER_STATEMENT) {
            List<LogEntry> entries = session().createQuery("from LogEntry e where e.id in (:ids)")
                    .setParameterList("ids", ids.subList(from, Math.min(from + MAX_IDS_PER_STATEMENT, ids.size()))).list();
            for (LogEntry entry : entries) {
                session().delete(entry);
            }
            deleted += entries.size();
        }
        return deleted;
    }

    @Override
    @Transactional(readOnly = true)
    public long getNumberOfLogEntriesToBeDeleted(long maxLogRetentionSize) {
        // count() comes back as a Number, so it is read through Number rather than cast to a
        // specific wrapper.
        long count = ((Number) session().createQuery("select count(e) from LogEntry e").uniqueResult()).longValue();
        // Never negative: 12000 entries with a retention size of 10000 give 2000, and 8000 entries
        // give 0.
        return Math.max(0, count - maxLogRetentionSize);
    }

    /**
     * The newest battery replacement entry of each access point.
     */
    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<Long> fetchBatteryReplacementEventRetentionLogId() {
        // The correlated subquery finds each origin's latest BATTERY_REPLACED time, and an entry
        // qualifies when its timestamp equals it.
        return session().createQuery("select e.id from LogEntry e where e.code = :code and e.timeStamp ="
                + " (select max(e2.timeStamp) from LogEntry e2 where e2.code = :code and e2.origin.originId = e.origin.originId)")
                .setParameter("code", LogCode.BATTERY_REPLACED).list();
    }

    /**
     * The search list holds access point ids for the "ACCESSPOINT" activity type and cardholder ids
     * otherwise, matched against the entries' data values. Newest entries first.
     */
    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public InternalSearchBean getActivity(InternalSearchBean search) {
        // A missing or empty search list returns no results and a total of 0 without querying.
        List<String> ids = search.getSearchList();
        if (ids == null || ids.isEmpty()) {
            search.setResults(new ArrayList<LogEntry>(), 0);
            return search;
        }
        // ids is a list, so bind() passes it through setParameterList for the IN clause.
        Map<String, Object> params = new HashMap<>();
        params.put("ids", ids);
        StringBuilder where = new StringBuilder(" from LogEntry e where ");
        // Any other activity type, null included, takes the cardholder branch.
        if ("ACCESSPOINT".equalsIgnoreCase(search.getActivityType())) {
            where.append("e.origin.originId in (:ids)");
        } else {
            where.append("e.id in (select e2.id from LogEntry e2 join e2.logData d where d.value.stringValue in (:ids))");
        }
        appendPeriod(where, params, search.getFromDate(), search.getToDate());
        // The count and the page use the same where text and parameters, so the total counts every
        // match regardless of paging.
        long total = ((Number) bind(session().createQuery("select count(e)" + where), params).uniqueResult()).longValue();
        // Newest first, with id descending for ties, so pages do not overlap or skip entries
        // between calls.
        Query page = bind(session().createQuery("select e" + where + " order by e.timeStamp desc, e.id desc"), params);
        // A negative first result is treated as 0, and a max of 0 or less leaves the page
        // unlimited.
        page.setFirstResult(Math.max(search.getFirstResult(), 0));
        if (search.getMaxResults() > 0) {
            page.setMaxResults(search.getMaxResults());
        }
        search.setResults(page.list(), total);
        return search;
    }

    @Override
    @Transactional(readOnly = true)
    public Object getConfigProperty(String key) {
        // Returns the raw column value, or null when no row has the key; uniqueResult throws if
        // two rows share the key.
        return session().createSQLQuery("select dsr_value from " + CONFIG_TABLE + " where dsr_name = :name")
                .setParameter("name", key).uniqueResult();
    }

    @Override
    public void setConfigProperty(String key, String value) {
        // Update first: when no row is touched the key is new, and a row is inserted instead.
        int updated = session().createSQLQuery("update " + CONFIG_TABLE + " set dsr_value = :value where dsr_name = :name")
                .setParameter("value", value).setParameter("name", key).executeUpdate();
        if (updated == 0) {
            session().createSQLQuery("insert into " + CONFIG_TABLE + " (dsr_name, dsr_value) values (:name, :value)")
                    .setParameter("name", key).setParameter("value", value).executeUpdate();
        }
    }

    /**
     * The battery readings of the access point taken at or after the given time (all when none),
     * ordered by time ("desc" for newest first), at most maxLogs of them (all when 0).
     */
    @Override
    @Transactional(readOnly = true)
    public List<BatteryDto> getBatteryLogs(String accessPointId, int maxLogs, String dateOrder,
            GregorianCalendar batteryReplacedTime) {
        // The direction is picked from a fixed pair rather than copied from the argument, so any
        // value other than 'desc' (case ignored), null included, gives ascending order.
        Query query = session().createSQLQuery("select dsr_voltage, dsr_log_timestamp from " + BATTERY_TABLE
                + " where dsr_lock_id = :lockId" + (batteryReplacedTime != null ? " and dsr_log_timestamp >= :since" : "")
                + " order by dsr_log_timestamp " + ("desc".equalsIgnoreCase(dateOrder) ? "desc" : "asc"));
        query.setParameter("lockId", accessPointId);
        if (batteryReplacedTime != null) {
            // Only the calendar's instant is bound; its time zone plays no part.
            query.setTimestamp("since", batteryReplacedTime.getTime());
        }
        if (maxLogs > 0) {
            query.setMaxResults(maxLogs);
        }
        return batteryDtos(query);
    }

    @Override
    @Transactional(readOnly = true)
    public GregorianCalendar getLatestBatteryTimestampForBatteryReplaced(String accessPointId) {
        // Returns the latest BATTERY_REPLACED time of the access point, or null when it has none;
        // the value is copied into a new GregorianCalendar because the mapped property is typed
        // only as Calendar.
        Calendar last = (Calendar) session().createQuery("select max(e.timeStamp) from LogEntry e"
                + " where e.origin.originId = :originId and e.code = :code")
                .setParameter("originId", accessPointId).setParameter("code", LogCode.BATTERY_REPLACED).uniqueResult();
        if (last == null) {
            return null;
        }
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(last.getTime());
        return calendar;
    }

    /**
     * The battery readings of the access points between the two times (both included, a missing
     * one leaves that end open), oldest first.
     */
    @Override
    @Transactional(readOnly = true)
    public BatteryInternalSearchBean getBatteryBySearchContext(BatteryInternalSearchBean batterySearchContext) {
        List<String> ids = batterySearchContext.getAccessPointIds();
        // No ids gives an empty result without querying, since an empty IN list cannot be bound.
        if (ids == null || ids.isEmpty()) {
            batterySearchContext.setResults(new ArrayList<BatteryDto>());
            return batterySearchContext;
        }
        Date from = batterySearchContext.getStartTimeStamp();
        Date to = batterySearchContext.getEndTimeStamp();
        Query query = session().createSQLQuery("select dsr_voltage, dsr_log_timestamp from " + BATTERY_TABLE
                + " where dsr_lock_id in (:lockIds)" + (from != null ? " and dsr_log_timestamp >= :from" : "")
                + (to != null ? " and dsr_log_timestamp <= :to" : "") + " order by dsr_log_timestamp");
        query.setParameterList("lockIds", ids);
        if (from != null) {
            query.setTimestamp("from", from);
        }
        if (to != null) {
            query.setTimestamp("to", to);
        }
        batterySearchContext.setResults(batteryDtos(query));
        return batterySearchContext;
    }

    @SuppressWarnings("unchecked")
    private static List<BatteryDto> batteryDtos(Query query) {
        List<BatteryDto> readings = new ArrayList<>();
        // Each row is (dsr_voltage, dsr_log_timestamp), as both battery queries select them; the
        // casts depend on that column order.
        for (Object[] row : (List<Object[]>) query.list()) {
            readings.add(new BatteryDto((String) row[0], (Date) row[1]));
        }
        return readings;
    }

    /**
     * One row holding the mail settings in EMAIL_KEYS order (null for a missing one); no row when
     * none is set.
     */
    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<Object[]> getEmailConfiguration() {
        List<Object[]> settings = session().createSQLQuery("select dsr_name, dsr_value from " + CONFIG_TABLE
                + " where dsr_name in (:names)").setParameterList("names", EMAIL_KEYS).list();
        // When no email setting exists at all, the result is an empty list rather than a row of
        // nulls.
        if (settings.isEmpty()) {
            return new ArrayList<>();
        }
        // Each setting is placed at its key's index in EMAIL_KEYS, so email.host lands at index 4;
        // keys absent from the table stay null.
        Object[] row = new Object[EMAIL_KEYS.size()];
        for (Object[] setting : settings) {
            row[EMAIL_KEYS.indexOf(setting[0])] = setting[1];
        }
        return new ArrayList<>(Collections.singletonList(row));
    }

    /**
     * (value, name) rows.
     */
    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<Object[]> getBatteryParameter(List<String> parameterNames) {
        // A null or empty name list returns an empty list without querying.
        if (parameterNames == null || parameterNames.isEmpty()) {
            return new ArrayList<>();
        }
        // Each row has the value first, the reverse of the column order in getEmailConfiguration's
        // query.
        return session().createSQLQuery("select dsr_value, dsr_name from " + CONFIG_TABLE + " where dsr_name in (:names)")
                .setParameterList("names", parameterNames).list();
    }
}
