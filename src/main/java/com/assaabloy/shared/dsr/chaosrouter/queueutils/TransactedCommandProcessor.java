/*
 * Base for command processors whose work runs inside a Spring transaction: process passes each
 * message to transactedOnMessage through the transaction template. Priority is NORMAL, sending is
 * always allowed and no exception is ever recorded.
 */
package com.assaabloy.shared.dsr.chaosrouter.queueutils;

import org.springframework.transaction.support.TransactionTemplate;

public abstract class TransactedCommandProcessor<T> implements CommandProcessor<T> {

    protected TransactionTemplate transactionTemplate;

    protected TransactedCommandProcessor(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public boolean process(T message) {
        // If the callback throws a runtime exception, the template rolls the transaction back and
        // the exception propagates to the caller.
        return transactionTemplate.execute(status -> transactedOnMessage(message));
    }

    public abstract Boolean transactedOnMessage(T message);

    @Override
    public WorkerPriority getWorkerPriority() {
        return WorkerPriority.NORMAL;
    }

    @Override
    public boolean isOkToSend() {
        return true;
    }

    @Override
    public void setOkToSend(boolean okToSend) {

    }

    @Override
    public Exception getLastException() {
        return null;
    }

}
