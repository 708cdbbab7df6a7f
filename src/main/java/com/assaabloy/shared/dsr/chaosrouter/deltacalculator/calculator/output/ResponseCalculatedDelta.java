/*
 * Collects per-access-point deltas keyed by access point id, creating each one on first request so
 * that every calculator in a chain adds to the same delta object.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output;

import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.AccessPointDto;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.util.EqualsSupport;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Concrete Delta implementation that allows runtime manipulation
 */
public class ResponseCalculatedDelta extends EqualsSupport implements ResponseDelta {

	private Map<String, AccessPointDelta> accessPointMap = new HashMap<String, AccessPointDelta>();
	
	public List<String> getAccessPointList() {
		return new LinkedList<String>(accessPointMap.keySet());
	}

	@Override
	public List<AccessPointDelta> getAccessPointDeltas() {
		return new LinkedList<AccessPointDelta>(accessPointMap.values());
	}

	@Override
	public AccessPointDelta getAccessPointDeltaByAccessPoint(Door door) {
		// Lookup uses only the door id, so two Door objects with the same id share one
		// AccessPointDelta; the first request for an id such as d1 creates an empty delta and
		// stores it under d1.
		AccessPointDelta accessPointDelta = accessPointMap.get(door.getId());
		if(accessPointDelta == null) {
			accessPointDelta = new AccessPointDelta(new AccessPointDto(door.getId()));
			accessPointMap.put(door.getId(), accessPointDelta);
		}
		return accessPointDelta;
	}


}
