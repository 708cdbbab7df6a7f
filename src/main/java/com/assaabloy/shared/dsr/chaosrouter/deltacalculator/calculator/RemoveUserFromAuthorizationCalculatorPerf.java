/*
 * Turns the removal of a list of users from one authorization into removed-user entries on each
 * affected access point, using a single batched repository call. The authorization's door ids and
 * the removed user ids go to getRemoveDelta. Its map from access point id to user ids is then
 * replayed into the shared ResponseDelta before the chain continues.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.CalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.ParamKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.CalculatorRepository;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.Door;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This calculator executes the removal of users from an authorization.
 * 
 * params: authorization, removed users
 * 
 */
public class RemoveUserFromAuthorizationCalculatorPerf extends AbstractCalculator {

	public RemoveUserFromAuthorizationCalculatorPerf(CalculatorRepository calculatorRepository) {
		super(calculatorRepository);
	}

	@Override
	public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {
		Authorization requestedAuthorization = (Authorization) params.get(ParamKey.AUTHORIZATION);
		// Copying into a HashSet drops duplicate user ids, so ["u1", "u1", "u2"] reaches the
		// repository as two ids; a missing REMOVED_USERS entry makes the HashSet constructor throw
		// a NullPointerException.
		Set<String> removedUsers = new HashSet<String>((List<String>)params.get(ParamKey.REMOVED_USERS));
		Set<String> accessPointIds = requestedAuthorization.getDoors();
		
		//Fetch delta efficiently in batch
		Map<String, Set<String>> delta = calculatorRepository.getRemoveDelta(accessPointIds, removedUsers);
		
		//iterate over delta for each access point
		Set<Map.Entry<String, Set<String>>> entrySet = delta.entrySet();
		for(Map.Entry<String, Set<String>> entry : entrySet){
			String key = entry.getKey();
			List<UserDto> userToBeRemoved = new ArrayList<UserDto>();
			// Each id becomes its own UserDto, so an entry such as d1 -> {u1, u2} adds two removed
			// users to the delta for d1.
			for(String value : entry.getValue()){
				userToBeRemoved.add(new UserDto(value));
			}
			//Add users in delta for each access point
			AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(Door.createDoor(key));
			accessPointDelta.addAllRemovedUser(userToBeRemoved);
		}
		chain.doCalculate(params, calculatedDelta);
	}
	
}
