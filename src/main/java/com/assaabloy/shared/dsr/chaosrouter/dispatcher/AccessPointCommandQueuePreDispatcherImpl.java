/*
 * Runs queued BULK_ADD_USER work per access point on a fixed thread pool. notifyListeners(List,
 * QueueDispatcher) starts a producer thread that clears pending users for each given command's
 * access point and notifies the passed dispatcher. It then puts the ids of ready access points on
 * a shared queue. One consumer thread, started by the constructor, takes ids off that queue and
 * submits a task when the door's firmware is known and the shared DispatcherSemaphore can be
 * acquired, or parks the id in waitingDoors when the door has no worker. Each task applies
 * messages until the semaphore reports control taken, then requeues parked ids, wakes the consumer
 * and releases the semaphore.
 */
package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageRepository;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.AccessPointCommandWorkerRepository;
import com.assaabloy.shared.dsr.chaosrouter.synchronize.SequentialDataModificationHandler;
import com.assaabloy.shared.dsr.exception.AccessPointDataLimitExceededException;
import com.assaabloy.shared.dsr.model.dto.ArrayListDto;
import com.assaabloy.shared.dsr.model.dto.BaseDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.external.SargentUserStatus;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.modules.DoorRepository;
import com.assaabloy.shared.dsr.sargent.UserService;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumberParser;
import com.assaabloy.shared.dsr.util.DsrProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Processes queued BULK_ADD_USER commands per access point in a
 * thread pool of configurable size, stopping whenever the
 * access point's own worker takes control.
 *
 */
public class AccessPointCommandQueuePreDispatcherImpl implements QueueDispatcher, AccessPointCommandQueuePreDispatcher {

    private static final int KEEP_ALIVE_TIME = 10;

    /**
     * Read from the same property as AccessPointCommandQueueDispatcher; it sizes the core and max
     * thread counts and the pool's queue.
     */
    private final int maxConsumers;

    /**
     * Not set by the constructor, so setUserService must be called before producers or tasks run,
     * or their calls fail with NullPointerException.
     */
    private UserService userService;
    private DoorRepository doorRepository;
    private static final Logger LOGGER = LogManager.getLogger(AccessPointCommandQueuePreDispatcherImpl.class);

    private ThreadPoolExecutor threadPool;

    private SequentialDataModificationHandler sequentialDataModificationHandler;

    private static final String MAX_NUMBER_OF_WORKERS = "dsr.max.active.accesspoint.session";

    AccessPointCommandWorkerRepository accessPointCommandWorkerRepository;

    public AccessPointCommandQueuePreDispatcherImpl(DsrProperties dsrProperties, AccessPointCommandWorkerRepository accessPointCommandWorkerRepository,
            DoorRepository doorRepository, SequentialDataModificationHandler sequentialDataModificationHandler) {
    
    	maxConsumers =  dsrProperties.getInteger(MAX_NUMBER_OF_WORKERS);
        ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(maxConsumers);
        threadPool = new ThreadPoolExecutor(maxConsumers, maxConsumers, KEEP_ALIVE_TIME, TimeUnit.SECONDS, queue);
        this.accessPointCommandWorkerRepository = accessPointCommandWorkerRepository;
        this.doorRepository = doorRepository;
        this.sequentialDataModificationHandler = sequentialDataModificationHandler;
        // Field initializers such as queue and semaphore have already run here, so the consumer
        // thread started now finds the queue in place and blocks on take.
        new BulkAddUserConsumer();
    }

    public CommandQueueMessageRepository getCommandQueueMessageRepository() {
        return commandQueueMessageRepository;
    }

    public void setCommandQueueMessageRepository(CommandQueueMessageRepository commandQueueMessageRepository) {
        this.commandQueueMessageRepository = commandQueueMessageRepository;
    }

    public AccessPointCommandWorkerRepository getAccessPointCommandWorkerRepository() {
        return accessPointCommandWorkerRepository;
    }

    public void setAccessPointCommandWorkerRepository(AccessPointCommandWorkerRepository accessPointCommandWorkerRepository) {
        this.accessPointCommandWorkerRepository = accessPointCommandWorkerRepository;
    }

