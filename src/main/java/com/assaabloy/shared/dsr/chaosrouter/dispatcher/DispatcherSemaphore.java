package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Takes care of locking per door
 *
 */
public class DispatcherSemaphore {
    
    private static final Logger LOGGER = LogManager.getLogger(DispatcherSemaphore.class);

    /**
     * One permit gives mutual exclusion per door, and fairness makes waiting callers acquire it in
     * arrival order.
     */
    private static final int SEMAPHORE_PER_DOOR = 1;

    private Map<String, Semaphore> accessPointSemaphores;
    
    /**
     * This map is separate from the semaphores. A door counts as under control while its id is a
     * key here, and the Boolean value is never read.
     */
    private ConcurrentMap<String, Boolean> concurrentHashMap = new ConcurrentHashMap<>();

    /**
     * Initializes the semaphore and door list
     */
    public DispatcherSemaphore() {
        accessPointSemaphores = new ConcurrentHashMap<>();
    }

    /**
     * Attempts to acquire the semaphore and returns true if it got the semaphore
     * immediately.
     * 
     * @param accessPointId
     *            door id to lock
     * @return true if the door got locked
     */
    public boolean tryAcquire(String accessPointId) {
        // The door's semaphore is created on first use.
        Semaphore semaphore = getSemaphoreForAccessPoint(accessPointId);
        LOGGER.trace("aquire lock for "+accessPointId);
        return semaphore.tryAcquire();
    }

    /**
     * Locks the door by aquiring the semaphore and may have to wait on others
     * currently locked
     * 
     * @param accessPointId
     *            door id to lock
     * @throws InterruptedException
     *             if the door could not be locked
     */
    public void acquire(String accessPointId) throws InterruptedException {
        Semaphore semaphore = getSemaphoreForAccessPoint(accessPointId);
        LOGGER.trace("aquire lock for "+accessPointId);
        semaphore.acquire();
    }
    
    /**
     * Locks the door by aquiring the semaphore and may have to wait on others
     * currently locked
     * 
     * @param accessPointId
     *            door id to lock
     * @param timeOutMiliSeconds
     *            time out in mili seconds
     * @return true if the door got locked within the time frame
     * @throws InterruptedException
     *             if the door could not be locked
     */
    public boolean tryAcquire(String accessPointId, long timeOutMiliSeconds) throws InterruptedException {
        Semaphore semaphore = getSemaphoreForAccessPoint(accessPointId);
        LOGGER.trace("aquire lock for "+accessPointId);
        return semaphore.tryAcquire(timeOutMiliSeconds,  TimeUnit.MILLISECONDS);
    }

    /**
     * Unlocks the door by releasing its semaphore, if there is one
     * 
     * @param accessPointId door id to unlock
     */
    public void release(String accessPointId) {
        // No semaphore is created here, so releasing an unknown door does nothing. A semaphore
        // keeps no owner, so release only after a successful acquire. An extra release adds a
        // second permit and lets two callers hold the door.
        Semaphore semaphore = accessPointSemaphores.get(accessPointId);
        LOGGER.trace("release lock for "+accessPointId);
        if (semaphore != null) {
            semaphore.release();
        }
    }

    /**
     * Returns the semaphore of the door, creating it when missing
     * @param accessPointId
     * @return Semaphore
     */
    private Semaphore getSemaphoreForAccessPoint(String accessPointId) {
        return accessPointSemaphores.computeIfAbsent(accessPointId, id -> newSemaphore());
    }
    
    /**
     * To support the Junit test case
     * @return Semaphore
     */
    protected Semaphore newSemaphore() {
        // This is protected so tests can supply their own semaphore.
        return new Semaphore(SEMAPHORE_PER_DOOR, true);
    }
    
    public ConcurrentMap<String, Boolean> getConcurrentHashMap() {
        return concurrentHashMap;
    }
    
    public void setConcurrentHashMap(ConcurrentMap<String, Boolean> concurrentHashMap) {
        // Replaces the whole map, so control taken in the old map is no longer seen.
        this.concurrentHashMap = concurrentHashMap;
    }
    
    public Boolean isControlTaken(String accessPointId) {
        return concurrentHashMap.containsKey(accessPointId);
    }

    public void takeControl(String accessPointId) {
        concurrentHashMap.put(accessPointId, true);
    }

    public void releaseControl(String accessPointId) {
        concurrentHashMap.remove(accessPointId);
    }
}
