/*
 * Gates bulk imports through a fair semaphore of 11 permits and records which BulkImportType is
 * waiting or running. tryAcquire marks the type, waits up to 300 seconds for the requested permits
 * and unmarks the type if none are obtained. After the work the caller calls release with the same
 * count and type, which returns the permits and clears the mark. isBulkImportAlreadyInProgress
 * reads that mark, so it also reports a type that is still waiting for permits. The synchronized
 * methodCall list is separate bookkeeping that the permit methods never read.
 */
package com.assaabloy.shared.dsr.chaosrouter.sequencemaintainer;

import com.assaabloy.shared.dsr.model.internal.BulkImportType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BulkImportSemaphore {

    private static final Logger LOGGER = LogManager.getLogger(BulkImportSemaphore.class);

    private static final int NO_OF_SEMAPHORE = 11;
    private Semaphore bulkSemaphore;
    private static final long WAIT_TIMEOUT = 300;
    private List<String> methodCall = new ArrayList<>(2);
    private Map<BulkImportType, Boolean> bulkImportTypeMap = new ConcurrentHashMap<>();

    public BulkImportSemaphore() {
        // Fair mode grants permits in arrival order, so a request for several permits is not
        // overtaken by later smaller requests.
        bulkSemaphore = new Semaphore(NO_OF_SEMAPHORE, true);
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
    public boolean tryAcquire(int noOfPermits, BulkImportType bulkImportType) {
        // The type is marked before the wait, so a concurrent isBulkImportAlreadyInProgress call
        // sees it during the whole wait of up to 300 seconds.
        bulkImportTypeMap.put(bulkImportType, true);
        boolean result = false;
        LOGGER.debug("AvailablePermits for Sequential methodCall " + bulkSemaphore.availablePermits());
        try {
            if (bulkSemaphore.tryAcquire(noOfPermits, WAIT_TIMEOUT, TimeUnit.SECONDS)) {
                LOGGER.debug("Aquired lock -- RemainingPermits " + bulkSemaphore.availablePermits());
                result = true;
            }
        } catch (InterruptedException e) {
            LOGGER.debug("Error while acquiring lock -- AvailablePermits " + bulkSemaphore.availablePermits());
        }

        // This covers both a timeout and an interruption, since result stays false in each case.
        if (!result) {
            bulkImportTypeMap.remove(bulkImportType);
        }
        return result;
    }

    /**
     * Releases the acquired lock.
     */
    public void release(int noOfPermits, BulkImportType bulkImportType) {
        bulkSemaphore.release(noOfPermits);
        bulkImportTypeMap.remove(bulkImportType);
        LOGGER.debug("Released lock -- AvailablePermits " + bulkSemaphore.availablePermits());
    }

    public boolean isBulkImportAlreadyInProgress(BulkImportType bulkImportType) {

        return bulkImportTypeMap.containsKey(bulkImportType);
    }
}
