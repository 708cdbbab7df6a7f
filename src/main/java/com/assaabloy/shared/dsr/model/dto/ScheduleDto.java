/*
 * Names a schedule by id and later holds the loaded Schedule. Equality and hash code depend on the
 * id alone, so attaching or replacing the schedule never changes where the DTO sits in a set.
 */
package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

/**
 * A schedule to add, modify or remove on an access point. Two DTOs are equal when their ids are, so
 * a set of them holds each schedule once. The schedule itself is loaded and set before the command
 * is sent.
 */
public class ScheduleDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private Schedule schedule;

    public ScheduleDto(String id) {
        super(id);
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Demands an exact class match, so an instance of a subclass never equals a ScheduleDto
        // with the same id.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        String id = getId();
        String otherId = ((ScheduleDto) other).getId();
        // Two null ids count as equal; a null id and a non-null id do not.
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps it consistent with equals treating two null ids as
        // equal.
        return getId() == null ? 0 : getId().hashCode();
    }
}
