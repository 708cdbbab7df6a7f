/*
 * Combines a LocalDate and a LocalTime, both replaceable through setters and stored as the same
 * objects, so changing the date passed in changes this value too. The no-argument constructor
 * leaves both null.
 */
package com.assaabloy.shared.dsr.model.internal.schedule;

import java.io.Serializable;

/**
 * A date and a time of day without time zone.
 */
public class LocalDateTime implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocalDate localDate;
    private LocalTime localTime;

    public LocalDateTime() {
    }

    public LocalDateTime(LocalDate localDate, LocalTime localTime) {
        this.localDate = localDate;
        this.localTime = localTime;
    }

    public LocalDate getLocalDate() {
        return localDate;
    }

    public void setLocalDate(LocalDate localDate) {
        this.localDate = localDate;
    }

    public LocalTime getLocalTime() {
        return localTime;
    }

    public void setLocalTime(LocalTime localTime) {
        this.localTime = localTime;
    }
}
