/*
 * Common base of DoorAgentFactory and ControllerAgentFactory; getDoorTypes lists the door types
 * that a factory serves.
 */
package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.model.internal.DoorType;

import java.util.Collection;

/**
 * A factory of agents for the door types it declares.
 */
public interface AgentFactory {

    Collection<DoorType> getDoorTypes();
}
