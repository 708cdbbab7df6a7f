/*
 * A start and an end LocalDateTime, either of which may be null. The start can be replaced through
 * setStart; the end is set only by the two-argument constructor. Nothing checks that start comes
 * before end.
 */
package com.assaabloy.shared.dsr.model.internal.schedule;

import java.io.Serializable;

/**
 * A period between two date-times; a missing start or end leaves that side open.
 */
public class DateTimePeriod implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocalDateTime start;
    private LocalDateTime end;

    public DateTimePeriod() {
    }

    public DateTimePeriod(LocalDateTime start, LocalDateTime end) {
        this.start = start;
        this.end = end;
    }

    public LocalDateTime getStart() {
        return start;
    }

    public void setStart(LocalDateTime start) {
        this.start = start;
    }

    public LocalDateTime getEnd() {
        return end;
    }
}
