/*
 * Adds the requested authorization to the delta of each of its access points where it is not
 * already present. The access point data repository is taken from the shared context. When absent,
 * it is loaded from the calculator repository for the affected access points and stored in the
 * context. For each access point, the authorizations already held there are searched for one with
 * the same id, and only when none matches is a DTO of the requested authorization added. Elapsed
 * time is logged to PerformanceBuilder before the chain continues.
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
import com.assaabloy.shared.dsr.dao.PerformanceBuilder;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.stg.commons.collections.CollectionUtils;

import java.util.Collection;
import java.util.Set;

public class AddAuthorizationCalculator extends AbstractCalculator {

    public AddAuthorizationCalculator(CalculatorRepository calculatorRepository) {
        super(calculatorRepository);
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {
        long t = System.currentTimeMillis();

        Authorization requestedAuthorization = (Authorization) params.get(ParamKey.AUTHORIZATION);

        Context context = params.getContext();

        // Caching the repository under ACCESS_POINT_REPOSITORY lets another calculator that reads
        // the same context key reuse it rather than load it again.
        AccessPointDataRepository dataRepository = (AccessPointDataRepository) context.get(ContextKey.ACCESS_POINT_REPOSITORY);
        if (dataRepository == null) {
            dataRepository = calculatorRepository.getAccessPointDataRepositoryForAffectedAccessPoints(requestedAuthorization);
            context.put(ContextKey.ACCESS_POINT_REPOSITORY, dataRepository);
        }
        Set<Door> accessPoints = requestedAuthorization.getAccessPoints();
        for (Door accessPoint : accessPoints) {
            Collection<Authorization> accessPointAuthorizations = dataRepository.allAuthorizationsForAccessPoint(accessPoint);
            Authorization authorization = (Authorization) CollectionUtils.find(accessPointAuthorizations, CalculatorUtil.withSameIdAs(requestedAuthorization));
            // Example: access point D1 already holds authorizations A3 and A5. Requesting A5 finds
            // a match and adds nothing, while requesting A9 finds none and adds A9 to D1's delta.
            // A new DTO is built for each access point that needs one.
            if (authorization == null) {
                AuthorizationDto authorizationDto = new AuthorizationDto(requestedAuthorization);
                AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPoint);
                accessPointDelta.addAddedAuthorization(authorizationDto);
            }
        }
        t = System.currentTimeMillis() - t;
        PerformanceBuilder.getInstance().addLog("AddAuthorizationCalculator", t);
        // Called last, after the timing, so the rest of the chain runs once this calculator's
        // additions are in the delta and they are not counted in its logged time.
        chain.doCalculate(params, calculatedDelta);
    }
}