    /**
     * Does nothing; work enters through notifyListeners(List, QueueDispatcher) instead.
     */
    @Override
    public void dispatchQueues() {

    }

    private class BulkAddUserProducer implements Runnable {
        /**
         * The thread is built around this producer and started from its constructor, so each
         * producer runs exactly once on its own thread.
         */
        Thread t = new Thread(this, getClass().getCanonicalName());
        private QueueDispatcher dispatcher;
        private List<CommandQueueMessage> commands;

        public BulkAddUserProducer(List<CommandQueueMessage> commands, QueueDispatcher dispatcher) {
        	this.commands = commands;
            this.dispatcher = dispatcher;
            t.start();
            LOGGER.debug("Producer started");
        }

        @Override
        public void run() {
        	// Pending users for each command's access point are deleted and cleaned first; the
        	// passed dispatcher is notified only when the list is non-empty.
        	if(!commands.isEmpty()){
        		for(CommandQueueMessage message : commands){
        			LOGGER.debug("Marking users deleted for access point id:" + message.getAccessPointId());
        			userService.deletePendingUsers(message.getAccessPointId(),SargentUserStatus.PENDING.toString());
        			userService.cleanUsers(message.getAccessPointId());
        		}
        		dispatcher.notifyListeners();
        	}
            
            try {
                // The returned ids go onto the shared queue even if some are already in it, so one
                // access point can be queued twice; a repository exception is logged and nothing
                // is queued by this call.
                List<String> aps = commandQueueMessageRepository.getReadyAccessPoints(CommandType.BULK_ADD_USER, null);
                queue.addAll(aps);
                LOGGER.debug("Producer added" + aps);
            } catch (Exception e) {
                LOGGER.error("Error :{}", e);
            }
        }
    }

    /**
     * Latest Future submitted per access point, read by cancel; entries are replaced on each
     * submit and never removed.
     */
    private Map<String, Future> map = new HashMap<String, Future>();
    /**
     * Access point ids awaiting processing, fed by producers, by enequeWaiting and by the consumer
     * itself when the pool is full.
     */
    BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
    /**
     * Per-access-point guard exposed through getSemaphore: a task is submitted only after
     * tryAcquire succeeds, and it releases the guard when it ends.
     */
    DispatcherSemaphore semaphore = new DispatcherSemaphore();
    /**
     * Ids whose tryAcquire failed while the repository had no worker for them; enequeWaiting moves
     * them back onto the queue.
     */
    Set<String> waitingDoors = new HashSet<String>();
	private CommandQueueMessageRepository commandQueueMessageRepository;
    

    /**
     * Empty; the consumer is woken only by finishing tasks through wakeUp.
     */
    @Override
    public void notifyListeners() {
    }

    private class BulkAddUserConsumer implements Runnable {

        Thread t = new Thread(this, getClass().getCanonicalName());
        /**
         * Set by wakeUp and cleared when doWait returns, so a wake-up made before the wait begins
         * is not lost.
         */
        private boolean woken;

