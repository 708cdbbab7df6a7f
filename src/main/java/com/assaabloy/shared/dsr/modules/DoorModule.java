/*
 * Contract a lock-family module implements. It receives the router's DoorEventInterface,
 * AccessRequestInterface, CommunicationEndpointInterface and properties through setters. In return
 * it offers door and controller agent factories, capabilities per door type, and the four
 * descriptive strings that fill a DoorModuleInfo.
 */
package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.exception.DoorModuleInitializationException;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.util.DsrProperties;

import java.util.Collection;

/**
 * A pluggable module that talks to one family of locks. Every DoorModule bean in the context is
 * loaded. The router hands it its interfaces, then calls init, start and, at shutdown, stop.
 */
public interface DoorModule {

    void setDoorEventInterface(DoorEventInterface doorEventInterface);

    void setAccessControlInterface(AccessRequestInterface accessRequestInterface);

    void setCommunicationEndpointInterface(CommunicationEndpointInterface communicationEndpointInterface);

    void setProperties(DsrProperties properties);

    /**
     * Returns false when the module is switched off and must not be started.
     */
    boolean init() throws DoorModuleInitializationException;

    void start();

    void stop();

    /**
     * Factories come as collections, so one module can serve several door types through several
     * factories, each of which lists its own types through getDoorTypes.
     */
    Collection<DoorAgentFactory> getDoorAgentFactories();

    Collection<ControllerAgentFactory> getControllerAgentFactories();

    DoorCapabilities getDoorCapabilities(DoorType doorType);

    String getModuleName();

    String getModuleVersion();

    String getModuleBuildNumber();

    String getModuleDescription();
}
