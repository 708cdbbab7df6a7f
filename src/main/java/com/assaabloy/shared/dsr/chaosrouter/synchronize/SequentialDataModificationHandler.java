package com.assaabloy.shared.dsr.chaosrouter.synchronize;

/**
 * Has a single method, so a lambda can implement it.
 */
@FunctionalInterface
public interface SequentialDataModificationHandler {

    /**
     * Remove CommandQueueMessage with the corresponding id
     */
    void removeMessage(Long queueMessageId);
}
