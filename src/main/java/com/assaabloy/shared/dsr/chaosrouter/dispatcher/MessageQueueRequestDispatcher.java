/*
 * Runs two endless background threads, each blocking on its own queue. One passes each
 * MessageQueueRequest to the consumer's delta send, and the other passes each serial number
 * modification to the consumer's modifySerialNumber. An item that fails or is incomplete is only
 * logged. Each loop then moves on to the next queued item, so nothing is retried here.
 */
package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

import com.assaabloy.shared.dsr.chaosrouter.provisioning.async.MessageQueueRequest;
import com.assaabloy.shared.dsr.chaosrouter.provisioning.async.MessageQueueRequestConsumer;
import com.assaabloy.shared.dsr.model.dto.ModifySerialNumberDto;

import java.util.concurrent.BlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * MessageQueueRequestDispatcher takes MessageQueueRequest objects, which are
 * DTOs that encapsulate accessPointCommandList and other related info (including requestId),
 * from a queue and hands them to the consumer asynchronously in a background thread.
 * A second background thread hands queued serial number modifications to the consumer.
 *
 */
public class MessageQueueRequestDispatcher {

    private static final Logger LOGGER = LogManager.getLogger(MessageQueueRequestDispatcher.class);
    
    private MessageQueueRequestConsumer messageQueueRequestWorker;
    private BlockingQueue<MessageQueueRequest> queue;
	private BlockingQueue<ModifySerialNumberDto> enhancedModeQueue;
    private Backgrounder backgrounder;
	private EnhancedModeBackgrounder enhancedModeBackgrounder;
	
	public MessageQueueRequestDispatcher(MessageQueueRequestConsumer messageQueueRequestWorker,
            BlockingQueue<MessageQueueRequest> queue, BlockingQueue<ModifySerialNumberDto> enhancedModeQueue) {
        this.messageQueueRequestWorker = messageQueueRequestWorker;
        this.queue = queue;
		this.enhancedModeQueue = enhancedModeQueue;
        backgrounder = new Backgrounder();
		enhancedModeBackgrounder = new EnhancedModeBackgrounder();
        // Both threads are started before the constructor returns and loop forever. The dispatcher
        // keeps no reference to them.
        new Thread(backgrounder).start();
		new Thread(enhancedModeBackgrounder).start();
    }
    
    private class Backgrounder implements Runnable {

        /**
         * Overwritten for every request. It only carries the result from the consumer call to the
         * check below within one iteration.
         */
        private boolean isComplete = false;
        
        @Override
        public void run() {
        	
            while (true) {
                MessageQueueRequest msgRequest = null;
                try {
                    // Blocks until a request is queued.
                    msgRequest = queue.take();
                    isComplete = messageQueueRequestWorker.sendDeltaToMessageQueue(msgRequest);
                    // For example, a request that bypasses the delta and has an empty command list
                    // counts as incomplete even when the consumer returned true.
                    if (msgRequest.isByPassDelta() && msgRequest.getAccessPointCommandList() != null
                            && msgRequest.getAccessPointCommandList().isEmpty()) {
                        isComplete = false;
                    }
                    if (!isComplete) {
                        // Thrown here only to reach the debug log in the handler below. The loop
                        // then continues with the next request.
                        throw new InterruptedException();
                    }
                    LOGGER.debug(
                            "Task # Send message to delta queue # completed for request id : " + msgRequest.getRequestId());
                } catch (InterruptedException e) {
                    LOGGER.debug("Task # Send message to delta queue # could not be completed for request id : "
                            + msgRequest.getRequestId());
                } catch (RuntimeException e) {
                    // Runtime failures from the consumer are logged with their stack trace, and
                    // the loop keeps running.
                    LOGGER.error("Task # Send message to delta queue # failed for request id : "
                            + msgRequest.getRequestId(), e);
                }
            }
        }
    }
	
	private class EnhancedModeBackgrounder implements Runnable {

	        private boolean isComplete = false;
	        
	        @Override
	        public void run() {
	            while (true) {
	            	ModifySerialNumberDto modifySerialNumberDto = null;
	                try {
	                	modifySerialNumberDto = enhancedModeQueue.take();
	                    // A false result is treated the same way as an incomplete delta request:
	                    // logged at debug level and dropped.
	                    isComplete =  messageQueueRequestWorker.modifySerialNumber(modifySerialNumberDto);
	                    if (!isComplete) {
	                        throw new InterruptedException();
	                    }
	                    LOGGER.debug(
	                            "Task # Call modifySerialNumber completed for request id : " + modifySerialNumberDto.getId());
	                } catch (InterruptedException e) {
	                    LOGGER.debug("Task # Call modifySerialNumber could not completed for request id : "
	                            + modifySerialNumberDto.getId());
	                } catch (RuntimeException e) {
	                    LOGGER.error("Task # Call modifySerialNumber failed for request id : "
	                            + modifySerialNumberDto.getId(), e);
	                }
	            }
	        }
	    }
}
