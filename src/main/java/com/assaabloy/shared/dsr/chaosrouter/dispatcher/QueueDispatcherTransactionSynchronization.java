package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.transaction.support.TransactionSynchronization;

/**
 * Implementation of the transaction synchronization
 * Notifies the dispatchers once the transaction in progress has been committed
 */
public class QueueDispatcherTransactionSynchronization implements TransactionSynchronization {

    private QueueDispatcher dispatcher;
    /**
     * Must be an AccessPointCommandQueuePreDispatcherImpl whenever a CLEAR_ACCESSPOINT_DATA
     * message was sent, or the cast in afterCommit throws ClassCastException.
     */
    private QueueDispatcher preDispatcher;
    /**
     * Read only after commit, so it must still hold this transaction's messages then; a null list
     * makes afterCommit throw.
     */
    private List<CommandQueueMessage> commandQueueMessages;

    /**
     * Create a QueueDispatcherTransactionSynchronization
     *
     * @param dispatcher           The dispatcher that contains the queues to try when the transaction is committed
     * @param preDispatcher        The preDispatcher to notify when CLEAR commands have been sent
     * @param commandQueueMessages The command queue messages sent
     */
    public QueueDispatcherTransactionSynchronization(QueueDispatcher dispatcher, QueueDispatcher preDispatcher,
                                                     List<CommandQueueMessage> commandQueueMessages) {
        this.dispatcher = dispatcher;
        this.preDispatcher = preDispatcher;
        this.commandQueueMessages = commandQueueMessages;
    }

    /**
     * Only afterCommit acts; a rollback never calls it, so messages that were not committed
     * trigger no notification.
     */
    @Override
    public void suspend() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void beforeCommit(boolean readOnly) {
    }

    @Override
    public void beforeCompletion() {
    }

    /**
     * Notify dispatcher after the transaction is committed to try to send the next messages
     */
    @Override
    public void afterCommit() {
        // Collect the CLEAR commands among the commands sent
        ArrayList<CommandQueueMessage> commands = new ArrayList<>();
        for (CommandQueueMessage message : this.commandQueueMessages) {
            // getCommandType() must not return null here, or the equals call throws
            // NullPointerException.
            if (message.getCommandType().equals(CommandType.CLEAR_ACCESSPOINT_DATA)) {
                commands.add(message);
            }
        }
        // If there are any, notify the preDispatcher that one or several CLEAR messages have been sent
        if (!commands.isEmpty()) {
            ((AccessPointCommandQueuePreDispatcherImpl) this.preDispatcher)
                    .notifyListeners(commands, this.dispatcher);
        } else {
            // Else notify the listeners on the dispatcher
            this.dispatcher.notifyListeners();
        }
    }

    @Override
    public void afterCompletion(int status) {
    }
}
