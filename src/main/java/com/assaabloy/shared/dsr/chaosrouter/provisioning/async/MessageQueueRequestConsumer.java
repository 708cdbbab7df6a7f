/*
 * Contract for handling one dequeued request or one serial-number change, each reporting success
 * as a boolean.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning.async;

import com.assaabloy.shared.dsr.model.dto.ModifySerialNumberDto;

public interface MessageQueueRequestConsumer {
	public boolean sendDeltaToMessageQueue(MessageQueueRequest messageQueueRequest);
	public boolean modifySerialNumber(ModifySerialNumberDto modifySerialNumberDto);
}
