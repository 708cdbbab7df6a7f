/*
 * Sorts log entries as general, alarm or audit. value() gives the constant name and fromValue()
 * maps it back, throwing IllegalArgumentException for any other text, null included.
 */
package com.assaabloy.shared.dsr.model.external.log;

/**
 * The kind of a log entry. Values are the constant names, the same as the internal log model's.
 */
public enum LogFamily {
    GENERAL,
    ALARM,
    AUDIT;

    public String value() {
        return name();
    }

    public static LogFamily fromValue(String value) {
        for (LogFamily candidate : values()) {
            if (candidate.value().equals(value)) {
                return candidate;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
