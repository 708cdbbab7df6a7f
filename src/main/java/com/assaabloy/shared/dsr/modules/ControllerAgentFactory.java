/*
 * Adds to AgentFactory the lookup of one access point's ControllerAgent. The door type comes first
 * here, the reverse of the argument order in DoorAgentFactory.getDoorAgent.
 */
package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.model.internal.DoorType;

/**
 * Hands out the controller agent (provisioning data: users, schedules, authorizations, modes) of
 * an access point.
 */
public interface ControllerAgentFactory extends AgentFactory {

    ControllerAgent getControllerAgent(DoorType doorType, String accessPointId);
}
