/*
 * Stores access point commands as database queue rows. sendMessage converts commands into
 * CommandQueueMessage objects through the injected converter, stamping the given phase, and saves
 * them through the repository. sendMessageUpdate does the same but uses save-or-update. The
 * single-command overloads wrap the command in a one-element list and delegate to the list
 * versions. The purge methods map onto repository purges, and any failure while converting or
 * storing is logged and rethrown as DsrQueueRuntimeException.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import com.assaabloy.shared.dsr.chaosrouter.queueutils.QueueClient;
import com.assaabloy.shared.dsr.exception.DsrQueueRuntimeException;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible to send the AccessPointCommand to the DB.
 *
 */
public class DBAccessPointCommandQueueClient<T extends AccessPointCommand> implements QueueClient<T> {
	private static final Logger LOGGER = LogManager.getLogger(DBAccessPointCommandQueueClient.class);
	private CommandQueueMessageRepository commandQueueMessageRepository;
    private CommandQueueMessageConverter<AccessPointCommand, CommandQueueMessage> commandQueueMessageConverter;
    
    /**
     * Both collaborators are required; neither is checked for null here, so a missing one surfaces
     * as an exception on the first call that uses it.
     */
    public DBAccessPointCommandQueueClient(CommandQueueMessageRepository commandQueueMessageRepository,
    									   CommandQueueMessageConverter<AccessPointCommand, CommandQueueMessage> commandQueueMessageConverter){
    	this.commandQueueMessageRepository = commandQueueMessageRepository;
    	this.commandQueueMessageConverter = commandQueueMessageConverter;
    }
    
	@Override
	public T purgeOneMessage(String subjectId) {
		// Always throws, so callers must not rely on removing a single message through this
		// client.
		throw new UnsupportedOperationException("Clearing one message from queues not yet supported");
	}

	@Override
	public void purgeMessagesForSubject(String subjectId) {
		// Purges the subject's queued messages through the ordinary purge; the repository's
		// boolean result is discarded.
		commandQueueMessageRepository.purgeQueueMessages(subjectId);
	}

	@Override
	public void purgeAllMessagesForSubject(String subjectId) {
		// Unlike purgeMessagesForSubject, this uses the purge meant for removing the access point
		// entirely.
		commandQueueMessageRepository.purgeQueueMessagesBeforeRemovingAccessPoint(subjectId);
	}

    @Override
	public void purgeAllMessages() {
		commandQueueMessageRepository.purgeQueueMessages();
	}

	@Override
	public void sendMessage(T commands, final Phase phase) {
		// Collections.singletonList gives an immutable one-element list, so a single command
		// follows the same conversion and save path as a batch.
		List<T> accessPointCommands = Collections.singletonList(commands);
		sendMessage(accessPointCommands, phase);
	}

	@Override
	public void sendMessage(List<T> commands, final Phase phase) {
		try {
			@SuppressWarnings("unchecked")
				List<CommandQueueMessage> commandQueueMessages = commandQueueMessageConverter.
						toMessage((List<AccessPointCommand>) commands, phase);
			commandQueueMessageRepository.saveMessages(commandQueueMessages);
		} catch (Exception e) {
			// Every failure, in conversion or save, is logged and passed on to the caller, so the
			// caller knows the messages were not stored.
			LOGGER.error("An error occurred while saving the sending the accesspoint command to queue ", e);
			throw new DsrQueueRuntimeException("Failed to save the accesspoint commands to queue", e);
		}
	}

	@Override
	public void sendMessageUpdate(T commands, Phase phase) {
		List<T> accessPointCommands = Collections.singletonList(commands);
		sendMessageUpdate(accessPointCommands, phase);
	}

	@SuppressWarnings("unchecked")
    @Override
	public void sendMessageUpdate(List<T> commands, Phase phase) {
		try {
			List<CommandQueueMessage> commandQueueMessages = commandQueueMessageConverter.
					toMessage((List<AccessPointCommand>) commands, phase);
			
			// Save-or-update lets commands that already have rows be updated rather than inserted
			// again, through the repository's save-or-update path.
			commandQueueMessageRepository.saveOrUpdateMessages(commandQueueMessages);
		} catch (Exception e) {
			// Same handling as sendMessage: the failure is logged and rethrown wrapped, so nothing
			// is silently dropped.
			LOGGER.error("An error occurred while saving the sending the accesspoint command to queue ", e);
			throw new DsrQueueRuntimeException("Failed to save or update the accesspoint commands in queue", e);
		}
	}
}
