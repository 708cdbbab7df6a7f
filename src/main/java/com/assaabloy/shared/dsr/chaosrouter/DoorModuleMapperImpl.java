/*
 * Resolves door agents and controller agents for access points by mapping door types to the
 * factories that pluggable door modules provide, and wraps each agent in a proxy that locks the
 * access point around every call. init must run first: it builds both factory maps, wires the
 * shared interfaces into each module, initializes the modules, drops those that fail or decline,
 * and only then creates the semaphore that every agent getter hands to its interceptor. The agent
 * getters then look up the door's type in the repository, pick the factory registered for it, and
 * wrap the result through DynamicDelegator.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.chaosrouter.callback.CallbackSenderHandler;
import com.assaabloy.shared.dsr.chaosrouter.provisioning.ProvisioningRepository;
import com.assaabloy.shared.dsr.exception.DoorModuleInitializationException;
import com.assaabloy.shared.dsr.exception.UnsupportedDoorTypeException;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.schedule.ScheduleType;
import com.assaabloy.shared.dsr.modules.AccessRequestInterface;
import com.assaabloy.shared.dsr.modules.AgentFactory;
import com.assaabloy.shared.dsr.modules.CommunicationEndpointInterface;
import com.assaabloy.shared.dsr.modules.ControllerAgent;
import com.assaabloy.shared.dsr.modules.ControllerAgentFactory;
import com.assaabloy.shared.dsr.modules.DoorAgent;
import com.assaabloy.shared.dsr.modules.DoorAgentFactory;
import com.assaabloy.shared.dsr.modules.DoorCapabilities;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.modules.DoorModule;
import com.assaabloy.shared.dsr.modules.DoorModuleInfo;
import com.assaabloy.shared.dsr.modules.DoorModuleMapper;
import com.assaabloy.shared.dsr.modules.DoorRepository;
import com.assaabloy.shared.dsr.util.DsrProperties;
import com.assaabloy.shared.dsr.util.ManifestHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;

class DoorModuleMapperImpl implements DoorModuleMapper {

    private static final Logger LOGGER = LogManager.getLogger(DoorModuleMapperImpl.class);

    private static final String DATABASE_ERROR = "Database not properly initialized; Missing doortype ";

    /**
     * Keyed by the DoorType instance the repository returns, not the module's own instance; when
     * two modules register the same type, the later put replaces the earlier factory.
     */
    Map<DoorType, DoorAgentFactory> doorAgentFactories;
    Map<DoorType, ControllerAgentFactory> controllerAgentFactories;

    private DoorEventInterface doorEventInterface;
    private CommunicationEndpointInterface communicationEndpointInterface;
    private List<DoorModule> doorModules;
    private AccessRequestInterface accessRequestInterface;

    private DoorRepository doorRepository;
    private ProvisioningRepository provisioningRepository;

    private AccessPointSemaphore accessPointSemaphore;

    private DsrProperties properties;

    private CallbackSenderHandler callbackSenderHandler;

    public void setProvisioningRepository(ProvisioningRepository provisioningRepository) {
        this.provisioningRepository = provisioningRepository;
    }

    public void setDoorEventInterface(DoorEventInterface doorEventInterface) {
        this.doorEventInterface = doorEventInterface;
    }

    public void setCommunicationEndpointInterface(CommunicationEndpointInterface communicationEndpointInterface) {
        this.communicationEndpointInterface = communicationEndpointInterface;
    }

    /**
     * Stores the list that the finder returns; init later removes failed and disabled modules from
     * this same list, so the list must allow removal.
     */
    public void setDoorModules(DoorModuleFinder implementationFinder) {
        this.doorModules = implementationFinder.findDoorModules();
    }

    public void setAccessControlInterface(AccessRequestInterface accessRequestInterface) {
        this.accessRequestInterface = accessRequestInterface;
    }

    public void setDoorRepository(DoorRepository doorRepository) {
        this.doorRepository = doorRepository;
    }

    public void setCallbackSenderHandler(CallbackSenderHandler callbackSenderHandler) {
        this.callbackSenderHandler = callbackSenderHandler;
    }

    /**
     * Order matters: the maps must exist before initializeModule fills them, modules must receive
     * their interfaces before their own init runs, and accessPointSemaphore is set only at the
     * end, so agents requested before init completes get a null semaphore.
     */
    @Override
    public void init() {
        if (provisioningRepository != null) {
            this.provisioningRepository.getPredefinedSchedule(ScheduleType.ALWAYS_ON);
        }
        // Fresh concurrent maps on each call, so factories from an earlier init do not carry over.
        this.doorAgentFactories = new ConcurrentHashMap<>();
        this.controllerAgentFactories = new ConcurrentHashMap<>();

        String version = new ManifestHandler().getVersion();

        LOGGER.info("Using DSR server: " + version);
        LOGGER.info("Application DSR started successfully.");

        // Create the CallbackSenders
        this.callbackSenderHandler.createCallbackSendersAtStartup();

        this.reinitializeAllDoors();

        LOGGER.debug("Setting door registry interface for each module");

        if (this.doorEventInterface != null) {
            this.doorEventInterface.setModuleMapper(this);
        }

        for (DoorModule doorModule : this.doorModules) {
            doorModule.setDoorEventInterface(this.doorEventInterface);
            doorModule.setAccessControlInterface(this.accessRequestInterface);
            doorModule.setCommunicationEndpointInterface(this.communicationEndpointInterface);
            doorModule.setProperties(this.properties);

        }

        Collection<DoorModule> failedModules = new ArrayList<>();
        Collection<DoorModule> switchedOffModules = new ArrayList<>();

        LOGGER.debug("Initiating modules");
        for (DoorModule doorModule : this.doorModules) {

            // Stays true when initializeModule throws, so only a false return marks a module as
            // switched off.
            boolean wantsToStart = true;

            try {
                wantsToStart = initializeModule(doorModule);
            } catch (DoorModuleInitializationException e) {
                LOGGER.error("Failed to init CHAOS router module " + doorModule.getModuleName(), e);
                failedModules.add(doorModule);
            }

            if (!wantsToStart) {
                LOGGER.info("DSR Access Point Module " + doorModule.getModuleName() + " is disabled and will not start");
                switchedOffModules.add(doorModule);
            } else {
                LOGGER.info("DSR Module " + doorModule.getModuleName() + " started");
            }
        }

        // Removal happens after the loop because removing from the list while iterating it with
        // the for-each loop would throw ConcurrentModificationException.
        doorModules.removeAll(failedModules);
        doorModules.removeAll(switchedOffModules);

        this.accessPointSemaphore = new AccessPointSemaphore();
    }

    /**
     * Asks the door event interface to verify a queue for every door id the repository lists as
     * confirmed.
     */
    private void reinitializeAllDoors() {
        List<String> confirmDoorIds = this.doorRepository.getConfirmDoorIds();
        for (String doorId : confirmDoorIds) {
            this.doorEventInterface.verifyQueue(doorId);
        }
    }

    /**
     * Returns false without registering anything when the module's own init declines; otherwise
     * registers every door type of every door and controller factory.
     */
    boolean initializeModule(DoorModule doorModule) throws DoorModuleInitializationException {
        if (!doorModule.init()) {
            return false;
        }

        for (DoorAgentFactory factory : doorModule.getDoorAgentFactories()) {
            for (DoorType doorType : factory.getDoorTypes()) {
                // The DoorType from the repository becomes the map key, so a type the module
                // declares must already exist in the repository.
                DoorType doorTypedb = getDoorTypeByDoorTypeId(doorType.getDoorTypeId());
                if (doorTypedb != null) {
                    this.doorAgentFactories.put(doorTypedb, factory);
                } else {
                    LOGGER.error(DATABASE_ERROR + doorType);
                    // A RuntimeException is not caught by the DoorModuleInitializationException
                    // handler in init, so a missing door type ends init at this point.
                    throw new RuntimeException(DATABASE_ERROR + doorType);
                }
            }
        }

        for (ControllerAgentFactory factory : doorModule.getControllerAgentFactories()) {
            for (DoorType doorType : factory.getDoorTypes()) {
                DoorType doorTypedb = getDoorTypeByDoorTypeId(doorType.getDoorTypeId());
                if (doorTypedb != null) {
                    this.controllerAgentFactories.put(doorTypedb, factory);
                } else {
                    LOGGER.error(DATABASE_ERROR + doorType);
                    throw new RuntimeException(DATABASE_ERROR + doorType);
                }
            }
        }

        return true;
    }

    /**
     * Returns null rather than throwing when the repository raises UnsupportedDoorTypeException;
     * callers treat null as a missing type.
     */
    private DoorType getDoorTypeByDoorTypeId(String doorTypeId) {
        DoorType doorType = null;
        try {
            doorType = this.doorRepository.getDoorTypeByDoorTypeId(doorTypeId);
        } catch (UnsupportedDoorTypeException e) {
            LOGGER.error("UnsupportedDoorTypeException :{}", e);
        }
        return doorType;
    }

    /**
     * Stops every module that survived init, in list order.
     */
    @Transactional
    public void shutdownModules() {
        LOGGER.debug("Stopping all registered modules.");

        for (DoorModule doorModule : this.doorModules) {
            doorModule.stop();
        }

        LOGGER.info("Application DSR shutdown successfully.");
    }

    /**
     * Throws UnsupportedDoorTypeException when no factory was registered for the type, so an
     * unknown type fails here rather than returning a null agent.
     */
    private DoorAgent getDoorCommands(String accessPointId, DoorType doorType) {
        if (this.doorAgentFactories.containsKey(doorType)) {
            final DoorAgentFactory agentFactory = this.doorAgentFactories.get(doorType);
            return agentFactory.getDoorAgent(accessPointId, doorType);
        } else {
            throw new UnsupportedDoorTypeException(doorType);
        }
    }

    /**
     * The door agent is wrapped so each call goes through a DirectSemaphoreInterceptor bound to
     * this access point and the shared semaphore.
     */
    @Override
    public DoorAgent getDoorAgentByDoorId(String accessPointId) {

        DoorType doorType = this.doorRepository.getDoorTypeByDoorId(accessPointId);

        return DynamicDelegator.createInterceptingDelegateForClass(DoorAgent.class, this.getDoorCommands(accessPointId, doorType),
                new DirectSemaphoreInterceptor(accessPointId, this.accessPointSemaphore));
    }

    /**
     * Does nothing when no door agent factory is registered for the door's type.
     */
    public void purgeDoorAgent(String accessPointId) {

        Door door = getDoorByDoorId(accessPointId);
        DoorAgentFactory agentFactory = this.doorAgentFactories.get(door.getDoorType());
        if (agentFactory != null) {
            agentFactory.purgeAccessPointCompletely(accessPointId);
        }

    }

    /**
     * Only the two door type ids named here are purged; each purge is skipped when the type is not
     * in the repository or has no registered factory.
     */
    @Transactional
    public void purgeAllDoorAgent() {

        DoorType batteriesDoorTypedb = this.getDoorTypeByDoorTypeId("SxPx_Batteries");
        DoorType poweredDoorTypedb = this.getDoorTypeByDoorTypeId("SxPx_Powered");

        // The repository purge runs before the factory purges, inside the same transaction.
        this.doorRepository.purseAllS2Door();

        DoorAgentFactory batteriesAgentFactory = batteriesDoorTypedb == null ? null : this.doorAgentFactories.get(batteriesDoorTypedb);
        if (batteriesAgentFactory != null) {
            batteriesAgentFactory.purgeAllAccessPointCompletely();
        }

        DoorAgentFactory poweredAgentFactory = poweredDoorTypedb == null ? null : this.doorAgentFactories.get(poweredDoorTypedb);
        if (poweredAgentFactory != null) {
            poweredAgentFactory.purgeAllAccessPointCompletely();
        }
    }

    /**
     * Same lookup as the waiting variant but with a DirectSemaphoreInterceptor around the
     * multi-delegate controller proxy.
     */
    public ControllerAgent getControllerAgentByDoorId(String accessPointId) throws UnsupportedDoorTypeException, IllegalArgumentException {
        DoorType doorType = this.doorRepository.getDoorTypeByDoorId(accessPointId);
        return DynamicDelegator.createInterceptingDelegateForClass(ControllerAgent.class,
                this.createControllerAgentForDoor(doorType, accessPointId),
                new DirectSemaphoreInterceptor(accessPointId, this.accessPointSemaphore));
    }

    /**
     * A null agent from doGetControllerAgentForDoorType is filtered out by the multi-delegate, so
     * for an unregistered type every void call on the returned proxy does nothing instead of
     * failing.
     */
    private ControllerAgent createControllerAgentForDoor(DoorType doorType, String accessPointId) {
        return DynamicDelegator.createMultiDelegateForClass(ControllerAgent.class,
                this.doGetControllerAgentForDoorType(doorType, accessPointId));
    }

    /**
     * Differs from getDoorAgentByDoorId only in the interceptor: WaitingForSemaphoreInterceptor
     * waits up to its timeout for the access point and throws if it stays busy.
     */
    @Override
    public DoorAgent getWaitingDoorAgentByDoorId(String accessPointId) {

        DoorType doorType = this.doorRepository.getDoorTypeByDoorId(accessPointId);

        return DynamicDelegator.createInterceptingDelegateForClass(DoorAgent.class, this.getDoorCommands(accessPointId, doorType),
                new WaitingForSemaphoreInterceptor(accessPointId, this.accessPointSemaphore));

    }

    @Override
    public ControllerAgent getWaitingControllerAgentByDoorId(String accessPointId) throws UnsupportedDoorTypeException, IllegalArgumentException {
        DoorType doorType = this.doorRepository.getDoorTypeByDoorId(accessPointId);
        return DynamicDelegator.createInterceptingDelegateForClass(ControllerAgent.class,
                this.createControllerAgentForDoor(doorType, accessPointId), new WaitingForSemaphoreInterceptor(accessPointId, this.accessPointSemaphore));

    }

    /**
     * Throws UnsupportedDoorTypeException when no remaining module declares the type.
     */
    @Override
    public DoorCapabilities getDoorCapabilities(DoorType doorType) {
        return this.getDoorModuleByDoorType(doorType).getDoorCapabilities(doorType);
    }

    /**
     * Reflects only the modules still in the list after init removed failed and disabled ones.
     */
    @Override
    public List<DoorModuleInfo> getDoorModulesInfo() {

        List<DoorModuleInfo> moduleInfoList = new ArrayList<>();

        for (DoorModule doorModule : this.doorModules) {
            DoorModuleInfo moduleInfo = new DoorModuleInfo();
            moduleInfo.setBuildNumber(doorModule.getModuleBuildNumber());
            moduleInfo.setDescription(doorModule.getModuleDescription());
            moduleInfo.setName(doorModule.getModuleName());
            moduleInfo.setVersion(doorModule.getModuleVersion());
            moduleInfoList.add(moduleInfo);
        }

        return moduleInfoList;
    }

    public Door getDoorByDoorId(String northboundDoorId) throws IllegalArgumentException {
        return this.doorRepository.getDoorById(northboundDoorId);
    }

    /**
     * Matches on door type id strings, so a DoorType that is not the repository instance still
     * matches; only door agent factories are searched, and the first matching module in list order
     * wins.
     */
    private DoorModule getDoorModuleByDoorType(final DoorType doorType) {
        for (DoorModule doorModule : this.doorModules) {
            for (AgentFactory agentFactory : doorModule.getDoorAgentFactories()) {
                for (DoorType type : agentFactory.getDoorTypes()) {
                    if (type.getDoorTypeId().equals(doorType.getDoorTypeId())) {
                        return doorModule;
                    }
                }
            }
        }
        throw new UnsupportedDoorTypeException(doorType);
    }

    /**
     * Returns null for a type with no registered controller factory; createControllerAgentForDoor
     * relies on the delegator dropping that null.
     */
    protected ControllerAgent doGetControllerAgentForDoorType(DoorType doorType, String accessPointId) {
        LOGGER.debug("doGetControllerAgentForDoorType(" + accessPointId + ")");
        LOGGER.debug("Requested DoorType: " + doorType);

        if (this.controllerAgentFactories.containsKey(doorType)) {
            final ControllerAgentFactory agentFactory = this.controllerAgentFactories.get(doorType);
            LOGGER.debug("Selected agent factory: " + agentFactory);
            return agentFactory.getControllerAgent(doorType, accessPointId);
        } else {
            return null;
        }
    }

    /**
     * Called after init, so only modules that initialized and chose to start are started.
     */
    @Override
    @Transactional
    public void start() {

        LOGGER.debug("Starting modules");

        for (DoorModule doorModule : this.doorModules) {
            doorModule.start();
        }

    }

    public void setProperties(DsrProperties properties) {
        this.properties = properties;
    }

}
