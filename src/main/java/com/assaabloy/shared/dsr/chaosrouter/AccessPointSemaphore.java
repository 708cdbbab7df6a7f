/*
 * Hands out one fair single-permit semaphore per access point id, so only one holder works on a
 * door at a time. A semaphore is created on the first acquire for an id and kept in a concurrent
 * map for the life of this object. Callers take the permit with tryAcquire, either at once or with
 * a timeout in milliseconds, and later call release with the same id. Releasing an id that was
 * never acquired finds no semaphore and does nothing.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible to provide a mechanism to acquire and release
 * locks on access points. These locks are used much like a semaphore, one
 * fair single-permit semaphore per access point.
 */
public class AccessPointSemaphore {

  private static final Logger LOGGER = LogManager.getLogger(AccessPointSemaphore.class);

  private static final int SEMAPHORE_PER_DOOR = 1;

  private Map<String, Semaphore> accessPointSemaphores = new ConcurrentHashMap<String, Semaphore>();

  public boolean tryAcquire(String accessPointId) {
    Semaphore semaphore = getSemaphoreForAccessPoint(accessPointId);
    LOGGER.trace("aquire lock for " + accessPointId);
    return semaphore.tryAcquire();
  }

  public boolean tryAcquire(String accessPointId, long timeOutMiliSeconds) throws InterruptedException {
    Semaphore semaphore = getSemaphoreForAccessPoint(accessPointId);

    LOGGER.trace("aquire lock for " + accessPointId);
    return semaphore.tryAcquire(timeOutMiliSeconds, TimeUnit.MILLISECONDS);
  }

  public void release(String accessPointId) {
    Semaphore semaphore = accessPointSemaphores.get(accessPointId);
    LOGGER.trace("release lock for " + accessPointId);
    if (semaphore != null) {
      semaphore.release();
    }
  }

  private Semaphore getSemaphoreForAccessPoint(String accessPointId) {
    // computeIfAbsent creates the semaphore atomically, so concurrent first callers for the same
    // id share one instance.
    return accessPointSemaphores.computeIfAbsent(accessPointId, id -> newSemaphore());
  }

  protected Semaphore newSemaphore() {
    // Fairness makes waiting timed acquirers receive the permit in arrival order.
    return new Semaphore(SEMAPHORE_PER_DOOR, true);
  }
}
