/*
 * Contract for putting work onto in-memory queues: a delta with its request id or a command list,
 * each with or without an explicit phase, plus serial-number changes for a separate queue. Every
 * method returns nothing, so a failure can only show as an exception.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning.async;

import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.dto.ModifySerialNumberDto;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;

import java.util.List;
import java.util.UUID;

public interface MessageQueueRequestProducer {
	public void addMesssageQueueRequestToQueue(CalculatedDelta delta, UUID requestId);
	public void addMesssageQueueRequestToQueue(List<AccessPointCommand> accessPointCommandList);
	public void addMesssageQueueRequestToQueue(List<AccessPointCommand> accessPointCommandList, Phase commandsPhase);
	public void addMesssageQueueRequestToQueue(CalculatedDelta delta, UUID requestId, Phase commandsPhase);
	public void addMesssageToEnhancedQueue(ModifySerialNumberDto modifySerialNumberDto);
}
