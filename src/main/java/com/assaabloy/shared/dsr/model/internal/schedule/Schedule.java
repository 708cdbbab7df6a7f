/*
 * Models an access schedule as an entity with an optional predefined type and two sets, day
 * periods and day exception groups. The shared ALWAYS_ON instance is built with the immutable
 * empty sets of Collections.emptySet, so adding to its sets throws UnsupportedOperationException.
 * The id getters walk a set and collect each member's getId, so the ids come in that set's
 * iteration order.
 */
package com.assaabloy.shared.dsr.model.internal.schedule;

import com.assaabloy.shared.dsr.model.internal.PersistenceBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * When access is possible: on the day periods' week days and times, except on the dates of the
 * day exception groups, which have their own times. The predefined {@link #ALWAYS_ON} schedule is
 * always active and can be neither changed nor removed.
 */
public class Schedule extends PersistenceBase {

    private static final long serialVersionUID = 1L;

    /** Id of the predefined always-on schedule. */
    public static final String ALWAYS_ON_ID = "00000000-0000-0000-0000-000000000001";

    /**
     * Has type ALWAYS_ON and no periods or exceptions, and its sets reject any change.
     */
    public static final Schedule ALWAYS_ON = new Schedule(ALWAYS_ON_ID, ScheduleType.ALWAYS_ON,
            Collections.<DayPeriod>emptySet(), Collections.<DayExceptionGroup>emptySet());

    private ScheduleType scheduleType;
    /**
     * These start as empty mutable sets, so a schedule made from an id alone, or through the
     * protected constructor, has no periods rather than null sets.
     */
    private Set<DayPeriod> dayPeriods = new HashSet<>();
    private Set<DayExceptionGroup> dayExceptionGroups = new HashSet<>();

    protected Schedule() {
    }

    /**
     * A schedule known only by its id.
     */
    public Schedule(String id) {
        super(id);
    }

    public Schedule(String id, ScheduleType scheduleType, Set<DayPeriod> dayPeriods,
            Set<DayExceptionGroup> dayExceptionGroups) {
        super(id);
        this.scheduleType = scheduleType;
        // The given sets are stored as they are, not copied, so later changes the caller makes to
        // them show through the getters; a null set here makes the id getters throw
        // NullPointerException.
        this.dayPeriods = dayPeriods;
        this.dayExceptionGroups = dayExceptionGroups;
    }

    /**
     * The predefined type of the schedule, or null for a schedule made by a client.
     */
    public ScheduleType getScheduleType() {
        return scheduleType;
    }

    public Set<DayPeriod> getDayPeriods() {
        return dayPeriods;
    }

    public Set<DayExceptionGroup> getDayExceptionGroups() {
        return dayExceptionGroups;
    }

    public List<String> getDayPeriodIds() {
        // The list is sized to the set, and an empty set gives an empty list; with a HashSet the
        // order of the ids is not defined.
        List<String> ids = new ArrayList<>(dayPeriods.size());
        for (DayPeriod dayPeriod : dayPeriods) {
            ids.add(dayPeriod.getId());
        }
        return ids;
    }

    public List<String> getDayExceptionGroupIds() {
        List<String> ids = new ArrayList<>(dayExceptionGroups.size());
        for (DayExceptionGroup group : dayExceptionGroups) {
            ids.add(group.getId());
        }
        return ids;
    }
}
