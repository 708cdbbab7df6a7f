/*
 * Creates a new ExponentialResendStrategy per request, where every strategy shares resendWait,
 * HIGH uses exponentHigh, and NORMAL and LOW share exponentLow.
 */
package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

import com.assaabloy.shared.dsr.chaosrouter.queueutils.WorkerPriority;
import com.assaabloy.shared.dsr.exception.BadParameterException;

public class ResendStrategyFactory implements ResendStrategyFactoryInterface {

    private final long resendWait;
    private final long exponentLow;
    private final long exponentHigh;

    public ResendStrategyFactory(long resendWait, long exponentLow, long exponentHigh) {
        this.resendWait = resendWait;
        this.exponentLow = exponentLow;
        this.exponentHigh = exponentHigh;
    }

    @Override
    public ResendStrategy createResendStrategy(WorkerPriority workerPriority) {
        // A null priority throws NullPointerException from the switch itself, and a constant not
        // listed here throws BadParameterException.
        switch (workerPriority) {
            case HIGH:
                return new ExponentialResendStrategy(resendWait, exponentHigh);
            case NORMAL:
            case LOW:
                return new ExponentialResendStrategy(resendWait, exponentLow);
            default:
                throw new BadParameterException("The worker priority is unknown");
        }
    }


}
