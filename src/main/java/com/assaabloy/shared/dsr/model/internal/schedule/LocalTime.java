/*
 * Stores a time of day as four ints: hour, minute, second and millisecond. Nothing checks their
 * ranges, so hour 24 or minute 75 is kept as given. The no-argument constructor leaves all four at
 * 0, which is midnight.
 */
package com.assaabloy.shared.dsr.model.internal.schedule;

import java.io.Serializable;

/**
 * A time of day without time zone.
 */
public class LocalTime implements Serializable {

    private static final long serialVersionUID = 1L;

    private int hour;
    private int minute;
    private int second;
    private int millisecond;

    public LocalTime() {
    }

    public LocalTime(int hour, int minute, int second, int millisecond) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.millisecond = millisecond;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public int getMillisecond() {
        return millisecond;
    }
}
