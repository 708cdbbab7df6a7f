package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.controller.AccessControlService;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.modules.AccessRequestInterface;
import com.assaabloy.shared.dsr.modules.DoorModuleMapper;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of AccessRequestInterface accessible from the vendor AL modules. It translates a
 * request into a call to requestAccess. The response of that call determines whether the Door Agent
 * is directed to grant or deny access.
 */
public class AccessRequestHandler implements AccessRequestInterface {

  private static final Logger LOGGER = LogManager.getLogger(AccessRequestHandler.class);

  private AccessControlService accessController;
  private DoorModuleMapper doorModuleMapper;
  
  /**
   * Unlock time in milliseconds, this constant is used to set how long the door should be open on
   * grant access from the middleware.
   */
  private static final Long UNLOCK_TIME = 10000L;

  /** Constructor, stores dependencies */
  public AccessRequestHandler(AccessControlService accessController, DoorModuleMapper doorModuleMapper) {
    this.accessController = accessController;
    this.doorModuleMapper = doorModuleMapper;
  }

  /**
   * Only the door id comes from the caller. The door type gets a new random id and the name
   * "doortype" on every call.
   */
  @Override
  @Transactional(readOnly = true)
  public void requestAccess(String doorId, Credential credential) {
    // Create dummy Door object, used as parameter to requestAccess
    Door door = Door.createDoor(doorId, new DoorType(UUID.randomUUID().toString(), "doortype", null));
    // The answer alone picks grant or deny. The Door Agent is looked up by doorId only after the
    // decision is made.
    boolean allowed = accessController.requestAccess(door, credential);
    // On grant the agent unlocks for UNLOCK_TIME, 10000 ms, which is 10 seconds. Deny takes no
    // time value. Both log lines include the credential format and value.
    if (allowed) {
      LOGGER.info("Access granted to door " + doorId + " for credential with format "
          + credential.getFormat() + " and value " + credential.getValue().getIntValue());
      // doorModuleMapper maps the doorId to the Door Agent that is responsible for managing the
      // door related to the doorId
      doorModuleMapper.getDoorAgentByDoorId(doorId).grant(UNLOCK_TIME);
    } else {
      LOGGER.info("Access denied to door " + doorId + " for credential with format "
          + credential.getFormat() + " and value " + credential.getValue().getIntValue());
      // doorModuleMapper maps the doorId to the Door Agent that is responsible for managing the
      // door related to the doorId
      doorModuleMapper.getDoorAgentByDoorId(doorId).deny();
    }
  }
}
