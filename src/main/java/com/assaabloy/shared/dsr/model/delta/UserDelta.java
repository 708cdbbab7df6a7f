/*
 * Turns one modified user into a separate AccessPointDelta for each given access point id, each
 * holding only that user as modified.
 */
package com.assaabloy.shared.dsr.model.delta;

import com.assaabloy.shared.dsr.model.dto.AccessPointDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A modified user: every access point the user is authorized on gets the user as modified.
 */
public class UserDelta implements CalculatedDelta {

    private static final long serialVersionUID = 1L;

    private final List<AccessPointDelta> accessPointDeltas = new ArrayList<>();

    public UserDelta(UserDto userDto, Collection<String> accessPointIds) {
        for (String accessPointId : accessPointIds) {
            // Every delta gets an id-only AccessPointDto and shares the same userDto object; no
            // ids give no deltas, and a duplicate id gives a second delta for it.
            AccessPointDelta accessPointDelta = new AccessPointDelta(new AccessPointDto(accessPointId));
            accessPointDelta.addModifiedUser(userDto);
            accessPointDeltas.add(accessPointDelta);
        }
    }

    @Override
    public List<AccessPointDelta> getAccessPointDeltas() {
        // Returns a fresh list on each call; the deltas in it are the ones built in the
        // constructor.
        return new ArrayList<>(accessPointDeltas);
    }
}
