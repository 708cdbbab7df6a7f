/*
 * Predefined schedule types; ALWAYS_ON is the only one, and Schedule.ALWAYS_ON uses it.
 */
package com.assaabloy.shared.dsr.model.internal.schedule;

public enum ScheduleType {
    ALWAYS_ON
}
