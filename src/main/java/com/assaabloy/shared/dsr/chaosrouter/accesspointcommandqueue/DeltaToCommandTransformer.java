/*
 * Wraps each DTO into an AccessPointCommand whose command type, access point id and request id are
 * fixed when the transformer is built. Every command produced by one instance therefore shares
 * those three values and differs only in its payload item.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import com.assaabloy.shared.dsr.model.dto.BaseDto;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.stg.commons.collections.Transformer;

import java.util.UUID;

public class DeltaToCommandTransformer<T extends BaseDto> implements Transformer<T, AccessPointCommand> {
	private CommandType commandType;
	private String accessPointId;
	private UUID requestId;
	public DeltaToCommandTransformer(CommandType commandType, String accessPointId, UUID requestId) {
		this.commandType = commandType;
		this.accessPointId = accessPointId;
		this.requestId = requestId;
	}

	@Override
	public AccessPointCommand transform(T item) {
		// The boolean argument is false for every command this transformer creates.
		return new AccessPointCommand(accessPointId, commandType, requestId, false, item);
	}

}
