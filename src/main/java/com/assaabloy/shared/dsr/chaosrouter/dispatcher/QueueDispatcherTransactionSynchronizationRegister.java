package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;

import java.util.List;

import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Static fields let the static registerSynchronization reach dispatchers that were set through an
 * instance's setters.
 */
public class QueueDispatcherTransactionSynchronizationRegister {

    private static QueueDispatcher dispatcher;
    private static QueueDispatcher preDispatcher;

    /**
     * Register a listener that will notify a dispatcher once the current transaction is committed
     *
     * @param commandQueueMessages The command queue messages sent
     */
    public static synchronized void registerSynchronization(List<CommandQueueMessage> commandQueueMessages) {

        // setDispatcher must have run first; preDispatcher is not checked and may still be null.
        if (dispatcher == null) {
            throw new InternalError("The dispatcher is not set as it should be at instantiation");
        }

        // Spring rejects registration while synchronization is inactive, so outside a managed
        // transaction the dispatchers are notified at once, as if a commit had just happened.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            new QueueDispatcherTransactionSynchronization(dispatcher, preDispatcher, commandQueueMessages).afterCommit();
            return;
        }

        QueueDispatcherTransactionSynchronization queueDispatcherTransactionSynchronization =
                new QueueDispatcherTransactionSynchronization(dispatcher, preDispatcher, commandQueueMessages);
        // Each call registers a separate synchronization, so several calls in one transaction
        // notify several times after commit.
        TransactionSynchronizationManager.registerSynchronization(queueDispatcherTransactionSynchronization);
    }

    public void setDispatcher(QueueDispatcher dispatcher) {
        QueueDispatcherTransactionSynchronizationRegister.dispatcher = dispatcher;
    }

    public void setPreDispatcher(QueueDispatcher dispatcher) {
        QueueDispatcherTransactionSynchronizationRegister.preDispatcher = dispatcher;
    }
}
