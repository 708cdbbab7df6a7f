/*
 * A mutable year, month and day; every field has a setter and none is checked, so month 13 or day
 * 31 of a 30-day month is stored as given. The no-argument constructor leaves all three at 0,
 * which is not a valid month or day.
 */
package com.assaabloy.shared.dsr.model.internal.schedule;

import java.io.Serializable;

/**
 * A calendar date without time zone; the month counts from 1.
 */
public class LocalDate implements Serializable {

    private static final long serialVersionUID = 1L;

    private int year;
    private int month;
    private int dayOfMonth;

    public LocalDate() {
    }

    public LocalDate(int year, int month, int dayOfMonth) {
        this.year = year;
        this.month = month;
        this.dayOfMonth = dayOfMonth;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }
}
