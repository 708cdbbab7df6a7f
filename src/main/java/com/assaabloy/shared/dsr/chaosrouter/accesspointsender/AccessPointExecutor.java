package com.assaabloy.shared.dsr.chaosrouter.accesspointsender;

import com.assaabloy.shared.dsr.chaosrouter.commandcallback.CommandResult;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;

/**
 * Interface that defines the contract for a class that will execute
 * commands on Access Points.
 *
 */
public interface AccessPointExecutor {

  /**
   * Runs one queued command against an access point and reports the outcome as a CommandResult.
   */
  CommandResult callAccessPoint(AccessPointCommand commandToExecute);

  void killSession(String id);

  /**
   * Only executors that defer callbacks need to override this.
   */
  default void sendCallbackLater(String accessPointId) {
    //Not necessary to implement in subclasses, default implementation is empty
  }

  void reset(String id);
}
