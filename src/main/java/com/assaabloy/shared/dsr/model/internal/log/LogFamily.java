/*
 * The kinds of entry; value() returns name(), so renaming a constant changes the shared text.
 */
package com.assaabloy.shared.dsr.model.internal.log;

/**
 * The kind of a log entry. {@link #value()} is the name shared with the external log model.
 */
public enum LogFamily {
    GENERAL,
    ALARM,
    AUDIT;

    public String value() {
        return name();
    }
}
