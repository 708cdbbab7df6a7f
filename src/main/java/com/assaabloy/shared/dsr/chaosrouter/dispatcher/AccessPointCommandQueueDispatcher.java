/*
 * Runs one background loop that takes the next ready worker from the worker repository and hands
 * it to a fixed-size thread pool. The core size, max size and queue capacity all come from one
 * configured property. When no worker is ready the loop sleeps for the repository's wait time.
 * When every pool thread is busy it either tells a high-priority worker to call back later, gives
 * a taken worker back, or sleeps up to 60 seconds. dispatchQueues must run before notifyListeners,
 * which cuts any of these sleeps short.
 */
package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

import com.assaabloy.shared.dsr.chaosrouter.queueutils.AccessPointCommandWorkerRepository;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.WorkerPriority;
import com.assaabloy.shared.dsr.util.DsrProperties;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ask the worker repository for next worker to execute and distribute tasks to a thread pool The thread pool has a configurable size to
 * avoid a situation with too many simultaneous connections.
 */
public class AccessPointCommandQueueDispatcher implements QueueDispatcher {

    /**
     * Upper bound in milliseconds for the sleep taken when every pool thread is busy and the
     * repository reports no high-priority worker.
     */
    private static final long BUSY_WAITING_TIMEOUT = 60000;

    private static final int KEEP_ALIVE_TIME = 10;

    private final int maxConsumers;

    private AccessPointCommandWorkerRepository workerRepository;

    private Backgrounder backgrounder;

    private static final Logger LOGGER = LogManager.getLogger(AccessPointCommandQueueDispatcher.class);

    private ThreadPoolExecutor threadPool;

    private static final String MAX_NUMBER_OF_WORKERS = "dsr.max.active.accesspoint.session";

    public AccessPointCommandQueueDispatcher(AccessPointCommandWorkerRepository listenerStrategy, DsrProperties dsrProperties) {
        this.workerRepository = listenerStrategy;

        // With N configured, up to N tasks run and N more wait in the queue before execute throws
        // RejectedExecutionException; a value below 1 makes the ArrayBlockingQueue constructor
        // throw.
        maxConsumers = dsrProperties.getInteger(MAX_NUMBER_OF_WORKERS);
        ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(maxConsumers);

        threadPool = new ThreadPoolExecutor(maxConsumers, maxConsumers, KEEP_ALIVE_TIME, TimeUnit.SECONDS, queue);
    }

    @Override
    public void dispatchQueues() {
        // Each call starts a new Backgrounder on its own thread, and notifyListeners reaches only
        // the latest one; calling notifyListeners before any call here throws
        // NullPointerException.
        backgrounder = new Backgrounder();
        new Thread(backgrounder).start();
    }

    private class Backgrounder implements Runnable {
        /**
         * Set by wakeUp and cleared at the end of each doWait, so a wake-up that arrives while the
         * loop is busy makes the next doWait return at once instead of being lost.
         */
        private boolean notified = false;

        public void run() {
            while (true) {
                try {
                    QueueWorkerInterface worker = null;
                    try {
                        if (threadPool.getActiveCount() < maxConsumers) {
                            worker = workerRepository.getNextWorker();
                            if (worker == null) {
                                long waitTime = workerRepository.getWorkerWaitTime();

                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("No worker has messages or is ready to send");
                                    LOGGER.debug("Waiting " + waitTime + " ms");
                                }

                                // A zero or negative wait time skips the sleep, so the loop asks
                                // the repository again straight away.
                                if (waitTime > 0) {
                                    doWait(waitTime);
                                }
                            } else {
                                threadPool.execute(worker);
                            }
                        } else {
                            // The pool is full here, so a high-priority worker is not run but
                            // asked to call back later, and any other worker taken out is given
                            // back to the repository so its work is kept.
                            if (workerRepository.hasHighWorker()) {
                                worker = workerRepository.getNextWorker();
                                if (worker != null && WorkerPriority.HIGH.equals(worker.getWorkerPriority())) {
                                    LOGGER.warn("No worker is free for wifi lock, hence send callback later immediately to wifi lock");
                                    worker.sendCallbackLater();
                                } else if (worker != null) {
                                    workerRepository.returnWorker(worker);
                                }
                            } else {
                                LOGGER.warn("Either worker is null OR No worker is free for PoE lock, hence waiting for 60 sec");
                                doWait(BUSY_WAITING_TIMEOUT);
                            }
                        }
                    } catch (RejectedExecutionException re) {
                        LOGGER.warn("RejectedExecutionException " + re.getMessage());
                        LOGGER.error("RejectedExecutionException :{}", re);
                        // Gives the rejected worker back to the repository so it can be picked
                        // again on a later pass.
                        workerRepository.returnWorker(worker);
                    }
                } catch (Exception sre) {
                    // Any other Exception is logged and the loop goes on, so one failing pass does
                    // not stop dispatching.
                    LOGGER.warn("SomeOtherException", sre);
                }
            }
        }

        /**
         * Returns at once if wakeUp ran since the last return; otherwise waits up to timeout ms or
         * until woken, and clears the flag in both cases.
         */
        synchronized void doWait(long timeout) {
            try {
                if (!notified) {
                    wait(timeout);
                }
            } catch (InterruptedException e) {
                LOGGER.warn("InterruptedException", e);
            }
            notified = false;
        }

        /**
         * Holds the same monitor as doWait, so setting the flag and notifying cannot interleave
         * with the flag check there.
         */
        synchronized void wakeUp() {
            notifyAll();
            notified = true;
        }
    }

    @Override
    public void notifyListeners() {
        backgrounder.wakeUp();
    }

}