        public BulkAddUserConsumer() {
            t.start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    try {
                    	// Blocks until an id is available; a new task object is built for every id
                    	// taken.
                    	final java.lang.String accessPointId = queue.take();
                        Runnable worker = new Runnable() {
                            private List<CommandQueueMessage> messages = new ArrayList<CommandQueueMessage>();
                            private SerialNumber serialNumber;
                            private String accessPointId;
							
                            // Of the three arguments only accessPointId is used; the door's stored
                            // serial is looked up and parsed here, on the consumer thread, before
                            // the task is submitted.
                            public Runnable setMessages(List<CommandQueueMessage> messages, String accessPointId, SerialNumber other) {
                                this.messages = messages;
                                SerialNumber serial = SerialNumberParser.parseSerial(doorRepository.getDoorById(accessPointId).getSerialNumber());
                                this.serialNumber = serial;
                                this.accessPointId = accessPointId;
                                return this;
                            }

                            @Override
                            public void run() {
                                try {
                                	LOGGER.debug("Running consumer for accesspoint: " + this.accessPointId);
                                	String doorFirmware = doorRepository.getDoorById(accessPointId).getDoorFirmware();
                            		// Firmware is checked again inside the task; returning early
                            		// still runs the finally block, which releases the semaphore.
                            		if(doorFirmware ==null || doorFirmware.isEmpty()){
                            			LOGGER.debug("Firmware Version not known for Bulk Add Processing for offline lock. Waiting for lock to come online first time: " + this.accessPointId);
                            			return;
                            		}
                            		if(semaphore.isControlTaken(accessPointId)){
                                		LOGGER.debug("Control taken by lock before any BULK_ADD_USER command execution: " + this.accessPointId);
                                		return;
                                	}
                                	
                                    // The semaphore is checked before each message, so a door
                                    // taking control stops the batch between messages rather than
                                    // partway through one.
                                    List<CommandQueueMessage> commandsQueueMessages = commandQueueMessageRepository.getNextQueueMessage(CommandType.BULK_ADD_USER,  this.accessPointId,0);
                                    Iterator<CommandQueueMessage> messages = commandsQueueMessages.iterator();
                                    while(messages.hasNext() && !semaphore.isControlTaken(this.accessPointId)){
                                    	
                                    	  CommandQueueMessage message = messages.next();                                  	
                                    	  AccessPointCommand<BaseDto> command = message.getAccessPointCommand();
                                  		  ArrayListDto<UserDto> arrayListDto = (ArrayListDto<UserDto>) command.getDto();
                                  		  // A message is removed only after addUsers returns; if
                                  		  // addUsers throws, that message stays and the rest are
                                  		  // skipped for this run.
                                  		  userService.addUsers(arrayListDto.getArrayList(), message.getAccessPointId(), serialNumber);
                                          LOGGER.debug("removing message for accesspoint: " + message.getAccessPointId()+" Message Number: "+message.getMessageIndex());
                                          sequentialDataModificationHandler.removeMessage(message.getMessageIndex());
                                          LOGGER.debug("removed message for accesspoint: " + message.getAccessPointId());
                                        }                                                                          
                                    if(semaphore.isControlTaken(this.accessPointId)){
                                		LOGGER.debug("Control taken by lock after few BULK_ADD_USER commands execution: " + this.accessPointId);
                                	}
                                    
                                }
                                catch (AccessPointDataLimitExceededException apdl) {
                                	LOGGER.error("AccessPointDataLimitExceededException in consumer " + apdl.getMessage());
                                	LOGGER.error("AccessPointDataLimitExceededException in consumer :{}", apdl);
                                }
                                catch (Exception e) {
                                    LOGGER.error("Exception in consumer " + e.getMessage());
                                    LOGGER.error("Exception in consumer :{}", e);
                                }
                                finally{
                                	// Runs on every exit, including the early returns: parked ids
                                	// for this door are requeued and the consumer woken first, and
                                	// the semaphore is released after that.
                                	LOGGER.debug("Running consumer finished for accesspoint: " + this.accessPointId);
                                	wakeUp(this.accessPointId);
                                	semaphore.release(this.accessPointId);
                                }
                            }                                                                                
                        }.setMessages(null, accessPointId, null);                      

                         
                        // When the pool is full, the taken id is queued again and the thread
                        // waits for a finishing task.
                        if (threadPool.getActiveCount() < maxConsumers) {
                            Future f = map.get(accessPointId);
                            // A door whose firmware is unknown is neither submitted nor parked, so
                            // it comes back only when something queues its id again.
                            String doorFirmware = doorRepository.getDoorById(accessPointId).getDoorFirmware();
                    		if(doorFirmware !=null && !doorFirmware.isEmpty()){  //in case of offline or first lock of member firmware version is not known
                        		// Example: if the door's worker holds the semaphore, tryAcquire
                        		// fails; when the repository has a worker for the id it is only
                        		// logged, otherwise the id is parked until enequeWaiting is called
                        		// for it, as a finishing task does.
                        		if(semaphore.tryAcquire(accessPointId)){
                        			LOGGER.debug("Submitting consumer for accesspoint: " + accessPointId);
                        			f = threadPool.submit(worker);
                        			map.put(accessPointId, f);
                        		}else{
                        			LOGGER.debug("Adding conssumer fow waiting as worker is busy: " + accessPointId);
                        			if(accessPointCommandWorkerRepository.hasWorker(accessPointId)){
                        				LOGGER.debug("Adding conssumer fow waiting as lock is online: " + accessPointId);
                        			}else{
                        				waitingDoors.add(accessPointId);
                        			}
                        		}
                       } else{
                           	LOGGER.debug(
                                       "Firmware Version not known so skipping bulk add consumer for lock and wait for lock to come online first time " + accessPointId);
                        	}
                       }
                        else {
                            LOGGER.debug("Waiting due to no space in pool");
                            // The task built above for this id is discarded; a fresh one, with a
                            // fresh serial lookup, is built when the id is taken again after a
                            // task finishes.
                            queue.offer(accessPointId);
                            doWait();
                        }
                    } catch (Exception e) {
                        // A failure for one id, such as a door lookup error, is logged and the
                        // loop continues with the next id.
                        LOGGER.error("Exception in consumer " + e.getMessage());
                        LOGGER.error("Exception in consumer :{}", e);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Exception in consumer " + e.getMessage());
                LOGGER.error("Exception in consumer :{}", e);
            }
        }

