/*
 * Contract for a message handler that has a priority, an id, an ok-to-send flag and a last
 * exception, and whose session can be killed or reset.
 */
package com.assaabloy.shared.dsr.chaosrouter.queueutils;

public interface CommandProcessor<T> {

    boolean process(T message);

    WorkerPriority getWorkerPriority();

    String getUniqueId();

    boolean isOkToSend();

    void setOkToSend(boolean okToSend);

    Exception getLastException();

    void killSession();

    default void processCallbackLater(){
        // Not implemented
    }

    void reset();
}
