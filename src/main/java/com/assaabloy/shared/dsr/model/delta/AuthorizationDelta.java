/*
 * Groups the per-access-point deltas one authorization produces, keyed by access point id in
 * first-seen order; a repeat id is folded into the existing entry through
 * AccessPointDelta.mergeAccessPointDelta.
 */
package com.assaabloy.shared.dsr.model.delta;

import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The changes one authorization causes, per access point. Deltas added for an access point that
 * already has one are merged into it.
 */
public class AuthorizationDelta implements CalculatedDelta {

    private static final long serialVersionUID = 1L;

    private final AuthorizationDto authorizationDto;
    private final Map<String, AccessPointDelta> accessPointDeltas = new LinkedHashMap<>();

    public AuthorizationDelta(AuthorizationDto authorizationDto) {
        this.authorizationDto = authorizationDto;
    }

    public AuthorizationDto getAuthorizationDto() {
        return authorizationDto;
    }

    public void addAccessPointDelta(AccessPointDelta accessPointDelta) {
        // A delta whose access point is null throws NullPointerException here.
        String accessPointId = accessPointDelta.getAccessPoint().getId();
        AccessPointDelta existing = accessPointDeltas.get(accessPointId);
        // The first delta for an id is stored as given. Example: adding A(ap1), B(ap2), C(ap1)
        // leaves the order ap1, ap2, with ap1 holding a new merge(A, C), since put on an existing
        // key keeps its position.
        accessPointDeltas.put(accessPointId, existing == null
                ? accessPointDelta : AccessPointDelta.mergeAccessPointDelta(existing, accessPointDelta));
    }

    @Override
    public List<AccessPointDelta> getAccessPointDeltas() {
        // A new list on each call, but the deltas in it are the stored ones.
        return new ArrayList<>(accessPointDeltas.values());
    }
}
