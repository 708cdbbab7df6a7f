package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output;

import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.internal.Door;

/**
 * This is the output from calculators. 
 * 
 * The output need to be manipulated at runtime, and thus this interface extends the basic interface
 * 
 */
public interface ResponseDelta extends CalculatedDelta {

	/**
	 * Get isolated access point delta
	 * @return the delta for the given door
	 */
	AccessPointDelta getAccessPointDeltaByAccessPoint(Door door);

}
