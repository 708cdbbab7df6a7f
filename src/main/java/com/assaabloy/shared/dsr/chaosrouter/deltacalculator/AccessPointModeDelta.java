/*
 * Collects one AccessPointDelta per access point id for a single access point mode. A repeated id
 * is merged into its existing delta rather than stored twice. Callers read the deltas or the ids
 * as fresh lists, whose order follows HashMap iteration and is not stable.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccessPointModeDelta implements CalculatedDelta {

    private AccessPointModeDto accessPointModeDto;
    private Map<String, AccessPointDelta> accessPointMap = new HashMap<>();

    public AccessPointModeDelta(AccessPointModeDto accessPointModeDto) {
        this.accessPointModeDto = accessPointModeDto;

    }

    public void addAccessPointDelta(AccessPointDelta accessPointDelta) {
        addWithCheckForAlreadyExisting(accessPointDelta);
    }

    /**
     * Keyed by access point id. If the id is already present, the stored delta and the new one are
     * combined with AccessPointDelta.mergeAccessPointDelta, and the combined delta replaces the
     * entry under the merged delta's id.
     */
    private void addWithCheckForAlreadyExisting(AccessPointDelta accessPointDelta) {
        if (!accessPointMap.keySet().contains(accessPointDelta.getAccessPoint().getId())) {
            accessPointMap.put(accessPointDelta.getAccessPoint().getId(), accessPointDelta);
        } else {
            AccessPointDelta oldAPD = accessPointMap.get(accessPointDelta.getAccessPoint().getId());
            AccessPointDelta newAPD = AccessPointDelta.mergeAccessPointDelta(oldAPD, accessPointDelta);
            accessPointMap.put(newAPD.getAccessPoint().getId(), newAPD);
        }
    }

    @Override
    public List<AccessPointDelta> getAccessPointDeltas() {
        // Changing the returned list leaves the map unchanged, but the delta objects in it are the
        // same ones the map holds.
        return new ArrayList<>(accessPointMap.values());
    }

    public List<String> getAccessPointList() {
        return new ArrayList<>(accessPointMap.keySet());
    }

}
