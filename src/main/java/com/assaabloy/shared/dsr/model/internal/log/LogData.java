/*
 * Pairs a name with a LogDataType value, both set through setters after construction, as
 * LogEntryBuilder.stringData does. In the archive line a null value is written as empty text.
 */
package com.assaabloy.shared.dsr.model.internal.log;

import java.io.Serializable;

/**
 * One named value attached to a log entry.
 */
public class LogData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private LogDataType value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LogDataType getValue() {
        return value;
    }

    public void setValue(LogDataType value) {
        this.value = value;
    }
}
