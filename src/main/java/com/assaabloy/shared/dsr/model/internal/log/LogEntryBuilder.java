/*
 * Makes LogEntry objects and turns them into archive text. The instance builder creates the entry
 * when constructed, sets its request id to DsrUidGenerator.NO_UUID and lets callers add text data
 * before getLogEntry. The static factories build on it for door and router entries, then set what
 * the builder cannot, such as a priority or a real request id. The package helpers stringData and
 * toCalendar are also used by AlarmLogEntryBuilder, so alarms and log entries make data items and
 * time stamps the same way.
 */
package com.assaabloy.shared.dsr.model.internal.log;

import com.assaabloy.shared.dsr.model.util.DsrUidGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * Builds log entries. An entry built here belongs to no request ({@link DsrUidGenerator#NO_UUID})
 * unless one is given.
 */
public class LogEntryBuilder {

    /** Name of the data item that carries the text of a door log entry. */
    static final String MESSAGE_DATA_NAME = "message";

    /**
     * Origin id for router entries that name no access point; createDsrLogEntry pairs it with a
     * MIDDLEWARE origin.
     */
    private static final String UNKNOWN_ORIGIN_ID = "UNKNOWN";
    /**
     * Date and time to the millisecond, then the zone offset as SimpleDateFormat's Z gives it: a
     * sign and four digits.
     */
    private static final String ARCHIVE_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * Written before every field except the time stamp, so a line starts with the stamp and an
     * empty field still keeps its place.
     */
    private static final char ARCHIVE_SEPARATOR = ';';

    private final LogEntry logEntry;

    /**
     * An entry stamped with the current time.
     */
    public LogEntryBuilder(LogFamily family, LogCode code, LogOrigin origin) {
        this(family, code, origin, new Date());
    }

    /**
     * An entry stamped with the given time; without a time (null) it is stamped with the current
     * time.
     */
    public LogEntryBuilder(LogFamily family, LogCode code, LogOrigin origin, Date timeStamp) {
        logEntry = new LogEntry(family, code, origin, toCalendar(timeStamp));
        // The constructor leaves the request id null, so setting it here gives every built entry
        // one; createDsrLogEntry replaces it when given a request id.
        logEntry.setRequestId(DsrUidGenerator.NO_UUID);
    }

    /**
     * Adds a text data item to the entry.
     */
    public LogEntryBuilder addStringData(String name, String value) {
        logEntry.getLogData().add(stringData(name, value));
        return this;
    }

    public LogEntry getLogEntry() {
        return logEntry;
    }

    /**
     * A log entry about an access point, with a priority and a text message.
     */
    public static LogEntry createDoorLogEntry(String accessPointId, LogFamily family, LogCode code, LogPriority priority,
            String message) {
        // The message goes in as a data item named MESSAGE_DATA_NAME; priority is set afterwards
        // because the builder cannot set it.
        LogEntry entry = new LogEntryBuilder(family, code, LogOrigin.accessPointOrigin(accessPointId))
                .addStringData(MESSAGE_DATA_NAME, message).getLogEntry();
        entry.setPriority(priority);
        return entry;
    }

    /**
     * A log entry the router writes itself, about the given access point, or about no access
     * point (origin UNKNOWN) when the id is null. A null request id means no request.
     */
    public static LogEntry createDsrLogEntry(UUID requestId, String accessPointId, LogFamily family, LogCode code) {
        LogOrigin origin = accessPointId != null ? LogOrigin.accessPointOrigin(accessPointId)
                : LogOrigin.middleWareOrigin(UNKNOWN_ORIGIN_ID);
        LogEntry entry = new LogEntryBuilder(family, code, origin).getLogEntry();
        // A null request id keeps the builder's NO_UUID rather than clearing it, so the entry
        // always has a request id.
        if (requestId != null) {
            entry.setRequestId(requestId);
        }
        return entry;
    }

    /**
     * One line of text for the log archive: time stamp, family, code, priority, origin type,
     * origin id, request id and read flag, then the data items as name=value, separated by ';'.
     */
    public static String createDsrLogEntryAsString(LogEntry entry) {
        StringBuilder line = new StringBuilder();
        GregorianCalendar timeStamp = entry.getTimeStamp();
        // A new SimpleDateFormat on each call, so no formatter is shared between threads; it
        // formats in the JVM's default time zone.
        line.append(timeStamp == null ? "" : new SimpleDateFormat(ARCHIVE_DATE_PATTERN).format(timeStamp.getTime()));
        append(line, entry.getFamily());
        append(line, entry.getCode());
        append(line, entry.getPriority());
        LogOrigin origin = entry.getOrigin();
        // Without an origin both origin fields are written empty, so the number of fields stays
        // the same.
        append(line, origin == null ? null : origin.getLogOriginType());
        append(line, origin == null ? null : origin.getOriginId());
        append(line, entry.getRequestId());
        // The read flag is written as true or false.
        append(line, entry.isRead());
        for (LogData data : entry.getLogData()) {
            LogDataType value = data.getValue();
            // An integer wins over text when both are set, and a missing value writes the name and
            // = with nothing after. For example, an item named message with the text door open
            // adds ;message=door open.
            Object plain = value == null ? null : (value.getIntValue() != null ? value.getIntValue() : value.getStringValue());
            append(line, data.getName() + "=" + (plain == null ? "" : plain));
        }
        return line.toString();
    }

    private static void append(StringBuilder line, Object value) {
        // Null becomes empty text, so an entry with no priority shows two separators in a row.
        line.append(ARCHIVE_SEPARATOR).append(value == null ? "" : value);
    }

    /**
     * Only the text part is set and the integer stays null, so the archive line prints the text.
     */
    static LogData stringData(String name, String value) {
        LogDataType dataValue = new LogDataType();
        dataValue.setStringValue(value);
        LogData data = new LogData();
        data.setName(name);
        data.setValue(dataValue);
        return data;
    }

    static GregorianCalendar toCalendar(Date timeStamp) {
        // A new GregorianCalendar holds the current time in the default zone and locale; setTime
        // replaces it only when a time is given, which is how null means now.
        GregorianCalendar calendar = new GregorianCalendar();
        if (timeStamp != null) {
            calendar.setTime(timeStamp);
        }
        return calendar;
    }
}
