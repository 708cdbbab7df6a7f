/*
 * Ties a set of week days to a list of time periods under an id from PersistenceBase. Both
 * collections are kept as passed in, so a caller's later changes show through the getters, and the
 * protected constructor starts both empty. Nothing here checks for an empty day set or for
 * overlapping periods.
 */
package com.assaabloy.shared.dsr.model.internal.schedule;

import com.assaabloy.shared.dsr.model.internal.PersistenceBase;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The times of day a schedule is active on some days of the week.
 */
public class DayPeriod extends PersistenceBase {

    private static final long serialVersionUID = 1L;

    private Set<DayOfWeek> weekDays = new HashSet<>();
    private List<TimePeriod> timePeriods = new ArrayList<>();

    protected DayPeriod() {
    }

    public DayPeriod(String id, Set<DayOfWeek> weekDays, List<TimePeriod> timePeriods) {
        super(id);
        this.weekDays = weekDays;
        this.timePeriods = timePeriods;
    }

    public Set<DayOfWeek> getWeekDays() {
        return weekDays;
    }

    public List<TimePeriod> getTimePeriods() {
        return timePeriods;
    }
}
