/*
 * Builds the command processor that a queue listener uses for one access point. Each call asks the
 * sender factory for an executor bound to the given access point id, then pairs it with the
 * callback administrator, the door event interface and the caller's worker priority. The
 * collaborators are set once in the constructor and shared by every processor this factory builds.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import com.assaabloy.shared.dsr.chaosrouter.accesspointsender.AccessPointExecutor;
import com.assaabloy.shared.dsr.chaosrouter.accesspointsender.QueuedCommandSenderFactory;
import com.assaabloy.shared.dsr.chaosrouter.commandcallback.CommandCallbackAdministrator;
import com.assaabloy.shared.dsr.chaosrouter.jms.QueueListenerFactory;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.WorkerPriority;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.util.DsrProperties;

public class AccessPointCommandQueueListenerFactory implements QueueListenerFactory<AccessPointCommandCommandProcessor> {

    protected QueuedCommandSenderFactory queuedCommandSenderFactory;
    protected CommandCallbackAdministrator dsrEventAdministrator;
    protected DoorEventInterface doorEventInterface;
    protected DsrProperties dsrProperties;

    public AccessPointCommandQueueListenerFactory(QueuedCommandSenderFactory queuedCommandSenderFactory, CommandCallbackAdministrator dsrEventAdministrator, DoorEventInterface doorEventInterface,
                                                  DsrProperties dsrProperties) {
        this.queuedCommandSenderFactory = queuedCommandSenderFactory;
        this.dsrEventAdministrator = dsrEventAdministrator;
        this.doorEventInterface = doorEventInterface;
        this.dsrProperties = dsrProperties;
    }

    @Override
    public AccessPointCommandCommandProcessor createQueueListener(String accessPointId, WorkerPriority workerPriority) {
        // The sender factory is asked on every call, so each processor gets whatever executor the
        // factory returns for that id rather than one cached here.
        AccessPointExecutor executor = this.queuedCommandSenderFactory.createNewSender(accessPointId);
        return new AccessPointCommandCommandProcessor(executor, this.dsrEventAdministrator, accessPointId, this.doorEventInterface,
                workerPriority);
    }
}
