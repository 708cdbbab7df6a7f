/*
 * Adds to AgentFactory the lookup of one access point's DoorAgent, by id and then door type, and
 * purges of what the factory holds for one access point or for all of them.
 */
package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.model.internal.DoorType;

/**
 * Hands out the door agent of an access point, and forgets what it keeps about access points.
 */
public interface DoorAgentFactory extends AgentFactory {

    DoorAgent getDoorAgent(String accessPointId, DoorType doorType);

    void purgeAccessPointCompletely(String accessPointId);

    void purgeAllAccessPointCompletely();
}
