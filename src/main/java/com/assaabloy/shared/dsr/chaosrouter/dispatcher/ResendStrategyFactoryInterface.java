/*
 * Single-method contract mapping a worker priority to a new resend strategy.
 */
package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

import com.assaabloy.shared.dsr.chaosrouter.queueutils.WorkerPriority;

@FunctionalInterface
public interface ResendStrategyFactoryInterface {
    ResendStrategy createResendStrategy(WorkerPriority workerPriority);
}
