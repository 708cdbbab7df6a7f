/*
 * Copies an AccessPointMode's type, schedule id and door ids into a serializable form, with
 * equality by id alone so that sets of modes drop later duplicates.
 */
package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;

import java.util.HashSet;
import java.util.Set;

/**
 * An access point mode as it is sent to an access point: the mode type, its schedule and the access
 * points it applies to. A DTO made from an id alone names a mode to remove. Two DTOs are equal when
 * their ids are, so a set of them holds each mode once.
 */
public class AccessPointModeDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    /**
     * Both stay null for a DTO built from an id only.
     */
    private String accessPointModeType;
    private String scheduleId;
    private final Set<String> accessPointIds = new HashSet<>();

    public AccessPointModeDto(String id) {
        super(id);
    }

    public AccessPointModeDto(AccessPointMode accessPointMode) {
        super(accessPointMode.getId());
        this.accessPointModeType = accessPointMode.getAccessPointModeType();
        // A mode without a schedule gets a null schedule id rather than failing.
        this.scheduleId = accessPointMode.getSchedule() != null ? accessPointMode.getSchedule().getId() : null;
        // Copied into this DTO's own HashSet, so clearing it later leaves the mode's door ids
        // untouched.
        this.accessPointIds.addAll(accessPointMode.getModedDoorIds());
    }

    public String getAccessPointModeType() {
        return accessPointModeType;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public Set<String> getAccessPointIds() {
        return accessPointIds;
    }

    /**
     * Drops the access point ids: a command goes to one access point, which does not need the
     * others.
     */
    public void removeAuthorizedAccessPointIds() {
        // Clearing leaves equals and hashCode unchanged, so a DTO already in a set can still be
        // found there.
        accessPointIds.clear();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        String id = getId();
        String otherId = ((AccessPointModeDto) other).getId();
        // Only the ids count: two DTOs with id m1 but different types are equal, and two with null
        // ids are equal too. The getClass check above makes an instance of a subclass never equal
        // to this one.
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hashes, and a null id hashes to 0.
        return getId() == null ? 0 : getId().hashCode();
    }
}
