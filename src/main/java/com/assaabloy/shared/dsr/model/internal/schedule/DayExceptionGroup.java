/*
 * Holds a set of DayException objects under an id from PersistenceBase; the set given to the
 * constructor is kept itself, not copied.
 */
package com.assaabloy.shared.dsr.model.internal.schedule;

import com.assaabloy.shared.dsr.model.internal.PersistenceBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A named set of day exceptions (e.g. the holidays of a year) that schedules refer to.
 */
public class DayExceptionGroup extends PersistenceBase {

    private static final long serialVersionUID = 1L;

    private Set<DayException> dayExceptions = new HashSet<>();

    protected DayExceptionGroup() {
    }

    public DayExceptionGroup(String id, Set<DayException> dayExceptions) {
        super(id);
        this.dayExceptions = dayExceptions;
    }

    public Set<DayException> getDayExceptions() {
        return dayExceptions;
    }

    /**
     * Builds a new list of the exceptions' ids on each call, in the set's iteration order, which
     * is not fixed for the default HashSet. An empty group gives an empty list.
     */
    public List<String> getDayExceptionIds() {
        List<String> ids = new ArrayList<>(dayExceptions.size());
        for (DayException dayException : dayExceptions) {
            ids.add(dayException.getId());
        }
        return ids;
    }
}
