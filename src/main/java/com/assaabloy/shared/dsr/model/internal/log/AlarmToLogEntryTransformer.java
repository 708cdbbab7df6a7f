/*
 * Copies an alarm field by field into a new LogEntry; priority and id are not copied and stay
 * null.
 */
package com.assaabloy.shared.dsr.model.internal.log;

/**
 * Turns an alarm into a log entry with the same family, code, origin, time, request, read flag and
 * data, for delivery where log entries are expected. The log entry is a new, unsaved one.
 */
public class AlarmToLogEntryTransformer {

    /**
     * @return the log entry for the alarm, or null when there is no alarm
     */
    public LogEntry transform(AlarmLogEntry alarm) {
        if (alarm == null) {
            return null;
        }
        LogEntry entry = new LogEntry(alarm.getFamily(), alarm.getCode(), alarm.getOrigin(), alarm.getTimeStamp());
        entry.setRequestId(alarm.getRequestId());
        entry.setRead(alarm.isRead());
        // The entry gets its own list, but it holds the same LogData objects as the alarm, so
        // changing an item through one changes it in both.
        entry.getLogData().addAll(alarm.getLogData());
        return entry;
    }
}
