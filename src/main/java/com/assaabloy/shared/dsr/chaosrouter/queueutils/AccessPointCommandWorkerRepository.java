/*
 * Adds queue-worker handling to the worker repository for access point commands: borrowing the
 * next worker and returning it, a worker wait time, and a check for a high-priority worker.
 */
package com.assaabloy.shared.dsr.chaosrouter.queueutils;

import com.assaabloy.shared.dsr.chaosrouter.dispatcher.QueueWorkerInterface;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;

public interface AccessPointCommandWorkerRepository<T extends AccessPointCommand> extends WorkerRepository<T>{
    QueueWorkerInterface getNextWorker();

    void returnWorker(QueueWorkerInterface worker);

    long getWorkerWaitTime();

    boolean hasHighWorker();
}
