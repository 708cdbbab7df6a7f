/*
 * Turns one modified schedule into a separate AccessPointDelta for each given access point id,
 * each holding only that schedule as modified.
 */
package com.assaabloy.shared.dsr.model.delta;

import com.assaabloy.shared.dsr.model.dto.AccessPointDto;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A modified schedule: every access point that uses the schedule gets it as modified.
 */
public class ScheduleDelta implements CalculatedDelta {

    private static final long serialVersionUID = 1L;

    private final List<AccessPointDelta> accessPointDeltas = new ArrayList<>();

    public ScheduleDelta(ScheduleDto scheduleDto, Collection<String> accessPointIds) {
        for (String accessPointId : accessPointIds) {
            // Each delta gets an AccessPointDto with an id only, no serial number, and the same
            // scheduleDto object is shared by all of them. An empty id collection yields no
            // deltas, and a repeated id yields two deltas for that id.
            AccessPointDelta accessPointDelta = new AccessPointDelta(new AccessPointDto(accessPointId));
            accessPointDelta.addModifiedSchedule(scheduleDto);
            accessPointDeltas.add(accessPointDelta);
        }
    }

    @Override
    public List<AccessPointDelta> getAccessPointDeltas() {
        // A copy of the list, so callers cannot add or remove deltas here, though the deltas
        // themselves are shared.
        return new ArrayList<>(accessPointDeltas);
    }
}
