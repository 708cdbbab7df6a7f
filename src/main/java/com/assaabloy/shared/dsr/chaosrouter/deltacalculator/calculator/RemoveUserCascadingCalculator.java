/*
 * Queues the removal of one user at every access point the repository links to that user, then
 * hands control to the next link of the chain. The user comes from the USER parameter. The
 * repository lookup for that user yields the access point details. For each detail, the access
 * point delta is fetched or created in the shared ResponseDelta and a removed-user entry is added
 * to it.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.CalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.ParamKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.AccessPointDataRepository;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.CalculatorRepository;
import com.assaabloy.shared.dsr.dao.AccessPointDetail;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.User;

import java.util.Collection;

/**
 * This calculator executes the removal of a user from all doors.
 * 
 * params: user
 */
public class RemoveUserCascadingCalculator extends AbstractCalculator {

	public RemoveUserCascadingCalculator(CalculatorRepository calculatorRepository) {
		super(calculatorRepository);
	}

	@Override
	public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {
		// The USER parameter must hold a User instance; any other type fails here with a
		// ClassCastException.
		User requestedUser = (User) params.get(ParamKey.USER);
		AccessPointDataRepository accessPointDataRepositoryByUser = calculatorRepository.getAccessPointDataRepositoryByUser(requestedUser);
		Collection<AccessPointDetail> accessPointDetails = accessPointDataRepositoryByUser.getAccessPointDetails();
		// With no access point details the loop adds nothing, but the chain still continues below.
		for(AccessPointDetail accessPointDetail : accessPointDetails) {
			AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPointDetail.getAccessPoint());
			accessPointDelta.addRemovedUser(new UserDto(requestedUser.getId()));
		}
		chain.doCalculate(params, calculatedDelta);
	}
	
}
