package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

import com.assaabloy.shared.dsr.chaosrouter.queueutils.WorkerPriority;

/**
 * Runnable in the custom thread pool executor; the other methods report its state between runs.
 */
public interface QueueWorkerInterface extends Runnable {

    /**
     * Taken from the command processor when the worker is created.
     */
    WorkerPriority getWorkerPriority();

    /*
     * Function to check if the queue worker in the Custom Thread Pool Executor has still messages to send in the
     * queue
     *
     * @return A boolean telling if the worker has messages to send or if it's currently sending
     */
    boolean hasMessages();

    /*
     * Function to check if the queue worker in the Custom Thread Pool Executor should be ready to start the sending
     * of a message in the queue to the hub It takes into account if this worker has previously been resending the
     * same message
     *
     * @return A boolean telling if the worker is ready to send new messages
     */
    boolean isReadyToSend();

    /**
     * Function to check for how many milliseconds the worker should wait before being ready to send a message again,
     * taking into the resending wait time in case it has encountered timeout on its last try
     *
     * @return Waiting time in milliseconds before being ready to send messages
     */
    long getWaitingTimeUntilReadyToSend();

    /**
     * Check if the worker has been stopped
     * @return A boolean telling if this worker has been stopped
     */
    boolean isStopped();

    /*
     * Function to start sending notifications to the listeners again
     */
    void sendCallbackLater();
}
