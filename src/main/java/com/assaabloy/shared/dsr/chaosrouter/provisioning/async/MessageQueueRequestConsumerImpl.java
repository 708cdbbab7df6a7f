/*
 * Turns one queued request into access point commands and hands them to a queue client. A delta
 * request has disabled access point ids fetched, is filled in by the populator and is split into
 * commands by the translator; a bypass request uses its list as given. Before sending, commands
 * for access points reported MSF offline are dropped, and each remaining distinct access point
 * gets one verifyQueue call. Both public methods hold the instance lock, so one instance handles
 * one request or serial change at a time. The collaborators come from setters and must be set
 * before the first call.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning.async;

import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.AccessPointDeltaDataPopulator;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.AccessPointDeltaToAccesspointCommandTranslator;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.QueueClient;
import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.dto.ModifySerialNumberDto;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.Validate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessageQueueRequestConsumerImpl implements MessageQueueRequestConsumer {
	private static final Logger LOGGER = LogManager
			.getLogger(MessageQueueRequestConsumerImpl.class);

	private QueueClient<AccessPointCommand> queueClient;
	private DoorEventInterface doorEventInterface;
	private AccessPointDeltaDataPopulator accessPointDeltaDataPopulator;
	/**
	 * Created here rather than set from outside, so every instance has its own translator.
	 */
	private AccessPointDeltaToAccesspointCommandTranslator translator = new AccessPointDeltaToAccesspointCommandTranslator();

	public void setQueueClient(QueueClient<AccessPointCommand> queueClient) {
		this.queueClient = queueClient;
	}

	public void setDoorEventInterface(DoorEventInterface doorEventInterface) {
		this.doorEventInterface = doorEventInterface;
	}

	public void setAccessPointDeltaDataPopulator(
			AccessPointDeltaDataPopulator accessPointDeltaDataPopulator) {
		this.accessPointDeltaDataPopulator = accessPointDeltaDataPopulator;
	}

	@Override
	public boolean sendDeltaToMessageQueue(
			MessageQueueRequest messageQueueRequest) {
		LOGGER.debug(
				"MessageQueueRequestWorkerImpl : sendDeltaToMessageQueue with messageQueueRequest is : {} ",
				messageQueueRequest.getRequestId());
		synchronized (this) {
			if (messageQueueRequest != null) {
				// A bypass request skips the populate and translate steps entirely.
				if (messageQueueRequest.isByPassDelta()) {
					return sendCommandListToMessageQueue(
							messageQueueRequest.getAccessPointCommandList(),
							messageQueueRequest.getPhase());
				} else {
					LOGGER.debug("Message queue worker started for request id : {} ",
							messageQueueRequest.getRequestId());
					List<AccessPointCommand> accessPointCommandList = splitDeltaToAccessPointCommands(messageQueueRequest.getDelta(),
							messageQueueRequest.getRequestId());
					return sendCommandListToMessageQueue(accessPointCommandList,
							messageQueueRequest.getPhase());
				}
			}
			return false;
		}
	}

	/**
	 * Validate.notNull throws IllegalArgumentException on a null delta; nothing here catches it,
	 * so it leaves sendDeltaToMessageQueue as an exception rather than false. The same disabled-id
	 * list is given to both populate and splitToCommands, so both steps see one snapshot.
	 */
	private List<AccessPointCommand> splitDeltaToAccessPointCommands(
			CalculatedDelta delta, UUID requestId) {
		Validate.notNull(delta, "Calculated Data must not be null");
		List<String> disabledDoorIds = doorEventInterface
				.getDisabledAccessPointIds();
		long startTime = System.currentTimeMillis();
		accessPointDeltaDataPopulator.populate(delta, disabledDoorIds);
		LOGGER.debug("accessPointDeltaDataPopulator takes {} ms for requestId : {} ",
				System.currentTimeMillis() - startTime, requestId);
		return translator.splitToCommands(delta, disabledDoorIds, requestId);
	}

	/**
	 * An empty list returns true without touching the queue client; any exception from filtering,
	 * sending or status updates is logged and turns into false.
	 */
	private boolean sendCommandListToMessageQueue(
			List<AccessPointCommand> accessPointCommandList, Phase phase) {
		if (accessPointCommandList.isEmpty()) {
			LOGGER.debug("Access point command list is empty");
			return true;
		} else {
			try {
				long startTime = System.currentTimeMillis();
				// removeIf changes the list in place, so for a bypass request the list held by the
				// request itself loses its offline entries.
				accessPointCommandList
						.removeIf(ap -> doorEventInterface
								.getAccessPoint(ap.getAccessPointId())
								.isMsfOffline());
				queueClient.sendMessage(accessPointCommandList, phase);
				// Ids are collected after filtering, so offline access points get no verifyQueue
				// call; the set removes duplicates, so an access point with three commands is
				// verified once.
				Set<String> accessPointIds = getAccessPointIds(accessPointCommandList);
				updateAccessPointStatus(accessPointIds);
				LOGGER.debug("sendCommandListToMessageQueue takes {} ms",
						System.currentTimeMillis() - startTime);
			} catch (Exception e) {
				LOGGER.error("Error :{}", e);
				return false;
			}
		}
		return true;
	}

	private void updateAccessPointStatus(Set<String> accessPointIds) {
		for (String accessPointId : accessPointIds) {
			doorEventInterface.verifyQueue(accessPointId);
		}
	}

	private Set<String> getAccessPointIds(
			List<AccessPointCommand> accessPointCommandList) {
		Set<String> accessPointIds = new HashSet<>();
		for (AccessPointCommand accessPointCommand : accessPointCommandList) {
			accessPointIds.add(accessPointCommand.getAccessPointId());
		}
		return accessPointIds;
	}

	/**
	 * A null DTO returns false; otherwise the door event interface decides the result.
	 */
	@Override
	public boolean modifySerialNumber(
			ModifySerialNumberDto modifySerialNumberDto) {
		LOGGER.debug("MessageQueueRequestWorkerImpl : modifySerialNumber # IN");
		synchronized (this) {
			if (modifySerialNumberDto != null)
				return doorEventInterface
						.modifySerialNumber(modifySerialNumberDto);
			return false;
		}
	}
}
