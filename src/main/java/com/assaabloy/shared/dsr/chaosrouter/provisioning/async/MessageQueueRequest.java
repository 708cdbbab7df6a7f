/*
 * A unit of queued work in one of two shapes: a calculated delta tagged with a request id, or a
 * ready-made list of access point commands. Each shape carries the phase that the consumer passes
 * to the queue client when sending.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning.async;

import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class MessageQueueRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	private CalculatedDelta delta;
	private UUID requestId;
	private List<AccessPointCommand> accessPointCommandList;
	/**
	 * Starts false, so a request built with a delta is translated by the consumer; only the
	 * command-list constructor sets it from its argument.
	 */
	private boolean byPassDelta = false;
	private Phase phase;
	
	/**
	 * Leaves the command list null, so the consumer works from the delta.
	 */
	public MessageQueueRequest(CalculatedDelta delta, UUID requestId, Phase phase){
		this.delta = delta;
		this.requestId = requestId;
		this.phase = phase;
	}
	
	/**
	 * Leaves delta and request id null, so logging a request built here shows a null id.
	 */
	public MessageQueueRequest(List<AccessPointCommand> accessPointCommandList, boolean byPassDelta, Phase phase){
		this.accessPointCommandList = accessPointCommandList;
		this.byPassDelta = byPassDelta;
		this.phase = phase;
	}
	
	public Phase getPhase() {
		return phase;
	}
	
	public boolean isByPassDelta() {
		return byPassDelta;
	}

	public void setByPassDelta(boolean byPassDelta) {
		this.byPassDelta = byPassDelta;
	}

	public List<AccessPointCommand> getAccessPointCommandList() {
		return accessPointCommandList;
	}

	public void setAccessPointCommandList(
			List<AccessPointCommand> accessPointCommandList) {
		this.accessPointCommandList = accessPointCommandList;
	}

	public CalculatedDelta getDelta() {
		return delta;
	}
	public void setDelta(CalculatedDelta delta) {
		this.delta = delta;
	}
	public UUID getRequestId() {
		return requestId;
	}
	public void setRequestId(UUID requestId) {
		this.requestId = requestId;
	}
}
