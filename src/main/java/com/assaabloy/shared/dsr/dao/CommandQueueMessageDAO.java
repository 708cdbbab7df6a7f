/*
 * Persistence contract for the per access point command queue. Producers add messages through
 * saveMessages or saveorUpdateMessages. Consumers read them through the getNextQueueMessage
 * overloads or getReadyAccessPoints, and then remove a message, bump its retry count or move
 * messages to another phase. The purge methods differ in whether OTA-marked messages survive and
 * in how they narrow by command type or phase. A message index identifies a message on its own,
 * since removeMessage and updateRetryCount take nothing else.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;

import java.util.List;

/**
 * The per access point command queue. A door's messages are taken in phase order, then by message
 * index.
 */
public interface CommandQueueMessageDAO {

    /**
     * The next message of the access point, or null when its queue is empty.
     */
    CommandQueueMessage getNextQueueMessage(String accessPointId);

    /**
     * The next messages of the access point, at most maxResult of them.
     */
    List<CommandQueueMessage> getNextQueueMessage(String accessPointId, int maxResult);

    /**
     * The messages of the command type for the access point (every access point when null), at
     * most maxElements of them (no limit when 0).
     */
    List<CommandQueueMessage> getNextQueueMessage(CommandType commandType, String accessPointId, int maxElements);

    /**
     * Ids of the access points that have messages of the command type queued (only the given one
     * when not null).
     */
    List<String> getReadyAccessPoints(CommandType commandType, String accessPointId);

    /**
     * Whether the access point has messages queued. Unless ignoreHousekeeping is set, only
     * messages that are not housekeeping count.
     */
    boolean hasMessages(String accessPointId, boolean ignoreHousekeeping);

    /**
     * Tells whether housekeeping is pending for the access point; hasMessages instead counts
     * queued messages and takes a flag for the housekeeping ones.
     */
    boolean isAccessPointScheduledForHouseKeeping(String accessPointId);

    /**
     * Whether the access point has a message of one of the command types queued; a null phase or
     * housekeeping flag matches any.
     */
    boolean isAlreadyCommandExists(String accessPointId, List<CommandType> commandTypes, Phase phase, Boolean housekeeping);

    /**
     * Purges the messages of the access point that are not marked OTA.
     */
    boolean purgeQueueMessages(String accessPointId);

    /**
     * Purges the messages of the command type for the access point that are not marked OTA.
     */
    boolean purgeQueueMessages(String accessPointId, CommandType commandType);

    /**
     * Purges every message.
     */
    boolean purgeQueueMessages();

    /**
     * Purges every message of the access point, OTA or not, as the access point is removed.
     */
    boolean purgeQueueMessagesBeforeRemovingAccessPoint(String accessPointId);

    /**
     * Purges the messages of the access point (every access point when null) that are not marked
     * OTA and whose command type is in the list, or, when excluded is set, is not in the list.
     */
    boolean purgeQueueMessagesForSomeCommands(String accessPointId, List<CommandType> commandTypes, boolean excluded);

    /**
     * Purges the messages of the command type for the access point, OTA or not.
     */
    boolean purgeQueueMessageForAccesspoint(String accessPointId, CommandType commandType);

    /**
     * Purges the access point's messages in the given phase; unlike the other purge methods, it
     * returns no boolean result.
     */
    void purgeQueueMessagesWithPhase(String accessPointId, Phase phase);

    /**
     * Saves new messages; a message without a message index gets the next one.
     */
    void saveMessages(List<CommandQueueMessage> commandQueueMessages);

    /**
     * Unlike saveMessages, its contract promises no message index for messages that lack one;
     * getMessageIndex can reserve one beforehand.
     */
    void saveorUpdateMessages(List<CommandQueueMessage> commandQueueMessages);

    void removeMessage(Long messageIndex);

    /**
     * Takes only the index, so the new count is worked out from the stored message and is not
     * supplied by the caller.
     */
    void updateRetryCount(Long messageIndex);

    /**
     * Moves the access point's messages of the command type into the phase; because messages are
     * taken in phase order, this changes when they come up.
     */
    void changePhase(String accessPointId, CommandType commandType, Phase phase);

    /**
     * Reserves the next message index and returns it.
     */
    long getMessageIndex();
}
