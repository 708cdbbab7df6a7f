/*
 * Holds one log entry. Family, code and time stamp are fixed by the package-private constructor;
 * request id and read flag can be set later by anyone, and priority and origin only from within
 * the package. compareTo orders entries by time stamp, then by id, with nulls first.
 */
package com.assaabloy.shared.dsr.model.internal.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

/**
 * A stored log entry: an event reported by an access point or by the router itself. Entries sort
 * by time stamp, oldest first. New entries are made with {@link LogEntryBuilder}.
 */
public class LogEntry implements Serializable, Comparable<LogEntry> {

    private static final long serialVersionUID = 1L;

    /**
     * No method here assigns it, so two entries built here with equal time stamps compare as 0.
     */
    private Long id;
    private LogFamily family;
    private LogCode code;
    /**
     * createDoorLogEntry sets it; entries built any other way keep it null unless setPriority is
     * called, and the archive line then leaves the field empty.
     */
    private LogPriority priority;
    private LogOrigin origin;
    private GregorianCalendar timeStamp;
    private UUID requestId;
    private boolean read;
    private List<LogData> logData = new ArrayList<>();

    protected LogEntry() {
    }

    LogEntry(LogFamily family, LogCode code, LogOrigin origin, GregorianCalendar timeStamp) {
        this.family = family;
        this.code = code;
        this.origin = origin;
        this.timeStamp = timeStamp;
    }

    public Long getId() {
        return id;
    }

    public LogFamily getFamily() {
        return family;
    }

    public LogCode getCode() {
        return code;
    }

    LogPriority getPriority() {
        return priority;
    }

    void setPriority(LogPriority priority) {
        this.priority = priority;
    }

    public LogOrigin getOrigin() {
        return origin;
    }

    void setOrigin(LogOrigin origin) {
        this.origin = origin;
    }

    public GregorianCalendar getTimeStamp() {
        return timeStamp;
    }

    public UUID getRequestId() {
        return requestId;
    }

    public void setRequestId(UUID requestId) {
        this.requestId = requestId;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * The entry's data items; the list is the entry's own and may be added to.
     */
    public List<LogData> getLogData() {
        return logData;
    }

    @Override
    public int compareTo(LogEntry other) {
        // An entry without a time stamp sorts before any dated one; equal stamps fall back to id,
        // so two entries with the same time and ids 3 and 7 sort 3 before 7.
        int result = compareNullsFirst(timeStamp, other.timeStamp);
        return result != 0 ? result : compareNullsFirst(id, other.id);
    }

    private static <T extends Comparable<? super T>> int compareNullsFirst(T a, T b) {
        if (a == null || b == null) {
            // Returns -1 when only a is null, 1 when only b is null and 0 when both are, so null
            // counts as the smallest value and swapping the arguments flips the sign.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }
}
