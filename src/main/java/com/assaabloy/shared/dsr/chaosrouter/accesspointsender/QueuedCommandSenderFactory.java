/*
 * Creates an AccessPointExecutor for a given access point id.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointsender;

@FunctionalInterface
public interface QueuedCommandSenderFactory {

  AccessPointExecutor createNewSender(String accessPointId);

}
