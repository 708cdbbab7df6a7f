package com.assaabloy.shared.dsr.chaosrouter.jms;

import com.assaabloy.shared.dsr.chaosrouter.queueutils.CommandProcessor;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.WorkerPriority;

/**
 * A Factory that creates a CommandProcessor.
 *
 * @param <T>
 *            type of the created listener
 */
@FunctionalInterface
public interface QueueListenerFactory<T extends CommandProcessor> {
    /**
     * This is the only abstract method, so a lambda or constructor reference can serve as the
     * factory.
     */
    T createQueueListener(final String queueName, final WorkerPriority workerPriority);
}
