/*
 * Decides whether an authorization changed by comparing the requested one with the stored one
 * fetched by id. If it changed, the authorization is marked modified on each access point present
 * in both the stored and the requested authorization. A change is any difference in the first
 * authorization type, schedule id, user id set or use count, and a LIMITED_USE type always counts
 * as changed. When the stored authorization cannot be found, nothing is added, and in every case
 * the chain continues.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.CalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.ParamKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.CalculatorRepository;
import com.assaabloy.shared.dsr.exception.UnknownIdentityException;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.model.internal.Door;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModifyAuthorizationCalculatorPerf extends AbstractCalculator {
    private static final Logger LOGGER = LogManager.getLogger(ModifyAuthorizationCalculatorPerf.class);

    public ModifyAuthorizationCalculatorPerf(CalculatorRepository calculatorRepository) {
        super(calculatorRepository);
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {

        Authorization requestedAuthorization = (Authorization) params.get(ParamKey.AUTHORIZATION);
        // Null here means the id lookup failed and was logged in getExistingAuthorization.
        Authorization existingAuthorization = getExistingAuthorization(requestedAuthorization.getId());
        if (existingAuthorization != null) {
            // Only the first element each set's iterator returns is compared, and an empty type
            // set throws NoSuchElementException here.
            AuthorizationType existingAuthType = existingAuthorization.getAuthorizationTypes().iterator().next();
            AuthorizationType currentAuthType = requestedAuthorization.getAuthorizationTypes().iterator().next();
            String existingScheduleId = existingAuthorization.getSchedule().getId();
            String currentScheduleId = requestedAuthorization.getSchedule().getId();
            Set<String> existingusers = existingAuthorization.getUsers();
            Set<String> currentUsers = requestedAuthorization.getUsers();
            boolean typeChange = !(existingAuthType.equals(currentAuthType));
            boolean scheduleChange = !existingScheduleId.equals(currentScheduleId);
            // Set equality by containment both ways: existing {u1,u2} against requested {u2,u1} is
            // no change, while requested {u1} is a change.
            boolean userChanged = !(existingusers.containsAll(currentUsers)) ||
                    !(currentUsers.containsAll(existingusers));
            boolean useCountChanged = existingAuthorization.getUseCount() != requestedAuthorization.getUseCount();
            // a LIMITED_USE authorization is always treated as modified
            if (!useCountChanged && currentAuthType.equals(AuthorizationType.LIMITED_USE)) {
                useCountChanged = true;
            }

            if (typeChange || scheduleChange || userChanged || useCountChanged) {
                Set<Door> accessPoints = requestedAuthorization.getAccessPoints();
                // One DTO instance is built and added to every matching access point delta.
                AuthorizationDto authorizationDto = new AuthorizationDto(requestedAuthorization);
                // Only access points in both sets get the modification; existing {D1,D2} against
                // requested {D2,D3} updates D2 alone.
                for (Door accessPoint : existingAuthorization.getAccessPoints()) {
                    if (accessPoints.contains(accessPoint)) {
                        AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPoint);
                        accessPointDelta.addModifiedAuthorization(authorizationDto);
                    }
                }
            }
        }
        chain.doCalculate(params, calculatedDelta);
    }

    /**
     * Turns UnknownIdentityException into a null result after logging it at error level, so the
     * caller must null-check.
     */
    private Authorization getExistingAuthorization(String authorizationId) {
        try {
            return calculatorRepository.getAuthorizationById(authorizationId);
        } catch (UnknownIdentityException e) {
            LOGGER.error("UnknownIdentityException :{}", e);
        }
        return null;
    }
}
