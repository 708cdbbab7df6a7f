/*
 * Contract for wrapping access point commands into queue messages tagged with a phase, optionally
 * numbered from a start index, and for getting the command back out of a message.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;

import java.util.List;

public interface CommandQueueMessageConverter<T extends AccessPointCommand, E extends CommandQueueMessage> {

    List<CommandQueueMessage> toMessage(List<AccessPointCommand> commands, Phase phase);

    AccessPointCommand fromMessage(CommandQueueMessage message);

    List<CommandQueueMessage> toMessage(List<AccessPointCommand> commands, Phase phase, long index);

}
