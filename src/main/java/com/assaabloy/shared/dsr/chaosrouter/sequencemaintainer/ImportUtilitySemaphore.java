/*
 * Limits concurrent import-utility work with a fair semaphore of 2 permits. tryAcquire waits at
 * most 30 seconds, and each true result is paired with release of the same permit count. A false
 * result means nothing was taken, and release adds permits without checking, so releasing after a
 * false result would raise the total above 2. The methodCall list records names under this
 * object's lock, independently of the permits.
 */
package com.assaabloy.shared.dsr.chaosrouter.sequencemaintainer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportUtilitySemaphore {

    private static final Logger LOGGER = LogManager.getLogger(ImportUtilitySemaphore.class);

    private static final int NO_OF_SEMAPHORE = 2;
    private Semaphore utilitySemaphore;
    private static final long WAIT_TIMEOUT = 30;
    private List<String> methodCall = new ArrayList<>(2);

    public ImportUtilitySemaphore() {
        this.utilitySemaphore = new Semaphore(NO_OF_SEMAPHORE, true);
    }

    /**
     * This returns the backing list itself, and the lock is held only while it is returned.
     */
    public synchronized List<String> getMethodCall() {
        return methodCall;
    }

    public synchronized void setMethodCall(String methodCall) {
        LOGGER.trace("Setting methodCall " + methodCall);
        this.methodCall.add(methodCall);
    }

    public synchronized void removeMethodCall(String methodCall) {
        LOGGER.trace("Removing methodCall " + methodCall);
        this.methodCall.remove(methodCall);
    }

    /**
     * Tries to acquire the lock on the semaphore in order of 0,1,2,....
     *
     * @return boolean
     */
    public boolean tryAcquire(int noOfPermits) {
        boolean result = false;
        LOGGER.debug("AvailablePermits for Sequential methodCall " + utilitySemaphore.availablePermits());
        try
        {
            // A request for 2 permits needs both free at the same moment; if one is held
            // elsewhere, the call waits until a release or until the 30 seconds run out.
            if (utilitySemaphore.tryAcquire(noOfPermits, WAIT_TIMEOUT, TimeUnit.SECONDS)) {
                LOGGER.debug("Aquired lock -- RemainingPermits " + utilitySemaphore.availablePermits());
                result = true;
            }
        } catch (InterruptedException e) {
            LOGGER.debug("Error while acquiring lock -- AvailablePermits " + utilitySemaphore.availablePermits());
        }

        return result;
    }

    /**
     * Releases the acquired lock.
     */
    public void release(int noOfPermits) {
        utilitySemaphore.release(noOfPermits);
        LOGGER.debug("Released lock -- AvailablePermits " + utilitySemaphore.availablePermits());
    }
}
