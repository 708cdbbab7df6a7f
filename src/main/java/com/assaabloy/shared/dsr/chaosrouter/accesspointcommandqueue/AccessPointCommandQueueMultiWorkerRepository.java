/*
 * Keeps one queue worker per access point and hands the workers out by priority. Attaching takes
 * control of and acquires the pre-dispatcher's semaphore for the processor's unique id, then
 * builds a worker with a resend strategy chosen by the processor's priority and records it in two
 * maps and a PrioritizedWorkerQueue. Dispatchers take a worker with getNextWorker and give it back
 * with returnWorker. Detaching clears the processor's okToSend flag, removes its entries and
 * releases the semaphore for that id. The queue worker factory and the pre-dispatcher must be set
 * through their setters before any attach or detach, because both paths call them directly.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import com.assaabloy.shared.dsr.chaosrouter.dispatcher.AccessPointCommandQueuePreDispatcher;
import com.assaabloy.shared.dsr.chaosrouter.dispatcher.QueueWorkerFactoryInterface;
import com.assaabloy.shared.dsr.chaosrouter.dispatcher.QueueWorkerInterface;
import com.assaabloy.shared.dsr.chaosrouter.dispatcher.ResendStrategyFactoryInterface;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.AccessPointCommandWorkerRepository;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.CommandProcessor;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccessPointCommandQueueMultiWorkerRepository<T extends AccessPointCommand> implements AccessPointCommandWorkerRepository<T> {
    /**
     * Unique id to processor, used by hasWorker and by the detach paths to find what to stop.
     */
    private Map<String, CommandProcessor> listenerMap;
    /**
     * Unique id to worker, so a detach can find the worker object and take it out of workerQueue.
     */
    protected Map<String, QueueWorkerInterface> workerMap;
    protected PrioritizedWorkerQueue workerQueue;
    private static final Logger LOGGER = LogManager.getLogger(AccessPointCommandQueueMultiWorkerRepository.class);
    private QueueWorkerFactoryInterface queueWorkerFactory;
    private ResendStrategyFactoryInterface resendStrategyFactoryInterface;
    private AccessPointCommandQueuePreDispatcher accessPointCommandQueuePreDispatcher;


    public AccessPointCommandQueueMultiWorkerRepository(ResendStrategyFactoryInterface resendStrategyFactoryInterface) {
        this.resendStrategyFactoryInterface = resendStrategyFactoryInterface;
        this.listenerMap = new ConcurrentHashMap<>();
        this.workerMap = new ConcurrentHashMap<>();
        this.workerQueue = new PrioritizedWorkerQueue();
    }

    @Override
    public void attachWorker(CommandProcessor<T> messageReciever) {
        LOGGER.debug("attaching worker for:"+messageReciever.getUniqueId());

        // Control and the permit for this id are taken before the map check; the matching
        // releaseControl and release happen only in detachWorker or removeUniqueId, so each attach
        // is meant to be paired with a detach for the same id.
        accessPointCommandQueuePreDispatcher.getSemaphore().takeControl(messageReciever.getUniqueId());
        try {
            accessPointCommandQueuePreDispatcher.getSemaphore().acquire(messageReciever.getUniqueId());
            // A second attach for an id that is already registered keeps the existing processor
            // and worker.
            if (!this.listenerMap.containsKey(messageReciever.getUniqueId())) {
                QueueWorkerInterface worker = queueWorkerFactory.createQueueWorker(messageReciever, this, this.resendStrategyFactoryInterface.createResendStrategy(messageReciever.getWorkerPriority()));
                saveListenerInMemory(messageReciever, worker);
            }
        }catch(InterruptedException e){
            LOGGER.error("Error attaching worker: "+e.getMessage());
        }
    }

    @Override
    public void detachWorker(String uniqueId) {
        LOGGER.debug("detaching worker for:"+uniqueId);
        try {
            CommandProcessor commandProcessor = this.listenerMap.get(uniqueId);
            if (commandProcessor != null) {
                // The processor is told to stop sending before its worker is removed from the maps
                // and the queue.
                commandProcessor.setOkToSend(false);
                this.purgeListenerFromStorage(uniqueId);
            }
        }finally {
            // Runs in finally, so the semaphore for the id is released even when no processor was
            // registered for it.
            accessPointCommandQueuePreDispatcher.getSemaphore().releaseControl(uniqueId);
            accessPointCommandQueuePreDispatcher.getSemaphore().release(uniqueId);
        }

    }

    @Override
    public boolean hasWorker(String uniqueId) {
        CommandProcessor processor = this.listenerMap.get(uniqueId);
        return processor != null;
    }

    @Override
    public long getWorkerWaitTime() {
        return workerQueue.getWorkerWaitTime();
    }

    /**
     * Both maps and the queue are updated under one lock, so getNextWorker and returnWorker, which
     * take the same lock, never see a worker that is in the queue but not yet in the maps.
     */
    private void saveListenerInMemory(CommandProcessor<T> commandProcessor, QueueWorkerInterface worker){
        // we need to add it to a sorted queue from high to low priority
        // we also need a map to disconnect by uniqueId via detach
        synchronized( this ) {
            this.listenerMap.put(commandProcessor.getUniqueId(), commandProcessor);
            this.workerMap.put(commandProcessor.getUniqueId(), worker);
            workerQueue.add(worker);
        }
    }

    private void purgeListenerFromStorage(String uniqueId){
        synchronized( this ) {
            this.listenerMap.remove(uniqueId);
            QueueWorkerInterface worker = this.workerMap.remove(uniqueId);
            if (worker != null) {
                workerQueue.remove(worker);
            }
        }
    }

    @Override
    public QueueWorkerInterface getNextWorker() {
        QueueWorkerInterface qwi;
        synchronized( this ) {
            // The worker taken here is handed to the caller; it only goes back into the queue
            // through returnWorker.
            qwi = workerQueue.poll();
        }
        return qwi;
    }

    public void setQueueWorkerFactory(QueueWorkerFactoryInterface queueWorkerFactory) {
        this.queueWorkerFactory = queueWorkerFactory;
    }

    @Override
    public void returnWorker(QueueWorkerInterface worker) {
        synchronized( this ) {
            // A worker that stopped while it was handed out is not offered again, so it drops out
            // of the queue, although its map entries stay until it is detached.
            if (!worker.isStopped()) {
                boolean b = workerQueue.offer(worker);
                if (!b) {
                    LOGGER.warn("workerQueue rejected offer: "+worker);
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("This should have been offered in previous impl!: "+worker);
                }
            }
        }
    }

    public AccessPointCommandQueuePreDispatcher getAccessPointCommandQueuePreDispatcher() {
        return accessPointCommandQueuePreDispatcher;
    }

    public void setAccessPointCommandQueuePreDispatcher(AccessPointCommandQueuePreDispatcher accessPointCommandQueuePreDispatcher) {
        this.accessPointCommandQueuePreDispatcher = accessPointCommandQueuePreDispatcher;
    }

    @Override
    public void detachAllWorker() {
        LOGGER.debug("detaching all workers");
        // Each entry goes through removeUniqueId, which releases the semaphore for that id; the
        // map is cleared afterwards.
        this.listenerMap.forEach(this::removeUniqueId);
        this.listenerMap.clear();
   }

    @Override
    public boolean hasHighWorker() {
        synchronized(this){
            return workerQueue.isHighWorkerAvilable();
        }
    }

    private void removeUniqueId(String uniqueId, CommandProcessor commandProcessor){
        try {
            if (commandProcessor != null) {
                commandProcessor.setOkToSend(false);
                this.purgeListenerFromStorage(uniqueId);
                QueueWorkerInterface worker = this.workerMap.remove(uniqueId);
                if (worker != null) {
                    workerQueue.remove(worker);
                }
            }
        }finally {
            // As in detachWorker, the release runs in finally for every id in the map.
            accessPointCommandQueuePreDispatcher.getSemaphore().releaseControl(uniqueId);
            accessPointCommandQueuePreDispatcher.getSemaphore().release(uniqueId);
        }
    }
}
