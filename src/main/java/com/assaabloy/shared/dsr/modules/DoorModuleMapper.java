/*
 * Resolves an access point id to the agents of the door module that serves its type, and has its
 * own init and start like DoorModule.
 */
package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.model.internal.DoorType;

import java.util.List;

/**
 * Routes requests for a door to the agents of the door module that handles the door's type.
 */
public interface DoorModuleMapper {

    void init();

    void start();

    DoorAgent getDoorAgentByDoorId(String accessPointId);

    /**
     * Like getDoorAgentByDoorId, but each call on the agent waits for the door to be free.
     */
    DoorAgent getWaitingDoorAgentByDoorId(String accessPointId);

    /**
     * The controller agent exists only in a waiting form, while door agents come in both forms.
     */
    ControllerAgent getWaitingControllerAgentByDoorId(String accessPointId);

    DoorCapabilities getDoorCapabilities(DoorType doorType);

    List<DoorModuleInfo> getDoorModulesInfo();
}
