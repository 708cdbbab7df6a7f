/*
 * Common result type of the delta calculators: a list of per-access-point deltas, serializable
 * like the deltas it returns.
 */
package com.assaabloy.shared.dsr.model.delta;

import java.io.Serializable;
import java.util.List;

/**
 * What a delta calculator produces: for each affected access point, what must change on it.
 */
public interface CalculatedDelta extends Serializable {

    List<AccessPointDelta> getAccessPointDeltas();
}
