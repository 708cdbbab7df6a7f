/*
 * Attaches command processors as workers, and detaches or finds them by string id; it can also
 * detach all of them at once.
 */
package com.assaabloy.shared.dsr.chaosrouter.queueutils;

public interface WorkerRepository<T> {

    void attachWorker(CommandProcessor<T> commandProcessor);

    void detachWorker(String commandProcessor);

    boolean hasWorker(String commandProcessor);

    void detachAllWorker();

}
