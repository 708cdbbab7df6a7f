/*
 * Looks up the current and the previous endpoint parameters for an access point id;
 * DoorAgent.applyAESOnRadio takes exactly such a current and previous pair.
 */
package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;

/**
 * The communication parameters (encryption, key) a door module uses to talk to an access point.
 */
public interface CommunicationEndpointInterface {

    EndpointParam getCommunicationEndpoint(String accessPointId);

    EndpointParam getCommunicationPreviousEndpoint(String accessPointId);
}
