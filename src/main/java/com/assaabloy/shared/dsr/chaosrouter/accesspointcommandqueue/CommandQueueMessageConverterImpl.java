/*
 * Wraps each AccessPointCommand in a CommandQueueMessage whose id is a fresh random UUID string.
 * The access point id, housekeeping flag, command type and OTA flag are copied from the command,
 * the caller's phase is stamped on, and the command itself is stored in the message. The output
 * has one message per command in input order, and an empty input gives an empty list. The indexed
 * overload also numbers messages consecutively: a start of 5 with three commands yields indices 5,
 * 6 and 7. fromMessage returns the command kept by the message.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CommandQueueMessageConverterImpl<T extends AccessPointCommand, E extends CommandQueueMessage> implements CommandQueueMessageConverter<T, E> {

    @Override
    public List<CommandQueueMessage> toMessage(List<AccessPointCommand> commands, Phase phase) {
        List<CommandQueueMessage> commandQueueMessages = new ArrayList<>();
        for (AccessPointCommand command : commands) {
            CommandQueueMessage commandQueueMessage = new CommandQueueMessage(String.valueOf(UUID.randomUUID()));
            commandQueueMessage.setAccessPointId(command.getAccessPointId());
            commandQueueMessage.storeMessage(command);
            commandQueueMessage.setHouseKeeping(command.isHouseKeeping());
            commandQueueMessage.setPhase(phase);
            commandQueueMessage.setCommandType(command.getCommandType());
            commandQueueMessage.setOta(command.isOta());
            commandQueueMessages.add(commandQueueMessage);
        }
        return commandQueueMessages;
    }

    @Override
    public List<CommandQueueMessage> toMessage(List<AccessPointCommand> commands, Phase phase, long messageIndex) {
        List<CommandQueueMessage> commandQueueMessages = new ArrayList<>();
        for (AccessPointCommand command : commands) {
            CommandQueueMessage commandQueueMessage = new CommandQueueMessage(String.valueOf(UUID.randomUUID()));
            commandQueueMessage.setMessageIndex(messageIndex);
            commandQueueMessage.setAccessPointId(command.getAccessPointId());
            commandQueueMessage.storeMessage(command);
            commandQueueMessage.setHouseKeeping(command.isHouseKeeping());
            commandQueueMessage.setPhase(phase);
            commandQueueMessage.setCommandType(command.getCommandType());
            commandQueueMessage.setOta(command.isOta());
            commandQueueMessages.add(commandQueueMessage);
            // Only the local parameter is incremented; the caller's value is unchanged, so the
            // next start must be computed by the caller, for example start plus commands.size().
            messageIndex++;
        }
        return commandQueueMessages;

    }

    @Override
    public AccessPointCommand fromMessage(CommandQueueMessage message) {
        return message.getAccessPointCommand();
    }

}
