/*
 * Caps concurrent web-service calls with a fair semaphore of 2 permits, and tryAcquire waits up to
 * 120 seconds. A true result is matched by release with the same count. The wsCalls list tracks
 * call names; adding and removing hold this object's lock, but getWsCalls hands back the list
 * itself without locking.
 */
package com.assaabloy.shared.dsr.chaosrouter.sequencemaintainer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceSemaphore {

	private static final Logger LOGGER = LogManager.getLogger(ServiceSemaphore.class);

	private static final int NO_OF_SEMAPHORE = 2;
	private Semaphore serviceSemaphore;
	private static final long WAIT_TIMEOUT = 120;
	private List<String> wsCalls = new ArrayList<>(2);

	public ServiceSemaphore() {
		this.serviceSemaphore = new Semaphore(NO_OF_SEMAPHORE, true);
	}

	public List<String> getWsCalls() {
		return wsCalls;
	}

	public synchronized void setWsCallInSet(String wsCall) {
		LOGGER.trace("Setting wsCall " + wsCall);
		wsCalls.add(wsCall);
	}

	public synchronized void removeWsCallInSet(String wsCall) {
		LOGGER.trace("Removing wsCall " + wsCall);
		wsCalls.remove(wsCall);
	}

	/**
	 * Tries to acquire the lock on the semaphore in order of 0,1,2,....
	 * 
	 * @return boolean
	 */
	public boolean tryAcquire(int noOfPermits) {
		boolean result = false;
		LOGGER.debug("AvailablePermits for Sequential WSCall " + serviceSemaphore.availablePermits());
		try {
			// An interruption during the wait ends it with false, the same as a timeout. Catching
			// InterruptedException leaves the thread's interrupt flag cleared.
			if (serviceSemaphore.tryAcquire(noOfPermits, WAIT_TIMEOUT, TimeUnit.SECONDS)) {
				LOGGER.debug("Aquired lock -- RemainingPermits " + serviceSemaphore.availablePermits());
				result = true;
			}
		} catch (InterruptedException e) {
			/* ignoring it. */ }

		return result;
	}

	/**
	 * Releases the acquired lock.
	 */
	public void release(int noOfPermits) {
		serviceSemaphore.release(noOfPermits);
		LOGGER.debug("Released lock -- AvailablePermits " + serviceSemaphore.availablePermits());
	}
}
