/*
 * Adds to the response delta, for each access point of the requested authorization, the users of
 * that authorization that the access point does not already hold, then hands the params and delta
 * to the next calculator in the chain. The authorization comes from the params under
 * ParamKey.AUTHORIZATION. The per-access-point user data comes from an AccessPointDataRepository
 * cached in the params' context under ContextKey.ACCESS_POINT_REPOSITORY, so other calculators
 * sharing that context reuse one instance.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.context.Context;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.context.ContextKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.CalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.ParamKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.AccessPointDataRepository;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.CalculatorRepository;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.AddUserToAuthorizationDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.util.Assert;

public class AddUserToAuthorizationCalculator extends AbstractCalculator {

    public AddUserToAuthorizationCalculator(CalculatorRepository calculatorRepository) {
        super(calculatorRepository);
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {
        Set<Door> accessPoints = getAccessPoints(getAuthorization(params));
        for (Door accessPoint : accessPoints) {
            // New users are worked out separately for each access point, because each access point
            // may already hold a different subset of the authorization's users.
            List<AddUserToAuthorizationDto> addUserToAuthorizationDtos = toUserDtos(filterNewUsers(params, accessPoint),
                    getAuthorization(params).getId());
            // Access points that already hold every user get no entries; for example, users
            // {u1,u2} against existing {u1,u2} give an empty list, and the delta is skipped.
            if (!addUserToAuthorizationDtos.isEmpty()) {
                AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPoint);
                accessPointDelta.addAllAddedUserToAuthorization(addUserToAuthorizationDtos);
            }
        }
        // This call comes after this calculator's own work, so later calculators see the users
        // added here; without it the chain stops.
        chain.doCalculate(params, calculatedDelta);
    }

    private List<AddUserToAuthorizationDto> toUserDtos(Set<User> users, String authorizationId) {
        List<AddUserToAuthorizationDto> userDtos = new ArrayList<>();
        for (User user : users) {
            userDtos.add(new AddUserToAuthorizationDto(user, authorizationId));
        }
        return userDtos;
    }

    /**
     * Takes the authorization's users minus the users already on the access point; users
     * {u1,u2,u3} with existing {u2} give {u1,u3}, which become two DTOs.
     */
    private Set<User> filterNewUsers(CalculatorParams params, Door accessPoint) {
        Set<User> users = getAuthorization(params).users();
        AccessPointDataRepository accessPointDataRepository = getAccessPointDataRepository(params);
        Set<User> existingUsers = accessPointDataRepository.allUsersForAccessPoint(accessPoint);
        users.removeAll(existingUsers);
        return users;
    }

    /**
     * Looks in the shared context first and builds the repository from the authorization only on a
     * miss, storing it back so later lookups in the same context skip the build. Spring's
     * Assert.notNull throws IllegalArgumentException if it is still null.
     */
    private AccessPointDataRepository getAccessPointDataRepository(CalculatorParams params) {
        Context context = params.getContext();
        AccessPointDataRepository accessPointDataRepository = (AccessPointDataRepository) context.get(ContextKey.ACCESS_POINT_REPOSITORY);
        if (accessPointDataRepository == null) {
            accessPointDataRepository = calculatorRepository.getAccessPointDataRepositoryForAffectedAccessPoints(getAuthorization(params));
            context.put(ContextKey.ACCESS_POINT_REPOSITORY, accessPointDataRepository);
        }
        Assert.notNull(accessPointDataRepository);
        return accessPointDataRepository;
    }

    private Set<Door> getAccessPoints(Authorization requestedAuthorization) {
        return requestedAuthorization.getAccessPoints();
    }

    /**
     * Throws IllegalArgumentException through Assert.notNull when the params carry no
     * authorization, so doCalculate fails on its first line instead of with a NullPointerException
     * later.
     */
    private Authorization getAuthorization(CalculatorParams params) {
        Authorization requestedAuthorization = (Authorization) params.get(ParamKey.AUTHORIZATION);
        Assert.notNull(requestedAuthorization);
        return requestedAuthorization;
    }
}
