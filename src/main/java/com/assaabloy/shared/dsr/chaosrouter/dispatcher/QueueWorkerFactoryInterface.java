/*
 * Single-method contract for building a queue worker from a processor, a delegating repository and
 * a resend strategy, so a lambda can implement it.
 */
package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.AccessPointCommandQueueMultiWorkerRepository;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.CommandProcessor;

@FunctionalInterface
public interface QueueWorkerFactoryInterface {
    QueueWorkerInterface createQueueWorker(CommandProcessor commandProcessor, AccessPointCommandQueueMultiWorkerRepository delegator, ResendStrategy resendStrategy);
}
