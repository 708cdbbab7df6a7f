/*
 * Builds a new QueuedCommandToAccessPointExecutor each time a sender is requested, handing it the
 * seven collaborators captured by the constructor. The factory keeps no other state, so all
 * executors it creates share the same collaborator instances while each executor is its own
 * object.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointsender;

import com.assaabloy.shared.dsr.chaosrouter.accesspoint.AccessPointCommandServiceInterface;
import com.assaabloy.shared.dsr.chaosrouter.commandcallback.CommandCallbackAdministratorImpl;
import com.assaabloy.shared.dsr.chaosrouter.transaction.GetTransactionDataHandler;
import com.assaabloy.shared.dsr.chaosrouter.transaction.SetTransactionDataHandler;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.modules.DoorModuleMapper;
import com.assaabloy.shared.dsr.util.DsrProperties;

public class QueuedCommandSenderFactoryImpl implements QueuedCommandSenderFactory {

  /**
   * Collaborators set once at construction and passed unchanged to every executor built by
   * createNewSender.
   */
  private GetTransactionDataHandler getTransactionDataHandler;
  private SetTransactionDataHandler setTransactionDataHandler;
  private CommandCallbackAdministratorImpl dsrEventAdministrator;
  private DoorModuleMapper doorModuleMapper;
  private DoorEventInterface doorEventInterface;
  private DsrProperties dsrProperties;
  private AccessPointCommandServiceInterface accessPointCommandService;

  /**
   * Each argument is stored as given, with no validation, and is later handed straight to the
   * executors.
   */
  public QueuedCommandSenderFactoryImpl(
      CommandCallbackAdministratorImpl dsrEventAdministrator,
      DoorModuleMapper doorModuleMapper,
      DoorEventInterface doorEventInterface,
      GetTransactionDataHandler getTransactionDataHandler,
      SetTransactionDataHandler setTransactionDataHandler,
      DsrProperties dsrProperties,
      AccessPointCommandServiceInterface accessPointCommandService  ) {
    this.setTransactionDataHandler = setTransactionDataHandler;
    this.dsrEventAdministrator = dsrEventAdministrator;
    this.doorModuleMapper = doorModuleMapper;
    this.doorEventInterface = doorEventInterface;
    this.getTransactionDataHandler = getTransactionDataHandler;
    this.dsrProperties = dsrProperties;
    this.accessPointCommandService = accessPointCommandService;
  }

  @Override
  public AccessPointExecutor createNewSender(String accessPointId) {
      // A new instance is made on every call and nothing is cached, so two calls with the same id
      // return two distinct executors.
      QueuedCommandToAccessPointExecutor sender =
          new QueuedCommandToAccessPointExecutor(
              this.doorModuleMapper,
              this.doorEventInterface,
              this.dsrEventAdministrator,
              this.getTransactionDataHandler,
              this.setTransactionDataHandler,
              dsrProperties,
              accessPointCommandService);
      return sender;
    }
}
