/*
 * Computes, for each access point linked to the requested authorization, which users lose access
 * there, records them as removed users in the response delta and hands off to the chain. A user of
 * the stored authorization leaves a door when the door is dropped, or when the door stays but the
 * request does not list that user. Such a user is reported only if no other authorization at that
 * door grants the same user access. The requested authorization and the access point data
 * repository are both fetched through asserting helpers, with the repository cached in the params
 * context.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.context.Context;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.context.ContextKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.CalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.ParamKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.util.CalculatorUtil;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.AccessPointDataRepository;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.CalculatorRepository;
import com.assaabloy.shared.dsr.dao.AccessPointDetail;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.stg.commons.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.util.Assert;

public class RemoveUserCalculator extends AbstractCalculator {

    public RemoveUserCalculator(CalculatorRepository calculatorRepository) {
        super(calculatorRepository);
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {

        Authorization requestedAuthorization = getAuthorization(params);
        AccessPointDataRepository accessPointDataRepository = getAccessPointDataRepository(params);

        List<AccessPointDetail> accessPointDetails = accessPointDataRepository.getAccessPointDetailsByAuthorization(requestedAuthorization);
        for (AccessPointDetail accessPointDetail : accessPointDetails) {
            // Per-door flag handed to addUserDtos; it decides whether individual users can be kept
            // at this door at all.
            boolean accessPointRetained = requestedAuthorization.getAccessPoints().contains(accessPointDetail.getAccessPoint());
            // A fresh list per door keeps users from carrying over between doors; when it stays
            // empty, the door's delta is never fetched.
            List<UserDto> userDtos = new ArrayList<>();
            addUserDtos(requestedAuthorization, accessPointDataRepository, accessPointDetail, userDtos, accessPointRetained);

            if (!userDtos.isEmpty()) {
                AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPointDetail.getAccessPoint());
                accessPointDelta.addAllRemovedUser(userDtos);
            }
        }
        chain.doCalculate(params, calculatedDelta);
    }

    /**
     * Appends to userDtos each user of the stored authorization who leaves this door and holds no
     * other authorization there; adds nothing when the detail has no authorization with the
     * requested id.
     */
    private void addUserDtos(Authorization requestedAuthorization, AccessPointDataRepository accessPointDataRepository, AccessPointDetail accessPointDetail, List<UserDto> userDtos, boolean accessPointRetained) {
        Authorization existingAuthorization = (Authorization) CollectionUtils.find(accessPointDetail.getAuthorizations(), CalculatorUtil.withSameIdAs(requestedAuthorization));
        if (existingAuthorization != null) {
            Set<User> users = existingAuthorization.users();
            for (User user : users) {
                // On a dropped door the expression yields false, so every stored user is a removal
                // candidate; on a kept door a user stays only if the request lists a user with the
                // same id.
                boolean retainUser = accessPointRetained ? CollectionUtils.exists(requestedAuthorization.users(), CalculatorUtil.withSameIdAs(user)) : accessPointRetained;

                if (!retainUser) {
                    Set<Authorization> authorizations = accessPointDataRepository.allAuthorizationsByAccessPointAndUser(accessPointDetail.getAccessPoint(), user);
                    // Example: user U holds authorizations {A, B} at this door and A is requested;
                    // B has a different id, so U keeps access there and is not added.
                    boolean removedUserHasOtherAuths = CollectionUtils.exists(authorizations, CalculatorUtil.withDifferentIdAs(requestedAuthorization));

                    if (!removedUserHasOtherAuths) {
                        UserDto userDto = new UserDto(user);
                        userDtos.add(userDto);
                    }
                }
            }
        }
    }

    /**
     * Returns the repository from the context, building it from the calculator repository and
     * storing it on first use; the assert makes a null result from that build fail here rather
     * than later.
     */
    private AccessPointDataRepository getAccessPointDataRepository(CalculatorParams calculatorParams){
        Context context = calculatorParams.getContext();
        AccessPointDataRepository accessPointDataRepository = (AccessPointDataRepository) context.get(ContextKey.ACCESS_POINT_REPOSITORY);

        if (accessPointDataRepository == null) {
            accessPointDataRepository = calculatorRepository.getAccessPointDataRepositoryForAffectedAccessPoints(getAuthorization(calculatorParams));
            context.put(ContextKey.ACCESS_POINT_REPOSITORY, accessPointDataRepository);
        }
        Assert.notNull(accessPointDataRepository);
        return accessPointDataRepository;
    }

    /**
     * The assert fails when params carries no authorization, before any repository is touched.
     */
    private Authorization getAuthorization(CalculatorParams params){
        Authorization requestedAuthorization =  (Authorization) params.get(ParamKey.AUTHORIZATION);
        Assert.notNull(requestedAuthorization);
        return requestedAuthorization;
    }
}
