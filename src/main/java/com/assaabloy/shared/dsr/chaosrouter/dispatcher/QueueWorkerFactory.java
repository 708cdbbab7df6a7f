/*
 * Builds CommandQueueWorker instances that share one set of collaborators held by the factory,
 * while each call supplies its own command processor, delegating repository and resend strategy.
 * The priority given to each worker is read from its command processor, so the two cannot
 * disagree. The door event interface arrives through a setter rather than the constructor, so it
 * must be set before workers are created; each worker gets whatever the field holds at that
 * moment, null included.
 */
package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.AccessPointCommandQueueMultiWorkerRepository;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageConverter;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageRepository;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.CommandProcessor;
import com.assaabloy.shared.dsr.chaosrouter.synchronize.SequentialDataModificationHandler;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.util.DsrProperties;

public class QueueWorkerFactory implements QueueWorkerFactoryInterface {

    private DsrProperties dsrProperties;
    /**
     * Set only through setDoorEventInterface and null until that call.
     */
    private DoorEventInterface doorEventInterface;
    private CommandQueueMessageConverter commandQueueMessageConverter;
    private CommandQueueMessageRepository commandQueueMessageRepository;
    private SequentialDataModificationHandler sequentialDataModificationHandler;

    public QueueWorkerFactory(DsrProperties dsrProperties, CommandQueueMessageRepository commandQueueMessageRepository, CommandQueueMessageConverter commandQueueMessageConverter, SequentialDataModificationHandler sequentialDataModificationHandler) {
        this.commandQueueMessageConverter = commandQueueMessageConverter;
        this.dsrProperties = dsrProperties;
        this.commandQueueMessageRepository = commandQueueMessageRepository;
        this.sequentialDataModificationHandler = sequentialDataModificationHandler;
    }

    @Override
    public QueueWorkerInterface createQueueWorker(CommandProcessor commandProcessor,
                                                  AccessPointCommandQueueMultiWorkerRepository delegator,
                                                  ResendStrategy resendStrategy) {

        // Each call returns a new worker, while the same repository, converter, properties and
        // handler instances go to every worker.
        return new CommandQueueWorker(commandProcessor, commandQueueMessageConverter, doorEventInterface, delegator,
                commandProcessor.getWorkerPriority(), dsrProperties, resendStrategy, commandQueueMessageRepository, sequentialDataModificationHandler);
    }

    public void setDoorEventInterface(DoorEventInterface doorEventInterface) {
        this.doorEventInterface = doorEventInterface;
    }
}
