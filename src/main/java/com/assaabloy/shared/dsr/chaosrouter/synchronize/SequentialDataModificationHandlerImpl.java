/*
 * Serializes removal of command-queue messages through a single-permit semaphore, so at most one
 * removeMessage call on this instance reaches the repository at a time.
 */
package com.assaabloy.shared.dsr.chaosrouter.synchronize;

import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageRepository;

import java.util.concurrent.Semaphore;

public class SequentialDataModificationHandlerImpl implements SequentialDataModificationHandler {

    private CommandQueueMessageRepository commandQueueMessageRepository;
    private Semaphore commandQueueMessageSemaphore;

    public SequentialDataModificationHandlerImpl(
        CommandQueueMessageRepository commandQueueMessageRepository) {
        this.commandQueueMessageRepository = commandQueueMessageRepository;
        this.commandQueueMessageSemaphore = new Semaphore(1);
    }

    @Override
    public void removeMessage(Long queueMessageId) {
        // The lock is acquired before the try, so a failed acquire never reaches the finally and
        // releases a permit it does not hold.
        getLock(commandQueueMessageSemaphore);
        try {
            commandQueueMessageRepository.removeMessage(queueMessageId);
        } finally {
            releaseLock(commandQueueMessageSemaphore);
        }
    }

    private void getLock(Semaphore semaphore) {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            // An interruption while waiting is rethrown unchecked, so the message is not removed
            // and the caller gets a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    private void releaseLock(Semaphore semaphore) {
        semaphore.release();
    }
}
