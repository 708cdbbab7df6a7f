/*
 * Wraps deltas or command lists in a request and puts them on one blocking queue, and puts
 * serial-number DTOs on a second blocking queue. The overloads without a phase use PROVISIONING.
 * When a put is interrupted, it is tried up to ten more times; if none succeeds, a
 * RuntimeException is thrown to the caller. Queues and the door event interface come from the
 * three-argument constructor or from setters.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning.async;

import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.dto.ModifySerialNumberDto;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessageQueueRequestProducerImpl implements MessageQueueRequestProducer {
	private static final Logger LOGGER = LogManager
			.getLogger(MessageQueueRequestProducerImpl.class);
	
	private BlockingQueue<MessageQueueRequest> queue;
	private BlockingQueue<ModifySerialNumberDto> enhancedModeQueue;
	private DoorEventInterface doorEventInterface;
	
	/**
	 * Leaves both queues and the door event interface null, so the setters must run before any
	 * enqueue.
	 */
	public MessageQueueRequestProducerImpl(){
		
	}
	
	public MessageQueueRequestProducerImpl(
			BlockingQueue<MessageQueueRequest> queue,
			BlockingQueue<ModifySerialNumberDto> enhancedModeQueue,
			DoorEventInterface doorEventInterface) {
		this.queue = queue;
		this.enhancedModeQueue = enhancedModeQueue;
		this.doorEventInterface = doorEventInterface;
	}

	public BlockingQueue<MessageQueueRequest> getQueue() {
		return queue;
	}

	public void setQueue(BlockingQueue<MessageQueueRequest> queue) {
		this.queue = queue;
	}
	
	public BlockingQueue<ModifySerialNumberDto> getEnhancedModeQueue() {
		return enhancedModeQueue;
	}

	public void setEnhancedModeQueue(
			BlockingQueue<ModifySerialNumberDto> enhancedModeQueue) {
		this.enhancedModeQueue = enhancedModeQueue;
	}

	public void setDoorEventInterface(DoorEventInterface doorEventInterface) {
		this.doorEventInterface = doorEventInterface;
	}

	@Override
	public void addMesssageQueueRequestToQueue(CalculatedDelta delta, UUID requestId) {
		long startTime = System.currentTimeMillis();
		addMesssageQueueRequestToQueue(delta, requestId, Phase.PROVISIONING);
		LOGGER.debug("addMesssageQueueRequestToQueue DSR requestId : {} takes {} ms", requestId,
				System.currentTimeMillis() - startTime);
	}
	
	@Override
	public void addMesssageQueueRequestToQueue(CalculatedDelta delta, UUID requestId, Phase phase) {
		LOGGER.debug("MessageQueueRequestProducerImpl :  addMesssageQueueRequestToQueue for request id : {}",requestId);
		MessageQueueRequest messageQueueRequest = new MessageQueueRequest(delta, requestId, phase);
		addToQueueWithExceptionHandling(messageQueueRequest);
	}
	
	/**
	 * Of the enqueue methods, only this overload calls verifyQueue, once per distinct access point
	 * id and only after the put has returned; no offline filtering happens here.
	 */
	@Override
	public void addMesssageQueueRequestToQueue(List<AccessPointCommand> accessPointCommandList) {
		addMesssageQueueRequestToQueue(accessPointCommandList, Phase.PROVISIONING);
		Set<String> accessPointIds = getAccessPointIds(accessPointCommandList);
		updateAccessPointStatus(accessPointIds);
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

	@Override
	public void addMesssageQueueRequestToQueue(List<AccessPointCommand> accessPointCommandList,
			Phase commandsPhase) {
		LOGGER.debug("MessageQueueRequestProducerImpl :  addMesssageQueueRequestToQueue # IN");
		// The bypass flag is always true here, so the consumer sends this list as given instead of
		// looking for a delta.
		MessageQueueRequest messageQueueRequest = new MessageQueueRequest(accessPointCommandList , true, commandsPhase);
		addToQueueWithExceptionHandling(messageQueueRequest);
	}

	/**
	 * Trace: if the first put is interrupted, the loop tries attempts 1 to 10; should attempt 3
	 * succeed, isCompleted becomes true and the loop stops with retryCount at 4. If all ten fail,
	 * a RuntimeException with no message is thrown. The queue size is logged only when the first
	 * put succeeds.
	 */
	private void addToQueueWithExceptionHandling(
			MessageQueueRequest messageQueueRequest) {
		boolean isCompleted = false;
		int retryCount = 1;
		try {
			addToQueue(messageQueueRequest);
			LOGGER.debug("Message queue size is  : " + queue.size());
		} catch (InterruptedException e) {
			while(retryCount<=10 && !isCompleted){
				LOGGER.debug("Add to Queue Retry Count is : " + retryCount);
				isCompleted = exceptionHandlingForAddToQueue(messageQueueRequest);
				retryCount++;
			}
			if(!isCompleted){
				LOGGER.debug("Add to Queue Retry Maximum count occured. ");
				throw new RuntimeException();
			}
		}
	}

	private boolean exceptionHandlingForAddToQueue(
			MessageQueueRequest messageQueueRequest) {
		try {
			addToQueue(messageQueueRequest);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	/**
	 * put waits for space when a bounded queue is full, and the instance lock is held while it
	 * waits, so other enqueues on this producer wait too.
	 */
	synchronized void addToQueue(MessageQueueRequest messageQueueRequest) throws InterruptedException {
		queue.put(messageQueueRequest);
	}
	
	@Override
	public void addMesssageToEnhancedQueue(
			ModifySerialNumberDto modifySerialNumberDto) {
		addToQueueWithExceptionHandling(modifySerialNumberDto);
	}
	
	/**
	 * Uses the same ten-retry scheme as the request queue, but for the serial-number queue.
	 */
	private void addToQueueWithExceptionHandling(
			ModifySerialNumberDto modifySerialNumberDto) {
		boolean isCompleted = false;
		int retryCount = 1;
		try {
			addToQueue(modifySerialNumberDto);
			LOGGER.debug("Enhanced Message queue size is  : " + enhancedModeQueue.size());
		} catch (InterruptedException e) {
			while(retryCount<=10 && !isCompleted){
				LOGGER.debug("Add to Enhanced Queue Retry Count is : " + retryCount);
				isCompleted = exceptionHandlingForAddToQueue(modifySerialNumberDto);
				retryCount++;
			}
			if(!isCompleted){
				LOGGER.debug("Add to Enhanced Queue Retry Maximum count occured. ");
				throw new RuntimeException();
			}
		}
	}

	private boolean exceptionHandlingForAddToQueue(
			ModifySerialNumberDto modifySerialNumberDto) {
		try {
			addToQueue(modifySerialNumberDto);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	/**
	 * Synchronized on the same instance as the request-queue put, so the two queues never receive
	 * puts from this producer at the same moment.
	 */
	synchronized void addToQueue(ModifySerialNumberDto modifySerialNumberDto) throws InterruptedException {
		enhancedModeQueue.put(modifySerialNumberDto);
	}
}
