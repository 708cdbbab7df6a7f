/*
 * Delegates every queue-message query and update to the injected DAO, wrapping each call in a
 * Spring transaction: lookups are marked read-only, while purges, saves, removals and phase
 * changes run read-write. The two save methods do two more things before the write. They register
 * the message list with the dispatcher's transaction synchronization register, and they try to
 * take one permit from the shared import semaphore, tagging it with a method-call marker. The
 * marker is removed and the permit released in a finally block only when the permit was taken.
 * Both collaborators are wired through setters and must be set before any call.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import com.assaabloy.shared.dsr.chaosrouter.dispatcher.QueueDispatcherTransactionSynchronizationRegister;
import com.assaabloy.shared.dsr.chaosrouter.sequencemaintainer.ImportUtilitySemaphore;
import com.assaabloy.shared.dsr.dao.CommandQueueMessageDAO;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class CommandQueueMessageRepositoryImpl implements
		CommandQueueMessageRepository {

	/**
	 * All data access goes through this DAO; it stays null until setCommandQueueMessageDAO is
	 * called.
	 */
	private CommandQueueMessageDAO commandQueueMessageDAO;
	/**
	 * Shared with other users of the import semaphore; the save methods use it to publish which
	 * write is currently running.
	 */
	private ImportUtilitySemaphore utilitySemaphore;

	@Override
	@Transactional(readOnly = true)
	public CommandQueueMessage getNextQueueMessage(String accessPointId) {
		// This overload returns at most one message for the access point, while the overloads with
		// a count return a list.
		return commandQueueMessageDAO.getNextQueueMessage(accessPointId);
	}

	@Override
	@Transactional(readOnly = true)
	public List<CommandQueueMessage> getNextQueueMessage(CommandType type, String subjectId, int maxElements) {
		return commandQueueMessageDAO.getNextQueueMessage(type, subjectId, maxElements);
	}
	
	@Override
	@Transactional(readOnly=true)
	public List<String> getReadyAccessPoints(CommandType type, String subject) {
		return commandQueueMessageDAO.getReadyAccessPoints(type, subject);
	}

	@Override
	@Transactional(readOnly = true)
	public List<CommandQueueMessage> getNextQueueMessage(String accessPointId, int maxResult) {
		return commandQueueMessageDAO.getNextQueueMessage(accessPointId, maxResult);
	}
	
	@Override
	@Transactional(readOnly = true)
	public boolean hasMessages(String accesspointId, boolean ignoreHousekeeping) {
		return commandQueueMessageDAO.hasMessages(accesspointId,
				ignoreHousekeeping);
	}

	@Override
	@Transactional
	public boolean purgeQueueMessages(String accessPointId) {
		// The boolean comes unchanged from the DAO, as it does for every purge method here.
		return commandQueueMessageDAO.purgeQueueMessages(accessPointId);
	}

    @Override
    @Transactional
    public boolean purgeQueueMessagesBeforeRemovingAccessPoint(String accessPointId) {
        // This purge goes to a separate DAO query from purgeQueueMessages(String), used when the
        // access point itself is about to be removed.
        return commandQueueMessageDAO.purgeQueueMessagesBeforeRemovingAccessPoint(accessPointId);
    }

	@Override
	@Transactional
	public boolean purgeQueueMessages(String accessPointId, CommandType commandType) {
		return commandQueueMessageDAO.purgeQueueMessages(accessPointId, commandType);
	}

    @Override
    @Transactional
    public boolean purgeQueueMessagesForSomeCommands(String accessPointId, List<CommandType> commandTypes, boolean excluded) {
        // The excluded flag is passed straight through, so whether commandTypes lists the types to
        // purge or the types to keep is decided by the DAO.
        return commandQueueMessageDAO.purgeQueueMessagesForSomeCommands(accessPointId, commandTypes, excluded);
    }

	@Override
	@Transactional
	public boolean purgeQueueMessages() {
		return commandQueueMessageDAO.purgeQueueMessages();
	}

	@Override
	@Transactional
	public void saveMessages(List<CommandQueueMessage> commandQueueMessages) {
		// Registration happens before the permit attempt and the write, so it takes place even
		// when no permit is free or the save throws.
		QueueDispatcherTransactionSynchronizationRegister.registerSynchronization(commandQueueMessages);
		// The save runs whether or not the permit was obtained; acquired records whether the
		// marker and the permit must be undone afterwards.
		boolean acquired = utilitySemaphore.tryAcquire(1);
		if( acquired){	
			utilitySemaphore.setMethodCall("saveMessages");
		}
		try {
			commandQueueMessageDAO.saveMessages(commandQueueMessages);
		} finally {
			// Marker removal and release run only when the permit was acquired, whether or not
			// the save throws.
			if (acquired) {
				utilitySemaphore.removeMethodCall("saveMessages");
				utilitySemaphore.release(1);
			}
		}
	}

	@Override
	@Transactional
	public void saveOrUpdateMessages(List<CommandQueueMessage> commandQueueMessages) {
		QueueDispatcherTransactionSynchronizationRegister.registerSynchronization(commandQueueMessages);
		boolean acquired = utilitySemaphore.tryAcquire(1);
		if( acquired){	
			// The marker here is "processImportedAccessPoint", not the method name, and the
			// finally block must remove exactly this string.
			utilitySemaphore.setMethodCall("processImportedAccessPoint");
		}
		try {
			// The DAO method is spelled saveorUpdateMessages, with a lower-case o.
			commandQueueMessageDAO.saveorUpdateMessages(commandQueueMessages);
		} finally {
			if (acquired) {
				utilitySemaphore.removeMethodCall("processImportedAccessPoint");
				utilitySemaphore.release(1);
			}
		}
	}

	@Override
	@Transactional
	public void removeMessage(Long messageId) {
		commandQueueMessageDAO.removeMessage(messageId);
	}

	@Override
	@Transactional
	public void updateDeliveryCount(Long messageId) {
		// The repository name speaks of delivery count, but the call goes to the DAO's
		// updateRetryCount.
		commandQueueMessageDAO.updateRetryCount(messageId);
	}

	@Override
	@Transactional(readOnly = true)
	public boolean isAccessPointScheduledForHouseKeeping(String accessPointId) {
		return commandQueueMessageDAO.isAccessPointScheduledForHouseKeeping(accessPointId);
	}

	@Override
	@Transactional
	public void purgeQueueMessagesWithPhase(String accessPointId, Phase phase) {
		commandQueueMessageDAO.purgeQueueMessagesWithPhase(accessPointId,phase);
	}

	@Override
	@Transactional(readOnly = true)
	public boolean isAlreadyCommandExists(String accessPointId,
			List<CommandType> command, Phase phase, Boolean housekeeping) {
		return commandQueueMessageDAO.isAlreadyCommandExists(accessPointId, command, phase, housekeeping);
	}

	@Override
	@Transactional
	public void changePhase(String accessPointId, CommandType command,
			Phase phase) {
		commandQueueMessageDAO.changePhase(accessPointId, command, phase);
	}

	@Override
	@Transactional(readOnly = true)
	public long getMessageIndexForBulkImport() {
		// Backed by the DAO's getMessageIndex inside a read-only transaction.
		return commandQueueMessageDAO.getMessageIndex();
	}

	public void setCommandQueueMessageDAO(
			CommandQueueMessageDAO commandQueueMessageDAO) {
		this.commandQueueMessageDAO = commandQueueMessageDAO;
	}

	public void setUtilitySemaphore(ImportUtilitySemaphore utilitySemaphore) {
		this.utilitySemaphore = utilitySemaphore;
	}

	@Override
	@Transactional
	public boolean purgeQueueMessageForAccesspoint(String accessPointId,
			CommandType commandType) {
		return commandQueueMessageDAO.purgeQueueMessageForAccesspoint(accessPointId, commandType);
	}
}
