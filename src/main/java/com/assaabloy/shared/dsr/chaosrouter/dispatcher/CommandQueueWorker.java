/*
 * Drains one access point's command queue, sending up to fifty commands per run through the
 * command processor as long as the processor reports it is ok to send. Commands are read from the
 * command queue message repository in batches into a local cache, converted to access point
 * commands and wrapped with their message id and an out of sync flag. A successful send removes
 * the message from the sequential data modification handler. A failed send updates the delivery
 * count, the resend strategy and the per session retry and timeout counters. However a run ends,
 * the worker is handed back to the delegator, the door event listener is notified and the door's
 * queue status is rechecked.
 */
package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageConverter;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageRepository;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.AccessPointCommandWorkerRepository;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.CommandProcessor;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.WorkerPriority;
import com.assaabloy.shared.dsr.chaosrouter.synchronize.SequentialDataModificationHandler;
import com.assaabloy.shared.dsr.exception.AccessPointUnavailableException;
import com.assaabloy.shared.dsr.exception.DoorTimeoutCommunicationException;
import com.assaabloy.shared.dsr.exception.DoorUnavailableCommunicationException;
import com.assaabloy.shared.dsr.exception.DsrQueueRuntimeException;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.log.BatchOfLogs;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogEntryBuilder;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.model.internal.log.LogPriority;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.util.DsrProperties;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandQueueWorker implements QueueWorkerInterface {

    private static final Logger LOGGER = LogManager.getLogger(CommandQueueWorker.class);

    protected final CommandProcessor<AccessPointCommand> commandProcessor;
    private CommandQueueMessageConverter<AccessPointCommand, CommandQueueMessage> commandQueueMessageConverter;
    private DoorEventInterface doorEventInterface;
    protected final AccessPointCommandWorkerRepository delegator;

    /**
     * LOW is replaced by the constructor argument, and getWorkerPriority reports this field.
     * sessionIsDone instead reads the priority from the command processor.
     */
    private WorkerPriority workerPriority = WorkerPriority.LOW;
    /**
     * Upper bound on the number of iterations per run, and on the size of every batch read from
     * the repository.
     */
    public static final int MAX_NUMBER_OF_LOOPS = 50;
    /**
     * Limit on the stored retry count of a message across sessions. When a message reaches it,
     * getQueueMessage marks the door out of sync.
     */
    private final int maxNumberOfResends;
    private static final String NUMBER_OF_RESEND = "dsr.failedcommand.totalNumberOfRetry";

    private ResendStrategy resendStrategy;

    /**
     * Incremented on every failed send. Reset to 0 only after a successful send of a command that
     * has not expired.
     */
    private int numberOfRetryWithinSession = 0;

    /**
     * Counts consecutive failures caused by DoorTimeoutCommunicationException. Any other failure
     * sets it back to 0.
     */
    private int numberOfTimeOutsInARow = 0;

    static final String MAX_NUMBER_OF_RESENDS_PER_SESSION_KEY = "dsr.failedcommand.numberOfRetryPerSession";

    /**
     * Static, so it is shared by all workers. Each constructor overwrites it with the value read
     * from its own injected properties.
     */
    static int maxNumberOfResendsPerSessionValue;

    private CommandQueueMessageRepository commandQueueMessageRepository;

    private SequentialDataModificationHandler sequentialDataModificationHandler;

    /**
     * Per run buffer of fetched queue messages. It is cleared at the start and end of run, so
     * commands fetched but not sent are read again from the repository next time.
     */
    private Queue<CommandQueueMessage> commandCache = new ConcurrentLinkedQueue<>();

    private static final String INTERNAL_ERROR = "Internal Error";

    /**
     * Static properties used only for the firmware upgrade retry limit. They are separate from the
     * properties injected into the constructor.
     */
    private static DsrProperties dsrProperties = new DsrProperties();

    /**
     * Instantiates a new Command queue worker.
     * 
     * @param commandPrcessor
     *            The command processor that sends the messages
     */
    public CommandQueueWorker(CommandProcessor commandPrcessor,
            CommandQueueMessageConverter<AccessPointCommand, CommandQueueMessage> commandQueueMessageConverter,
            DoorEventInterface doorEventInterface, AccessPointCommandWorkerRepository delegator, WorkerPriority workerPriority,
            DsrProperties dsrPropertiesInjected, ResendStrategy resendStrategy,
            CommandQueueMessageRepository commandQueueMessageRepository,
            SequentialDataModificationHandler sequentialDataModificationHandler) {
        this.commandProcessor = commandPrcessor;
        this.commandQueueMessageConverter = commandQueueMessageConverter;
        this.doorEventInterface = doorEventInterface;
        this.delegator = delegator;
        this.workerPriority = workerPriority;
        this.resendStrategy = resendStrategy;
        //Maximum number of resend strategy
        maxNumberOfResends = dsrPropertiesInjected.getInteger(NUMBER_OF_RESEND, 300);
        // Default of 3 retries per session when the property is absent.
        maxNumberOfResendsPerSessionValue =  dsrPropertiesInjected.getInteger(MAX_NUMBER_OF_RESENDS_PER_SESSION_KEY, 3);
        this.commandQueueMessageRepository = commandQueueMessageRepository;
        this.sequentialDataModificationHandler = sequentialDataModificationHandler;
    }

    @Override
    public void run() {
        // Drops anything left in the cache so this run starts from the repository's current state.
        commandCache.clear();
        // Declared outside both try blocks so the catch handlers can report the last command taken
        // in this run.
        AccessPointCommand dsrMessage = null;
        try {
            try {
                //processes up to 50 commands per run, fetched in batches to limit CQ message repository hits
                for (int i = 1; i <= MAX_NUMBER_OF_LOOPS; i++) {
                    // When the processor is not ok to send, the iteration does nothing, so a run
                    // can end without fetching or sending anything.
                    if (commandProcessor.isOkToSend()) {
                        //fetches the message from commandCache; if empty queries CQ message repository for the remaining commands and adds them to cache.  
                        AccessPointCommandQueueMessage accessPointCommandQueueMessage = getQueueMessage(i);
                        // A message past its total retry limit has already been marked out of
                        // sync. The run ends without sending it, and the finally block still runs.
                        if (accessPointCommandQueueMessage.isOutOfSync()) {
                            LOGGER.debug("Door id {} is out of sync", accessPointCommandQueueMessage.getMessageId());
                            resendStrategy.reset();
                            return;
                        }
                        dsrMessage = accessPointCommandQueueMessage.getMessage();
                        // A null command means neither the cache nor the repository had anything
                        // left for this access point.
                        if (dsrMessage == null) {
                            sessionIsDone();
                            return;
                        }
                        // For housekeeping commands the door's queue is verified before sending
                        // when the repository reports no messages for it.
                        if (dsrMessage.isHouseKeeping()) {
                            LOGGER.debug("For Door id {} updating door status for HouseKeeping", dsrMessage.getAccessPointId());
                            updateDoorStatus(dsrMessage.getAccessPointId());
                        }
                        // A failed send ends the run. The message stays in the repository with its
                        // delivery count updated, so it is picked up again later.
                        if (!sendMessageToQueueListener(accessPointCommandQueueMessage)) {
                            return;
                        }
                    }
                }
            } catch (DsrQueueRuntimeException e) {
                // This is the last command taken in this run, which may be from an earlier
                // iteration. If no command was taken yet, the exception is swallowed without
                // logging.
                if (dsrMessage != null) {
                    LOGGER.warn("Error processing message:  "
                            + dsrMessage.getAccessPointId(), e);
                    setOutOfSync(dsrMessage, SynchronizationStatus.OUT_OF_SYNC_INTERNAL, INTERNAL_ERROR);
                }
            } finally {
                // These steps run on every exit, including the early returns above, so the worker
                // is always handed back and the door status rechecked.
                delegator.returnWorker(this);
                doorEventInterface.notifyListener();
                updateDoorStatus(commandProcessor.getUniqueId()); 
            }
        } catch (RuntimeException rE) {
            //To handle uncaught exception 
            String message = dsrMessage != null ? dsrMessage.getCommandType().toString() : "";
            // Catches runtime exceptions other than DsrQueueRuntimeException, including those
            // thrown by the catch or finally blocks. It logs the command type, or an empty string
            // when no command was taken.
            LOGGER.warn("Internal error occurred while processing message " + message + " to access point:  " + commandProcessor.getUniqueId(), rE);
        }
        // Drops commands fetched but not sent, so the next run reads them again from the
        // repository.
        commandCache.clear();
    }
    

    /**
     * When the message queue is empty, the CommandQueueWorker's duty that is to process message is done.
     * 1.Resets resend strategy
     * 2.For high priority workers it kills the session
     */
    private void sessionIsDone() {
        // Only when the repository reports no messages for this processor's id (flag true) is the
        // session treated as finished.
        if (!hasMessages()) { 
            resendStrategy.reset();
            // Only high priority sessions are killed. If the door is already unreachable, that is
            // only logged.
            if (WorkerPriority.HIGH.equals(commandProcessor.getWorkerPriority())) {
                try {
                    commandProcessor.killSession();
                } catch (DoorUnavailableCommunicationException | AccessPointUnavailableException e) {
                    LOGGER.error("Door to be set offline was already offline :{}", e);
                }
            }
        }
    }

    /**
     * Will send calling code to update Message queue to determine if there are messages
     * 
     * @param accessPointId
     */
    private void updateDoorStatus(String accessPointId) {
        //No messages left for this access point
        if (!commandQueueMessageRepository.hasMessages(accessPointId, false)) {
            // verifyQueue is called only when the repository reports no messages for the id with
            // the flag set to false.
            doorEventInterface.verifyQueue(accessPointId);
        }
    }

    /**
     * Sends the message to the queue listener This is done within  workers thread
     *
     * @param queueMessage queue message to send to queue listener
     * @return if it was all good or not
     */
    private boolean sendMessageToQueueListener(AccessPointCommandQueueMessage queueMessage) {
        AccessPointCommand dsrMessage = queueMessage.getMessage();      
        // The command is committed on a successful send whether or not it expired.
        if (commandProcessor.process(dsrMessage)) {         
            doCommit(queueMessage); 
            // An expired command does not count as a successful call, so the resend strategy and
            // the counters keep their state.
            if (!dsrMessage.getMessageExpiredStatus()) {
                resendStrategy.setStatusForLastCall(true);
                numberOfRetryWithinSession = 0;
                numberOfTimeOutsInARow = 0;
            }
            return true;
        } else {            
            //The message may not have expired but sending is not successful 
            //so the status is set false
            resendStrategy.setStatusForLastCall(false);
            checkForTimeouts(commandProcessor.getLastException());
            // Each failed send increments the stored delivery count of the message.
            commandQueueMessageRepository.updateDeliveryCount(queueMessage.getMessageId());
            return false;
        }
    }

    /**
     * On Commit after successful send, the message is committed message from the
     * queue
     */
    private void doCommit(AccessPointCommandQueueMessage accessPointCommandQueueMessage) {
        // Removing the message from the handler is the whole commit. The log lines are guarded by
        // level checks so their strings are only built when needed.
        afterCommit(accessPointCommandQueueMessage.getMessageId());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Message COMMIT: " + accessPointCommandQueueMessage.getMessage().getCommandType().name());            
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("TRACES Message COMMIT : " + accessPointCommandQueueMessage.getMessage().toString());
        }
    }

    /**
     * Handles what to do if door is out of synch. Sets door status to OOS and
     * logs the message
     */
    private void setOutOfSync(AccessPointCommand command, SynchronizationStatus status, String message) {
        // The error log entry is saved before the door is marked out of sync, and both use the
        // command's access point id.
        addLogEntry(command, message);

        // set door to out of synch
        doorEventInterface.setDoorOutOfSynch(command.getAccessPointId(), command.getCommandType(), status, message);
    }

    /**
     * Counts retries and timeouts and closes the session when the retries
     * per session are used up
     */
    private void checkForTimeouts(Exception lastException) {
        // For example, with a limit of 3 the third failure kills the session. The counter is not
        // reset here, so until a successful send every further failure reaches the limit again.
        numberOfRetryWithinSession ++;
        LOGGER.error("For Door id: {} no. of retries {} ", commandProcessor.getUniqueId(), numberOfRetryWithinSession);
        // With a limit of 3, three timeouts in a row make isLastErrorAnCommunicationError true. A
        // message that then reaches its total retry limit is marked OUT_OF_SYNC_COMM instead of
        // OUT_OF_SYNC.
        if (lastException instanceof DoorTimeoutCommunicationException) {
            LOGGER.error("For Door id: {} Error processing message: {} ", commandProcessor.getUniqueId(), lastException.getMessage());
            numberOfTimeOutsInARow++;
        } else {
            numberOfTimeOutsInARow = 0;
        }

        if (numberOfRetryWithinSession >= maxNumberOfResendsPerSessionValue) {
            LOGGER.warn("For Door id: {} Error processing message:  {}", commandProcessor.getUniqueId(), lastException.getMessage());
            LOGGER.error("DSR has tried " + maxNumberOfResendsPerSessionValue + " times in same session but error still continue hence closing session as of now. Will try after next wake up for lock :  " 
                    +  commandProcessor.getUniqueId());
           
            // Closing the session and resetting the strategy lets the next wake up start fresh
            // with no backoff wait.
            commandProcessor.killSession();
            resendStrategy.reset();
            LOGGER.error("DSR closed session with lock: {} ", commandProcessor.getUniqueId());
        }
    }

    private void addLogEntry(AccessPointCommand accessPointCommand, String message) {
        // Records a general communication error at error priority for the door. The entry carries
        // the command's request id, so the log ties back to the request.
        LogEntry logEntry = LogEntryBuilder.createDoorLogEntry(accessPointCommand.getAccessPointId(), LogFamily.GENERAL, LogCode.COMMUNICATION_ERROR,
                LogPriority.ERROR, message);
        logEntry.setRequestId(accessPointCommand.getRequestId());
        doorEventInterface.saveLogs(new DsrEventMessage(BatchOfLogs.singletonBatch(logEntry)), accessPointCommand.getAccessPointId());
    }

    /**
     * Removes the committed message from the sequential data modification handler
     *
     * @param queueMessageId message ID
     */
    public void afterCommit(Long queueMessageId) {
        // Also called from getQueueMessage to drop a firmware upgrade command that used up its
        // retries without sending it.
        sequentialDataModificationHandler.removeMessage(queueMessageId);        
    }

    @Override
    public boolean isReadyToSend() {
        return resendStrategy.isReadyToSend();
    }

    @Override
    public long getWaitingTimeUntilReadyToSend() {
        return resendStrategy.getWaitingTimeUntilReadyToSend();
    }

    @Override
    public WorkerPriority getWorkerPriority() {
        return workerPriority;
    }

    @Override
    public boolean hasMessages() {
        // A true flag is passed here, unlike the check in updateDoorStatus.
        return commandQueueMessageRepository.hasMessages(commandProcessor.getUniqueId(), true);
    }

    @Override
    public boolean isStopped() {
        // A worker counts as stopped exactly when its processor is not ok to send.
        return !commandProcessor.isOkToSend();
    }

    @Override
    public String toString() {
        return "CommandQueueWorker{" + "commandProcessor= " + commandProcessor.getUniqueId() + '}';
    }

    /**
     * Wraps a command together with its queue message id and out of sync flag
     *
     */
    private final class AccessPointCommandQueueMessage {
        /**
         * A null message means there was nothing to send. outOfSync is true when the message
         * reached its total retry limit, and messageId is the repository index used for commits
         * and delivery counts.
         */
        private AccessPointCommand message;
        private boolean outOfSync;
        private Long messageId;

        private AccessPointCommandQueueMessage(AccessPointCommand message, boolean outOfSync, Long messageId) {
            this.message = message;
            this.outOfSync = outOfSync;
            this.messageId = messageId;
        }

        public AccessPointCommand getMessage() {
            return message;
        }

        public boolean isOutOfSync() {
            return outOfSync;
        }

        public Long getMessageId() {
            return messageId;
        }

    }

    /**
     * Returns the next command for this run, refilling the cache when it is empty. Batch size is
     * MAX_NUMBER_OF_LOOPS − msgNumber + 1: with msgNumber 1 it asks for 50, and with msgNumber 48
     * it asks for 3. The cache therefore never holds more than the iterations left.
     */
    private AccessPointCommandQueueMessage getQueueMessage(int msgNumber) {

        AccessPointCommand dsrMessage = null;
        boolean outOfSync = false;
        Long messageId = null;

        CommandQueueMessage commandQueueMessage = null;
        if (commandCache.isEmpty()){
            //Queries the repository for the commands remaining in this run 
            List<CommandQueueMessage> queueMessages= commandQueueMessageRepository.getNextQueueMessage(commandProcessor.getUniqueId(), MAX_NUMBER_OF_LOOPS  - msgNumber + 1);
            commandCache.addAll(queueMessages);
        }
        // Yields null when the repository returned an empty list, giving a result with a null
        // command and null id.
        commandQueueMessage = commandCache.poll();

        if (commandQueueMessage != null) {
            messageId = commandQueueMessage.getMessageIndex();
            dsrMessage = commandQueueMessageConverter.fromMessage(commandQueueMessage);

            //For disconnect or radio version commands the cache is cleared and refilled from the repository
            if (CommandType.DISCONNECT.equals(dsrMessage.getCommandType()) || CommandType.FETCH_RADIO_VERSION.equals(dsrMessage.getCommandType())) {
                commandCache.clear();
                List<CommandQueueMessage> queueMessages = commandQueueMessageRepository.getNextQueueMessage(commandProcessor.getUniqueId(), MAX_NUMBER_OF_LOOPS - msgNumber + 1);
                commandCache.addAll(queueMessages);

                commandQueueMessage = commandCache.poll();
                messageId = commandQueueMessage.getMessageIndex();
                dsrMessage = commandQueueMessageConverter.fromMessage(commandQueueMessage);
                LOGGER.debug("For door id {} command fetched {}", commandProcessor.getUniqueId(), dsrMessage.getCommandType());
            }
            // The retry count stored with the message is compared with the cross session limit.
            // When reached, the door is marked out of sync and run stops before sending.
            if (commandQueueMessage.getRetryCount() >= maxNumberOfResends) {
                LOGGER.warn("DSR has already tried {} times in different sessions now marking OOS for lock {} command {}",
                        maxNumberOfResends, dsrMessage.getAccessPointId(), dsrMessage.getCommandType());
                outOfSync = true;
                SynchronizationStatus status = SynchronizationStatus.OUT_OF_SYNC;
                if (isLastErrorAnCommunicationError()) {
                    status = SynchronizationStatus.OUT_OF_SYNC_COMM;
                }
                String message = new StringBuilder("Setting lock ").append(dsrMessage.getAccessPointId())
                        .append(" out of sync after ").append(maxNumberOfResends)
                        .append(" retries. The DSR can't send the provisioning data to the access point.")
                        .append("Command : " + commandQueueMessage.getCommandType()).toString();
                LOGGER.warn(message);
                setOutOfSync(dsrMessage, status, message);
            }
            // Read on every call from the static properties. The default is 4 retries for firmware
            // upgrades.
            Integer retry = dsrProperties.getInteger("dsr.readerFWUpgrade.retry", 4);
            // A reader firmware upgrade that reached its own retry limit is removed from the
            // handler without being sent. It is replaced by the first message of a fresh batch,
            // when the repository has one.
            if (CommandType.READER_HID_FIRMWARE_UPGRADE.equals(commandQueueMessage.getCommandType())) {
                if (commandQueueMessage.getRetryCount() >= retry) {
                    String message = new StringBuilder("Setting lock ").append(dsrMessage.getAccessPointId())
                            .append(" out of sync after ").append(retry)
                            .append(" retries. The DSR can't send the provisioning data to the access point.")
                            .append("Command : " + commandQueueMessage.getCommandType()).toString();
                    afterCommit(commandQueueMessage.getMessageIndex());
                    LOGGER.warn(message);                 
                    commandCache.clear();
                    List<CommandQueueMessage> queueMessages = commandQueueMessageRepository.getNextQueueMessage(commandProcessor.getUniqueId(), MAX_NUMBER_OF_LOOPS - msgNumber + 1);
                    commandCache.addAll(queueMessages);
                    commandQueueMessage = commandCache.poll();
                    if (commandQueueMessage != null) {
                        messageId = commandQueueMessage.getMessageIndex();
                        dsrMessage = commandQueueMessageConverter.fromMessage(commandQueueMessage);
                    }
                }
            }
        }
        // The out of sync flag set above stays on the result even when the firmware branch
        // replaced the message.
        return new AccessPointCommandQueueMessage(dsrMessage, outOfSync, messageId);
    }

    /**
     * This method returns true if consecutive X number of time outs received.
     * @return true if the time outs in a row reached the per session retry limit
     */
    public boolean isLastErrorAnCommunicationError() {
        // For example, with a per session limit of 3, a run of 3 timeouts gives true and 2 gives
        // false.
        return (numberOfTimeOutsInARow >= maxNumberOfResendsPerSessionValue);
    }

    void setNumberOfTimeOutsInARow(int nextInt) {
        this.numberOfTimeOutsInARow = nextInt;
    }

    @Override
    public void sendCallbackLater() {
        // Each call starts a new thread, named after the processor's id, that runs the processor's
        // deferred callback.
        String threadName = "sendCallbackLaterThread_id-" + commandProcessor.getUniqueId();
        (new Thread(commandProcessor::processCallbackLater, threadName)).start();
    }
}
