/*
 * Declares storage operations for queued command messages keyed by access point id. It covers
 * saving (plain or save-or-update), fetching the next message or next N, and checking for pending
 * or housekeeping messages. Purging can be by access point, command type, phase or a set of
 * command types. It also covers removing a message by id, updating its delivery count, changing
 * phase, listing ready access points by command type and queue name, and supplying a message index
 * for bulk import.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;

import java.util.List;

public interface CommandQueueMessageRepository {

    CommandQueueMessage getNextQueueMessage(String accessPointId);

    List<CommandQueueMessage> getNextQueueMessage(String accessPointId, int noOfMessages);

    boolean hasMessages(String accessPointId, boolean isHousekeeping);

    boolean purgeQueueMessages(String accessPointId);
    boolean purgeQueueMessagesBeforeRemovingAccessPoint(String accessPointId);

    boolean purgeQueueMessages(String accessPointId, CommandType commandType);

    void saveMessages(List<CommandQueueMessage> messages);

    void removeMessage(Long id);

    void updateDeliveryCount(Long id);

    boolean isAccessPointScheduledForHouseKeeping(String accessPointId);

    void purgeQueueMessagesWithPhase(String accessPointId, Phase phase);

    boolean purgeQueueMessages();

    void saveOrUpdateMessages(List<CommandQueueMessage> messages);

    List<CommandQueueMessage> getNextQueueMessage(CommandType commandType, String mqName, int maxAccessPoints);

    List<String> getReadyAccessPoints(CommandType commandType, String mqName);

    boolean isAlreadyCommandExists(String accessPointId, List<CommandType> commandTypes, Phase phase, Boolean isOta);

    boolean purgeQueueMessagesForSomeCommands(String accessPointId, List<CommandType> commandTypes, boolean isOta);

    void changePhase(String accessPointId, CommandType commandType, Phase phase);

    long getMessageIndexForBulkImport();

    boolean purgeQueueMessageForAccesspoint(String accessPointId, CommandType commandType);

}
