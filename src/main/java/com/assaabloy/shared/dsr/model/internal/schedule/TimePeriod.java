/*
 * Holds the start and end LocalTime of a period within a day, exactly as given. Neither
 * constructor checks for null or that the start comes before the end.
 */
package com.assaabloy.shared.dsr.model.internal.schedule;

import java.io.Serializable;

/**
 * A period within a day.
 */
public class TimePeriod implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocalTime start;
    private LocalTime end;

    protected TimePeriod() {
    }

    public TimePeriod(LocalTime start, LocalTime end) {
        this.start = start;
        this.end = end;
    }

    public LocalTime getStart() {
        return start;
    }

    public LocalTime getEnd() {
        return end;
    }
}
