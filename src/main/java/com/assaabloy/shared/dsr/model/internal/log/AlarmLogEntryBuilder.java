/*
 * Creates one AlarmLogEntry when constructed and lets callers add text data before taking it with
 * getAlarmLogEntry. Time stamp and data items come from LogEntryBuilder's package helpers, so
 * alarms and log entries build both the same way.
 */
package com.assaabloy.shared.dsr.model.internal.log;

import com.assaabloy.shared.dsr.model.util.DsrUidGenerator;

import java.util.Date;

/**
 * Builds alarm entries; an alarm built here belongs to no request.
 */
public class AlarmLogEntryBuilder {

    private final AlarmLogEntry alarmLogEntry;

    /**
     * An alarm stamped with the given time; without a time (null) it is stamped with the current
     * time.
     */
    public AlarmLogEntryBuilder(LogFamily family, LogCode code, LogOrigin origin, Date timeStamp) {
        // The request id is fixed to DsrUidGenerator.NO_UUID, and this builder has no way to set
        // another.
        alarmLogEntry = new AlarmLogEntry(family, code, origin, LogEntryBuilder.toCalendar(timeStamp),
                DsrUidGenerator.NO_UUID);
    }

    /**
     * Adds a text data item to the alarm.
     */
    public AlarmLogEntryBuilder addStringData(String name, String value) {
        alarmLogEntry.getLogData().add(LogEntryBuilder.stringData(name, value));
        return this;
    }

    /**
     * Returns the same instance on every call, so data added after this call still reaches the
     * returned alarm.
     */
    public AlarmLogEntry getAlarmLogEntry() {
        return alarmLogEntry;
    }
}
