/*
 * Adds the requested authorization's users to the delta of each of its access points where they
 * are not already present. For each access point, filterNewUsers takes the authorization's users
 * and removes those the access point data repository reports for that point. The remaining users
 * become UserDtos and are added in one call. The repository is read from the shared context and
 * loaded only when absent. Elapsed time goes to PerformanceBuilder before the chain continues.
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
import com.assaabloy.shared.dsr.dao.PerformanceBuilder;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.util.Assert;

public class AddUserCalculator extends AbstractCalculator {

    public AddUserCalculator(CalculatorRepository calculatorRepository) {
        super(calculatorRepository);
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {
        long t = System.currentTimeMillis();

        Set<Door> accessPoints = getAccessPoints(getAuthorization(params));

        for (Door accessPoint : accessPoints) {
            List<UserDto> userDtos = toUserDtos(filterNewUsers(params, accessPoint));

            // The delta is fetched only when there are users to add, so an access point whose
            // users are all present is not touched. Example: authorization users {u1, u2, u3} and
            // an access point holding {u2}, so u1 and u3 are added.
            if (!userDtos.isEmpty()) {
                AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPoint);
                accessPointDelta.addAllAddedUser(userDtos);
            }
        }
        t = System.currentTimeMillis() - t;
        PerformanceBuilder.getInstance().addLog("AddUserCalculator", t);
        chain.doCalculate(params, calculatedDelta);
    }

    private List<UserDto> toUserDtos(Set<User> users) {
        List<UserDto> userDtos = new ArrayList<>();
        for (User user : users) {
            userDtos.add(new UserDto(user.getId()));
        }
        return userDtos;
    }

    /**
     * Runs once per access point and re-reads both the authorization and the repository each time.
     * After the first access point, the context lookup finds the cached repository.
     */
    private Set<User> filterNewUsers(CalculatorParams params, Door accessPoint) {
        Set<User> users = getAuthorization(params).users();
        AccessPointDataRepository accessPointDataRepository = getAccessPointDataRepository(params);
        Set<User> existingUsers = accessPointDataRepository.allUsersForAccessPoint(accessPoint);
        // The result is the authorization's users minus those already at this access point, with
        // User equality deciding the match.
        users.removeAll(existingUsers);
        return users;
    }

    private AccessPointDataRepository getAccessPointDataRepository(CalculatorParams params) {
        Context context = params.getContext();
        AccessPointDataRepository accessPointDataRepository = (AccessPointDataRepository) context.get(ContextKey.ACCESS_POINT_REPOSITORY);
        if (accessPointDataRepository == null) {
            accessPointDataRepository = calculatorRepository.getAccessPointDataRepositoryForAffectedAccessPoints(getAuthorization(params));
            context.put(ContextKey.ACCESS_POINT_REPOSITORY, accessPointDataRepository);
        }
        // Throws IllegalArgumentException right here if no repository could be obtained, instead
        // of failing later on its first use.
        Assert.notNull(accessPointDataRepository);
        return accessPointDataRepository;
    }

    private Set<Door> getAccessPoints(Authorization requestedAuthorization) {
        return requestedAuthorization.getAccessPoints();
    }

    private Authorization getAuthorization(CalculatorParams params) {
        Authorization requestedAuthorization = (Authorization) params.get(ParamKey.AUTHORIZATION);
        // A missing AUTHORIZATION param fails fast with IllegalArgumentException. The first call
        // comes from doCalculate before any delta is touched.
        Assert.notNull(requestedAuthorization);
        return requestedAuthorization;
    }

}