        /**
         * There is no timeout. A flag records each wakeUp, so this returns on a wakeUp made since
         * the last return, even one made before wait began, or on an interrupt.
         */
        synchronized void doWait() {
            try {
                while (!woken) {
                    wait();
                }
                woken = false;
            } catch (InterruptedException e) {
                LOGGER.warn("InterruptedException", e);
            }
        }

        synchronized void wakeUp(String accessPointId) {
        	// Re-queue the door if it was parked waiting for its worker
        	enequeWaiting(accessPointId);
            // Setting the flag under the same monitor before notifyAll lets a doWait that has not
            // started yet return at once.
            woken = true;
            notifyAll();
        }
    }

	@Override
	public void cancel(java.lang.String accessPointId) {
		// An id with no stored Future is ignored. Otherwise the task is removed from the pool's
		// queue if it has not started and is cancelled with interruption. The semaphore is
		// released here only for a task that was still queued, since a started task releases it in
		// its own finally block.
		boolean isCancelled = false;
		if(map.containsKey(accessPointId)){
		try {
			Future f = map.get(accessPointId);
			boolean wasQueued = threadPool.remove((Runnable) f);
			isCancelled = f.cancel(true);
			if (wasQueued) {
				semaphore.release(accessPointId);
			}
		}
		catch (Exception e) {
			LOGGER.error("Exception in Pre dispatcher :{}", e);
		}finally {
			LOGGER.debug("Attempt to cancel the task for door: "+accessPointId+" was: "+(isCancelled? "Successful without interruption":"Successful with interruption"));
		}
		}
	}
	
	@Override
	public void enequeWaiting(java.lang.String accessPointId) {
		// remove is true only when the id was parked, so ids never parked are ignored and each
		// parking leads to at most one requeue.
		if(waitingDoors.remove(accessPointId)){
			queue.offer(accessPointId);
			LOGGER.debug("Eneque waiting for worker detach the task for door:"+accessPointId);
		}
	}

	@Override
	public DispatcherSemaphore getSemaphore() {
		return semaphore;
	}

	/**
	 * Tasks and the consumer read this field at each use, so a replacement applies from the next
	 * acquire or release.
	 */
	public void setSemaphore(DispatcherSemaphore semaphore) {
		this.semaphore = semaphore;
	}

	public UserService getUserService() {
		return userService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	/**
	 * Synchronized only around starting a producer; each call spawns a new producer thread that
	 * runs on its own, so several producers can feed the queue at once.
	 */
	public synchronized void notifyListeners(List<CommandQueueMessage> commands, QueueDispatcher dispatcher) {
		
		new BulkAddUserProducer(commands, dispatcher);
		LOGGER.debug("Notified by command queue add service");
	}

}
