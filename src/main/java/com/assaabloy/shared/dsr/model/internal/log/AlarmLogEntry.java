/*
 * Holds one alarm: the package-private constructor, called by AlarmLogEntryBuilder, sets family,
 * code, origin, time stamp and request id, and no setter exists for any of them afterwards. The
 * data list is the one part callers change, by adding to the list getLogData returns, and
 * AlarmToLogEntryTransformer reads every getter to copy the alarm into a LogEntry.
 */
package com.assaabloy.shared.dsr.model.internal.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

/**
 * An alarm raised for an access point. Alarms are kept with their door (its last alarm) rather
 * than in the log; {@link AlarmToLogEntryTransformer} turns one into a log entry for delivery.
 * New alarms are made with {@link AlarmLogEntryBuilder}.
 */
public class AlarmLogEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private LogFamily family;
    private LogCode code;
    private LogOrigin origin;
    private GregorianCalendar timeStamp;
    private UUID requestId;
    private boolean read;
    /**
     * Starts empty so addStringData can add to it at once; the list itself is handed out, so
     * additions through getLogData change this alarm.
     */
    private List<LogData> logData = new ArrayList<>();

    /**
     * Leaves every field unset except the empty data list, with read false.
     */
    protected AlarmLogEntry() {
    }

    /**
     * Package-private, so code outside the package gets alarms from AlarmLogEntryBuilder; read is
     * never set here and stays false.
     */
    AlarmLogEntry(LogFamily family, LogCode code, LogOrigin origin, GregorianCalendar timeStamp, UUID requestId) {
        this.family = family;
        this.code = code;
        this.origin = origin;
        this.timeStamp = timeStamp;
        this.requestId = requestId;
    }

    public LogFamily getFamily() {
        return family;
    }

    public LogCode getCode() {
        return code;
    }

    public LogOrigin getOrigin() {
        return origin;
    }

    public GregorianCalendar getTimeStamp() {
        return timeStamp;
    }

    public UUID getRequestId() {
        return requestId;
    }

    public boolean isRead() {
        return read;
    }

    public List<LogData> getLogData() {
        return logData;
    }
}
