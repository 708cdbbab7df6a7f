/*
 * Computes removed users per access point from the stored authorization and precomputed per-user
 * door data rather than from access point details. The candidate set starts as the stored users
 * and is narrowed to those absent from the request only when every stored door is kept. For each
 * stored door, a candidate is skipped when both the door and the user are kept. Otherwise the
 * candidate is reported only when the requested authorization is that user's single authorization
 * at the door. Control then passes on along the chain.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.CalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.ParamKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.CalculatorRepository;
import com.assaabloy.shared.dsr.dao.UserDetails;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.Door;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.CollectionUtils;

public class RemoveUserCalculatorPerf extends AbstractCalculator {

    public RemoveUserCalculatorPerf(CalculatorRepository calculatorRepository) {
        super(calculatorRepository);
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {
        Authorization requestedAuthorization = (Authorization) params.get(ParamKey.AUTHORIZATION);
        Authorization existingAuthorization = calculatorRepository.getAuthorizationById(requestedAuthorization.getId());
        // True when the requested doors cover all stored doors; extra requested doors do not
        // affect it.
        boolean allAccessPointsRetained = requestedAuthorization.getDoors().containsAll(existingAuthorization.getDoors());
        Set<String> removedUsers = new HashSet<>(existingAuthorization.getUsers());
        if (allAccessPointsRetained) {
            // When any door is dropped, every stored user stays a candidate, since each loses
            // access at the dropped doors.
            removedUsers.removeAll(requestedAuthorization.getUsers());
        }
        Set<String> accessPointIds = existingAuthorization.getDoors();
        // The cache gives each user one UserDto shared across every door it is removed from.
        Map<String, UserDto> userDtoCache = new HashMap<>(removedUsers.size());
        Map<String, UserDetails> userDetailsMap = calculatorRepository.getUsersDetailsForAccessPoints(removedUsers, accessPointIds);
        for (String accessPointId : accessPointIds) {
            boolean accessPointRetained = requestedAuthorization.getDoors().contains(accessPointId);
            List<UserDto> userToBeRemoved = new ArrayList<>();
            for(String userId : removedUsers){
                boolean userRetained = requestedAuthorization.getUsers().contains(userId);
                // Example: a user in both user sets is skipped at a kept door but still checked at
                // a dropped one.
                if (accessPointRetained && userRetained){
                    continue;
                }
                UserDetails userDetails = userDetailsMap.get(userId);
                Set<String> userAuths = userDetails.getUserAuthorizations(accessPointId);
                // Example: user authorizations {R} at this door with R the requested id lead to
                // removal; {R, S}, an empty set or a null set keep the user.
                if (!CollectionUtils.isEmpty(userAuths) && userAuths.size() == 1 && userAuths.contains(requestedAuthorization.getId())) {
                    UserDto userDto = userDtoCache.get(userId);
                    if(userDto == null){
                        userDto = new UserDto(userId);
                        userDtoCache.put(userId, userDto);
                    }
                    userToBeRemoved.add(userDtoCache.get(userId));
                }
            }
            if(!userToBeRemoved.isEmpty()) {
                AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(Door.createDoor(accessPointId));
                accessPointDelta.addAllRemovedUser(userToBeRemoved);
            }
        }
        chain.doCalculate(params, calculatedDelta);
    }

}
