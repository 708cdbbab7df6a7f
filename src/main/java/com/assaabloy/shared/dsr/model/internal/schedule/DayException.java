/*
 * Pairs one date with its time periods, taking its id from PersistenceBase through super(id). The
 * list passed in is kept itself, not copied, so later changes by the caller show through
 * getTimePeriods. The protected constructor leaves no date and an empty list.
 */
package com.assaabloy.shared.dsr.model.internal.schedule;

import com.assaabloy.shared.dsr.model.internal.PersistenceBase;

import java.util.ArrayList;
import java.util.List;

/**
 * A date (e.g. a holiday) on which a schedule follows its own times of day instead of its week
 * days.
 */
public class DayException extends PersistenceBase {

    private static final long serialVersionUID = 1L;

    private LocalDate localDate;
    private List<TimePeriod> timePeriods = new ArrayList<>();

    protected DayException() {
    }

    public DayException(String id, LocalDate localDate, List<TimePeriod> timePeriods) {
        super(id);
        this.localDate = localDate;
        this.timePeriods = timePeriods;
    }

    public LocalDate getLocalDate() {
        return localDate;
    }

    public List<TimePeriod> getTimePeriods() {
        return timePeriods;
    }
}
