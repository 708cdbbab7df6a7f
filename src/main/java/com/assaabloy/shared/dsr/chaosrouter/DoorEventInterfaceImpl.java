/*
 * Receives door-side events and management calls, and keeps the door repository, the per-door
 * command-queue workers and the sync-status verifier in step, publishing each resulting door state
 * as a DsrEventMessage. Connection, registration and confirmation attach a command-queue worker
 * for a connected door, then call notifyDoorStatus, which derives PENDING or SYNCHRONIZED from
 * whether queued messages exist. Bulk import runs in two steps: addAndConfirmMultipleAccessPoint
 * stores the doors and puts their ids on the bounded importDataQueue, and one of the
 * start…BackgroundProcess methods later drains that queue to build each door's command queue
 * messages. Each collaborator is injected through a setter or the application context and is used
 * without a null check.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.AccessPointCommandCommandProcessor;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageConverter;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageConverterImpl;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageRepository;
import com.assaabloy.shared.dsr.chaosrouter.callback.CallbackSenderHandler;
import com.assaabloy.shared.dsr.chaosrouter.dispatcher.AccessPointCommandQueueDispatcher;
import com.assaabloy.shared.dsr.chaosrouter.jms.QueueListenerFactory;
import com.assaabloy.shared.dsr.chaosrouter.provisioning.DataModelValidator;
import com.assaabloy.shared.dsr.chaosrouter.provisioning.ProvisioningServiceInterface;
import com.assaabloy.shared.dsr.chaosrouter.query.QueryServiceInterface;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.AccessPointCommandWorkerRepository;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.QueueClient;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.WorkerPriority;
import com.assaabloy.shared.dsr.chaosrouter.scheduler.HouseKeeper;
import com.assaabloy.shared.dsr.chaosrouter.sequencemaintainer.ImportUtilitySemaphore;
import com.assaabloy.shared.dsr.chaosrouter.sequencemaintainer.SequentialWSCall;
import com.assaabloy.shared.dsr.chaosrouter.sequencemaintainer.ServiceSemaphore;
import com.assaabloy.shared.dsr.dao.IdNotFoundDAOException;
import com.assaabloy.shared.dsr.exception.AccessPointNotConfirmedException;
import com.assaabloy.shared.dsr.exception.BadParameterException;
import com.assaabloy.shared.dsr.exception.UnknownIdentityException;
import com.assaabloy.shared.dsr.hibernate.CommandQueueMessageDAOImpl;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.model.dto.ModifySerialNumberDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.external.AccessPointImportBean;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.AccessPointReloadReason;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.BulkImportStatus;
import com.assaabloy.shared.dsr.model.internal.BulkImportType;
import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorOrigin;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.FirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.ImportedDoor;
import com.assaabloy.shared.dsr.model.internal.LogSerialNumber;
import com.assaabloy.shared.dsr.model.internal.NetworkProfile;
import com.assaabloy.shared.dsr.model.internal.RadioFirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.ReaderFirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatusVerifier;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AlarmDefinition;
import com.assaabloy.shared.dsr.model.internal.config.DefaultConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.DefaultFilter;
import com.assaabloy.shared.dsr.model.internal.config.SystemConfigDefinition;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParamFactory;
import com.assaabloy.shared.dsr.model.internal.log.AlarmLogEntry;
import com.assaabloy.shared.dsr.model.internal.log.AlarmLogEntryBuilder;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.model.internal.log.LogOrigin;
import com.assaabloy.shared.dsr.model.internal.radiocertupdate.RadioCertificateUpdateStatus;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.model.util.DsrUidGenerator;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.modules.DoorModuleInfo;
import com.assaabloy.shared.dsr.modules.DoorModuleMapper;
import com.assaabloy.shared.dsr.modules.DoorRepository;
import com.assaabloy.shared.dsr.modules.crypto.RandomNumberFactoryImpl;
import com.assaabloy.shared.dsr.sargent.SargentDoorAgentRepository;
import com.assaabloy.shared.dsr.sargent.TimeZoneService;
import com.assaabloy.shared.dsr.sargent.UserService;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumberParser;
import com.assaabloy.shared.dsr.support.model.parameter.GetDsrStatusResponse;
import com.assaabloy.stg.commons.collections.Pair;
import com.garleno.shared.msf.helper.MsfHelper;
import com.garleno.shared.msf.utils.MsfUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mortbay.util.SingletonList;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.annotation.Transactional;

/**
 * This is the entry point for all events from a door into the DoorManagement
 * module.
 *
 */
class DoorEventInterfaceImpl implements DoorEventInterface, ApplicationContextAware {

    private static final Logger LOGGER = LogManager.getLogger(DoorEventInterfaceImpl.class);

    /**
     * Named logger used only by the bulk-functionality background drain and by
     * addBulkProvisioningCommands, so bulk import progress is written apart from the class logger.
     */
    private static final Logger BULK_IMPORT_LOGGER = LogManager.getLogger("bulkImportUtilityLogger");

    private DoorRepository doorRepository;

    /**
     * Topic client that saveLogs publishes to, always in the PROVISIONING phase.
     */
    private QueueClient<DsrEventMessage> eventTopicClient;

    /**
     * Creates the per-door command processor that attachListener registers, with a priority chosen
     * from the door type.
     */
    private QueueListenerFactory<AccessPointCommandCommandProcessor> accessPointCommandQueueListenerFactory;

    /**
     * Registry of attached per-door workers. Its hasWorker answer, together with the door's
     * connected flag, is also the online test in updateOnlineStatusForDoor, so detaching a worker
     * makes a door read as offline.
     */
    private AccessPointCommandWorkerRepository<AccessPointCommand> accessPointCommandQueueWorkerRepository;

    /**
     * Woken through notifyListener each time a new worker is attached.
     */
    private AccessPointCommandQueueDispatcher dispatcher;

    private HouseKeeper houseKeeper;
    
    private CommandQueueMessageRepository commandQueueMessageRepository;

    private ProvisioningServiceInterface provisioningService;

    private DoorModuleMapper moduleMapper;

    private CallbackSenderHandler callbackSenderHandler;

    /**
     * Built inline rather than injected. It turns AccessPointCommand lists into
     * CommandQueueMessage rows for a given phase, optionally numbered from a given starting
     * message index.
     */
    private CommandQueueMessageConverter<AccessPointCommand, CommandQueueMessage> commandQueueMessageConverter = new CommandQueueMessageConverterImpl<AccessPointCommand, CommandQueueMessage>();

    private DataModelValidator dataModelValidator;
    
    /**
     * Guards the provisioning reload paths (firmware tampered, integrity check failure, response
     * type pin exists). Its permit count comes from the SequentialWSCall value for each call name.
     */
    private ServiceSemaphore serviceSemaphore;
    
    /**
     * Two permits are tried, not waited for, around each bulk import step. The method-call marker
     * is set and cleared only when the permits were obtained.
     */
    private ImportUtilitySemaphore utilitySemaphore;

    private UserService userService;

    private TimeZoneService timeZoneService;
    
    /**
     * Held so the "msfHelper" bean can be looked up at the moment it is needed.
     */
    private ApplicationContext context;
    
    /**
     * Its client ids are the open session ids that setDoorConnected checks before marking a door
     * connected.
     */
    private SargentDoorAgentRepository sargentDoorAgentRepository;
    
    /**
     * Supplies an id for imported access points whose import bean carries none.
     */
    private DsrUidGenerator idGenerator = new DsrUidGenerator();
    
    /**
     * Bounded at 10 pending id lists. put blocks while the queue is full, so
     * addAndConfirmMultipleAccessPoint waits for a background drain once ten batches are waiting.
     */
    private BlockingQueue<List<String>> importDataQueue = new ArrayBlockingQueue<>(10);
    
    /**
     * Used only by getUserDtoByUserId to load users.
     */
    private QueryServiceInterface queryServiceInterface;
    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setEventTopicClient(QueueClient<DsrEventMessage> eventTopicClient) {
        this.eventTopicClient = eventTopicClient;
    }

    public void setAccessPointCommandQueueListenerFactory(QueueListenerFactory<AccessPointCommandCommandProcessor> accessPointCommandQueueListenerFactory) {
        this.accessPointCommandQueueListenerFactory = accessPointCommandQueueListenerFactory;
    }

    public void setAccessPointCommandQueueWorkerRepository(AccessPointCommandWorkerRepository<AccessPointCommand> accessPointCommandQueueWorkerRepository) {
        this.accessPointCommandQueueWorkerRepository = accessPointCommandQueueWorkerRepository;
    }

    public void setDispatcher(AccessPointCommandQueueDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setHouseKeeper(HouseKeeper houseKeeper) {
        this.houseKeeper = houseKeeper;
    }

    public void setCommandQueueMessageRepository(CommandQueueMessageRepository commandQueueMessageRepository) {
        this.commandQueueMessageRepository = commandQueueMessageRepository;
    }

    public void setProvisioningService(ProvisioningServiceInterface provisioningService) {
        this.provisioningService = provisioningService;
    }

    public void setCallbackSenderHandler(CallbackSenderHandler callbackSenderHandler) {
        this.callbackSenderHandler = callbackSenderHandler;
    }

    public void setDoorRepository(DoorRepository doorRepository) {
        this.doorRepository = doorRepository;
    }

    public void setServiceSemaphore(ServiceSemaphore serviceSemaphore) {
		this.serviceSemaphore = serviceSemaphore;
	}

	@Override
    public void setModuleMapper(DoorModuleMapper moduleMapper) {
        this.moduleMapper = moduleMapper;
    }

    /**
     * The worker is detached first for any id, even when the door is unknown or is a cylinder, so
     * no processor keeps serving its queue. Only doors that are neither cylinder nor msf offline
     * are then marked disconnected, and only confirmed ones have their CLEANUP-phase housekeeping
     * cleared and housekeeping enqueued again before the status event is sent.
     */
    public void setDoorDisconnected(String doorId) throws UnknownIdentityException {
        detachQueueListner(doorId);
        Door door = doorRepository.getDoorById(doorId);
        if((door != null) && door.isNotCylinder() && door.isNotMsfOffline()) {
            doorRepository.setDoorDisconnected(doorId);
            if (door.isConfirmed()) {
            	houseKeeper.cleanHouseKeepingForAccessPoint(doorId, Phase.CLEANUP);
            	houseKeeper.enqueHouseKeepingForAccessPoint(doorId);
            }
            notifyDoorStatus(door);
        }
    }

    public void setDoorConnected(Long sessionId, String doorId) throws UnknownIdentityException {
        
    	// A non-null session id must still be among the agent repository's client ids; if that
    	// session has already closed, the door is left as it was. A null session id skips this
    	// check.
    	if(sessionId!=null && !(sargentDoorAgentRepository.getClientIds().contains(sessionId))) {
    		LOGGER.debug("Failed to set door connected to true as session is already closed for session id: {} for doorId : {}", sessionId, doorId);
    		return;
    	}
    	
        doorRepository.setDoorConnected(doorId);
        
    	// The door is read again after setDoorConnected so that attachListener sees isConnected
    	// true. Unconfirmed doors are marked connected but get neither a worker nor a status
    	// event.
    	Door door = doorRepository.getDoorById(doorId);
        if (door.isConfirmed()) {
            attachListener(door);
            notifyDoorStatus(door);
        }
    }

    /**
     * Registers a door into the door management module unless a door with the
     * same door type and serial number is already known.
     * 
     * @param doorTypeId
     * @param doorSerial
     * @param doorOrigin
     * @return the known or newly registered door
     */
    public synchronized Door registerDoorUnlessKnown(String doorTypeId, String doorSerial, DoorOrigin doorOrigin) {
        // The method is synchronized, so two concurrent calls for the same type and serial cannot
        // both miss this lookup and register the door twice through this instance.
        Door door = doorRepository.getDoorByDoorTypeIdAndSerialNumber(doorTypeId, doorSerial);
        if (door != null) {
            return door;
        }
        door = doorRepository.registerDoor(doorTypeId, doorSerial, doorOrigin);
        // Whether a newly registered door is confirmed at once is decided by the data model
        // validator, not by the caller.
        boolean autoConfirm = dataModelValidator.autoConfirmAccessPoint();
        
        if(door.isNotCylinder() && door.isNotMsfOffline()) {
            if (autoConfirm) {
                // Confirm commands are queued by housekeeping only when the repository reports
                // that the confirmation succeeded; otherwise the door stays unconfirmed and gets
                // no worker.
                boolean success = doorRepository.confirmAccessPoint(door.getId());
                if (success) {
                	houseKeeper.confirmAccessPoint(door.getId());
                	//After confirmAccessPoint, commands exist in command queue.
                	verifyQueue(door.getId());
                	//Item wouldn't contain synch status unless we query DB.
                	door = doorRepository.getDoorById(door.getId());
                    attachListener(door);
                }
            }
            // Every new door that is neither cylinder nor msf offline gets a status event, whether
            // confirmed or not. Cylinder and msf offline doors are registered silently.
            notifyDoorStatus(door);
        }
        return door;
    }
    
    /*
     * This method created for to extract last 16 digit serial number
     */
    private String extractSerialNumber(String serialNumber) {
    	// Keeps only the last 16 characters. For example, a 20-character serial loses its first 4
    	// characters, and a serial of 16 characters or fewer is returned unchanged. The serial
    	// must not be null.
    	if(serialNumber.length() > 16){
    		return serialNumber.substring(serialNumber.length()-16);
    	}
    	return serialNumber;
    }

	/**
	 * This method create accesspoint as confirmed
	 * 
	 * @param accessPointImportBeanList
	 * @param isBulkDataImportProcess
	 * @param dbStatusId
	 */
	public void addAndConfirmMultipleAccessPoint(List<AccessPointImportBean> accessPointImportBeanList, boolean isBulkDataImportProcess,
			long dbStatusId) {
		// populateDoor splits the beans into brand-new doors keyed by serial and attribute updates
		// keyed by existing door id. Existing doors are then loaded, unconfirmed ones are
		// confirmed and marked SYNCHRONIZED, and new and updated doors are stored in one
		// registerBulkDoors call. The ids of new doors, plus those of existing doors confirmed
		// here, are finally queued for background command generation.
		LOGGER.info("Calling addAndConfirmMultipleAccessPoint for adding accesspoints to DB");
		Map<String, Door> addNewDoorMap = new HashMap<>();
		Map<String, Door> updateDoorMap = new HashMap<>();
		houseKeeper.readScheduleFromOTAConfigFile();
		// tryAcquire does not wait; when the permits are unavailable the import continues without
		// the method marker, and the release below is skipped to match.
		boolean permitsAcquired = utilitySemaphore.tryAcquire(2);
		if(permitsAcquired) {
			utilitySemaphore.setMethodCall("addAndConfirmMultipleAccessPoint");
		}
		
		Map<String, Map<AccessPointAttribute, String>> updateAttributes = new HashMap<>();
		List<Door> needToApplyConfirmedCommands = new ArrayList<>(); 
		populateDoor(accessPointImportBeanList, addNewDoorMap, updateAttributes, isBulkDataImportProcess);
		
		if(!updateAttributes.isEmpty()) {
			// Only ids collected for already-known serials are loaded here; their maps carry just
			// the credential version and description attributes.
			List<Door> doors = doorRepository.getConfirmDoorByIds(new ArrayList<>(updateAttributes.keySet()));
			for(Door door : doors) {
				// Unconfirmed accesspoints are confirmed here and queued for confirm commands.
				if (!door.isConfirmed()) {
					door.setConfirmed(true);
					door.setSynchStatus(SynchronizationStatus.SYNCHRONIZED);
					door.setStatusDescription(SynchronizationStatus.SYNCHRONIZED.name());
					door.setLastSyncTime(new Date());
					door.updateAttributes(updateAttributes.get(door.getId()));
					needToApplyConfirmedCommands.add(door);
				} else {
					Map<AccessPointAttribute, String> newAttributes = updateAttributes.get(door.getId());
					door.updateAttributes(newAttributes);
				}
				// Keyed by serial number, like addNewDoorMap.
				updateDoorMap.put(door.getSerialNumber(), door);
			}
		}

		List<Door> addNewDoors = new ArrayList<>(addNewDoorMap.values());
		List<Door> updateDoors = new ArrayList<>(updateDoorMap.values());
		if(!addNewDoors.isEmpty() || !updateDoors.isEmpty()){
			try {
				LOGGER.info("Calling registerBulkDoors for adding accesspoints to DB");
				// A failure here is logged and no door ids are counted or queued.
				doorRepository.registerBulkDoors(addNewDoors, updateDoors);
			} catch (Exception e) {
				LOGGER.error("Error in method registerBulkDoors " + e);
				addNewDoors.clear();
				needToApplyConfirmedCommands.clear();
			}
		}

		// The permits and the method marker, when held, are given up before the bulk status update
		// and before the ids are queued.
		if(permitsAcquired) {
			utilitySemaphore.removeMethodCall("addAndConfirmMultipleAccessPoint");
			utilitySemaphore.release(2);
		}
		
		// Only new doors are counted for the bulk status; newly confirmed existing doors are
		// appended after the count. For example, 3 new doors and 2 newly confirmed ones give a
		// count of 3 and a queued batch of 5 ids.
		List<String> doorIds = addNewDoors.parallelStream().map(Door::getId).collect(Collectors.toList());
		// Update BulkImportStatus
		if(isBulkDataImportProcess) {
			BulkImportStatus bulkImportStatus = new BulkImportStatus();
			bulkImportStatus.setStatusId(dbStatusId);
			bulkImportStatus.setImportType(BulkImportType.ACCESS_POINTS);
			bulkImportStatus.setCount((long)doorIds.size());
			// Passes updateRetryCount false and updateCount true, so only the stored count
			// changes.
			updateBulkImportStatus(bulkImportStatus, false, true);
		}
		
		// Put new and newly confirmed doors into importDataQueue for background processing
		doorIds.addAll(needToApplyConfirmedCommands.parallelStream().map(Door::getId).collect(Collectors.toList()));
		try {
			// An empty list is still queued when nothing was stored; processImportedAccessPoint
			// returns at once for it.
			importDataQueue.put(doorIds);
		} catch (InterruptedException e1) {
			// On interruption this batch is dropped and only logged. Catching InterruptedException
			// leaves the thread's interrupt flag cleared.
			LOGGER.error("Error while putting data to importDataQueue:", e1);
		}
		LOGGER.info("End method addAndConfirmMultipleAccessPoint");
	}

	/**
	 * For each bean, the serial is cut to its last 16 characters and parsed, and its power type
	 * selects the battery or external-powered door type. A serial already in the repository adds
	 * its attribute map to updateAttributes under the existing door id. Any other serial becomes a
	 * new door that is confirmed and SYNCHRONIZED, as long as the confirmation quota lasts.
	 */
	private void populateDoor(List<AccessPointImportBean> accessPointImportBeanList,
			Map<String, Door> addNewDoorMap, Map<String, Map<AccessPointAttribute, String>> updateAttributes, boolean isBulkDataImportProcess) {
		
		DoorType externalPowered = doorRepository.getDoorTypeByDoorTypeId("SxPx_Powered");
		DoorType batteryPowered = doorRepository.getDoorTypeByDoorTypeId("SxPx_Batteries");
		boolean isDataImporterdFromOTATool = dataModelValidator.isDSRInstalledAsOTATool();

		Map<String, String> existingSerialNumberAndDoorId = doorRepository.getSerialNumberAndDoorId();
		// Quota of new locks that may still be confirmed, lowered once for each new door. For
		// example, with a quota of 2 and three unknown serials A, B and C, A and B are added and C
		// is skipped, while known serials are still updated.
		int count = dataModelValidator.numberOfLocksLeftToBeConfirmed();
		
		for (AccessPointImportBean accessPointImportBean : accessPointImportBeanList) {
			SerialNumber serialNumber = SerialNumberParser.parseSerial(extractSerialNumber(accessPointImportBean.getSerialNumber()));
			String lockSerialNumber = serialNumber.getSerialNumber();
			String credFirmwareVersion = accessPointImportBean.getCredVersion().equals("NA")?"":accessPointImportBean.getCredVersion();
		    SerialNumber.Power power = serialNumber.getPower();
		    boolean isBatteryPowered = false;
		    if (SerialNumber.Power.BATTERIES == power) {
		        isBatteryPowered = true;
		    }

			Map<AccessPointAttribute, String> attributeMap = new EnumMap<AccessPointAttribute, String>(AccessPointAttribute.class);
			// Cut to at most 255 characters by StringUtils.abbreviate, which leaves null as null.
			// A null description and the literal text "null" in any case are both left out of the
			// map.
			String description = StringUtils.abbreviate(accessPointImportBean.getDescription(), 255);
			String firmwareVersion = accessPointImportBean.getFirmwareVersion();

			if (!credFirmwareVersion.isEmpty()) {
				attributeMap.put(AccessPointAttribute.CC_FIRMWARE_VERSION, "v00.01.00." + credFirmwareVersion);
			}
			if (description != null && !"null".equalsIgnoreCase(description)) {
				attributeMap.put(AccessPointAttribute.DESCRIPTION, description);
			}

			if (!existingSerialNumberAndDoorId.containsKey(lockSerialNumber)) {
				// Skip new doors once no more locks are left to be confirmed
				if (count == 0) {
					continue;
				}

				// Firmware version and battery or DC level are recorded only for new doors. Maps
				// for existing doors never carry them.
				if (firmwareVersion != null && !"null".equalsIgnoreCase(firmwareVersion)) {
					attributeMap.put(AccessPointAttribute.FIRMWARE_VERSION, firmwareVersion);
				}
				// Outside bulk import, the bean's battery level is stored as BATTERY_LEVEL for
				// battery-powered serials and as DC_VOLTAGE otherwise.
				if(!isBulkDataImportProcess) {
					attributeMap.put((isBatteryPowered) ? AccessPointAttribute.BATTERY_LEVEL: AccessPointAttribute.DC_VOLTAGE,
	                         String.valueOf(accessPointImportBean.getBatteryLevel()));
				}
				// A null or empty access point id in the bean is replaced by a generated UID.
				String accessPointId = StringUtils.isEmpty(accessPointImportBean.getAccessPointId())?idGenerator.generateUIDString():accessPointImportBean.getAccessPointId();

				DoorType doorType = isBatteryPowered ? batteryPowered : externalPowered;
				Door newDoor = Door.createDoor(accessPointId, doorType);
				// OTA_IMPORT results only when DSR is installed as the OTA tool and this is not a
				// bulk import. Every other combination gives EAC_IMPORT.
				newDoor.setDoorOrigin(isDataImporterdFromOTATool ? isBulkDataImportProcess ? DoorOrigin.EAC_IMPORT : DoorOrigin.OTA_IMPORT : DoorOrigin.EAC_IMPORT);
				newDoor.setSerialNumber(lockSerialNumber);
				newDoor.setActualSerialNumber(lockSerialNumber);
				// Identify if it is Medeco Cylinder or not
				if (newDoor.isCylinder()) {
					confirmMedecoCylinder(newDoor);
				}
				newDoor.setConfirmed(true);
				newDoor.setSynchStatus(SynchronizationStatus.SYNCHRONIZED);
				newDoor.setStatusDescription(SynchronizationStatus.SYNCHRONIZED.name());
				newDoor.setLastSyncTime(new Date());
				newDoor.updateAttributes(attributeMap);
				addNewDoorMap.put(lockSerialNumber, newDoor);
				count--;
			} else {
				// For an existing door the map holds at most the credential version and the
				// description.
				updateAttributes.put(existingSerialNumberAndDoorId.get(lockSerialNumber), attributeMap);
			}
		}
	}

	/**
	 * Marks the door confirmed with PENDING status and the current time as its last sync time.
	 */
	private void confirmMedecoCylinder(Door cylinder) {
		cylinder.setConfirmed(true);
		cylinder.setSynchStatus(SynchronizationStatus.PENDING);
		cylinder.setStatusDescription(SynchronizationStatus.PENDING.name());
		cylinder.setLastSyncTime(new Date());
	}

	/**
	 * Drains importDataQueue until it is seen empty, so batches added afterwards wait for the next
	 * call. Each batch is turned into confirm-style commands, then its ids are marked PENDING in
	 * the verifier. If the batch's door update failed, processImportedAccessPoint has emptied the
	 * id list, so no id is marked.
	 */
	public void startImportAccessPointBackgroundProcess() {
		try {
			while (!importDataQueue.isEmpty()) {
				List<String> doorIds = importDataQueue.take();
				processImportedAccessPoint(doorIds, dataModelValidator.isDSRInstalledAsOTATool(), false);
				verifyQueueForBulkDoor(doorIds);
			}
		} catch (InterruptedException e) {
			// An interruption stops the drain; batches not yet taken stay on the queue.
			LOGGER.error("Error in processImportedAccessPoint method while processing:");
		}
	}

	/**
	 * Same drain as above with the bulk flag set, so a non-OTA installation builds the full
	 * provisioning commands for each door rather than only confirm commands.
	 */
	public void startImportAccessPointBackgroundProcessForBulkFunctionality() {
		BULK_IMPORT_LOGGER.info("Start process for queuing confirmation commands for bulk access points");
		try {
			while (!importDataQueue.isEmpty()) {
				List<String> doorIds = importDataQueue.take();
				processImportedAccessPoint(doorIds, dataModelValidator.isDSRInstalledAsOTATool(), true);
				verifyQueueForBulkDoor(doorIds);
			}
		} catch (InterruptedException e) {
			BULK_IMPORT_LOGGER.error("Error in processImportedAccessPoint method while processing:" + e);
		}
	}

	/**
	 * Defaults are loaded once per batch. Then, for each door, housekeeping builds its command
	 * queue messages, numbered on from a running index, the door is set PENDING, and all doors are
	 * saved in one update. An empty or null id list returns before any repository call.
	 */
	private void processImportedAccessPoint(List<String> doorIds, boolean isDSRInstalledAsOTATool, boolean isBulkDataImportProcess) {
		LOGGER.info("Start method processImportedAccessPoint");
		if (null == doorIds || doorIds.isEmpty())
			return;

		List<DefaultConfigItem> defaultBatteryPoweredConfigItems = null;
		List<SystemConfigDefinition> defaultSystemConfigDefinitions = null;
		List<DefaultConfigItem> batteryPoweredDefaultConfigItems = null;
		List<DefaultConfigItem> externalPoweredDefaultConfigItems = null;
		List<DefaultFilter> defaultFilterItems = null;
		List<AlarmDefinition> defaultAlarmDefinitions = null;

		DoorType batteryPowered = doorRepository.getDoorTypeByDoorTypeId("SxPx_Batteries");
		// DSR OTA installations take the bulk door config items from the house keeper.
		if(!isDSRInstalledAsOTATool) {
			DoorType externalPowered = doorRepository.getDoorTypeByDoorTypeId("SxPx_Powered");

			defaultSystemConfigDefinitions = doorRepository.getDefaultSystemConfigDefinition();
			batteryPoweredDefaultConfigItems = doorRepository.getDefaultConfigItemsByDoorType(batteryPowered);
			externalPoweredDefaultConfigItems = doorRepository.getDefaultConfigItemsByDoorType(externalPowered);
			defaultFilterItems = doorRepository.getDoorDefaultFilters();
			defaultAlarmDefinitions = doorRepository.getDefaultDoorAlarmsSettings();
		} else {
			defaultBatteryPoweredConfigItems = houseKeeper.getConfigItemsForBulkDoorsByDoorType(batteryPowered);
		}
		List<ImportedDoor> doors = doorRepository.getConfirmImportedDoorByIds(doorIds);
		boolean permitsAcquired = utilitySemaphore.tryAcquire(2);
		if(permitsAcquired) {
			utilitySemaphore.setMethodCall("processImportedAccessPoint");
		}

		// Each door's messages start at newMessageIndex, which then moves past them. For example,
		// starting at 100, a door given 3 messages and then one given 2 leave newMessageIndex at
		// 105, and the shared counter is set to 104, the last index reserved. The set happens only
		// if the counter still holds 100.
		long messageIndex = commandQueueMessageRepository.getMessageIndexForBulkImport();
		long newMessageIndex = messageIndex;
		for (ImportedDoor door : doors) {
			door.setSynchStatus(SynchronizationStatus.PENDING);
			door.setStatusDescription(SynchronizationStatus.PENDING.name());
			// Only EAC bulk import process has to process more parameters.
			if(isBulkDataImportProcess && !isDSRInstalledAsOTATool) {
				// Full provisioning: the door gets the system config, the default items for its
				// power type, filters and alarms.
				houseKeeper.getBulkImportCommands(door, defaultSystemConfigDefinitions, (door.isBatteryPowered() ? batteryPoweredDefaultConfigItems : externalPoweredDefaultConfigItems), defaultFilterItems, defaultAlarmDefinitions, null, null, newMessageIndex);
			} else {
				// Process only confirm commands for bulk doors
				Set<AccessPointConfigItem> beforeFwUpgradeConfigItems = houseKeeper.getConfigItemsForFwUpgradeForBulkDoors(door.getId(), defaultBatteryPoweredConfigItems, true);
				Set<AccessPointConfigItem> afterFwUpgradeConfigItems = houseKeeper.getConfigItemsForFwUpgradeForBulkDoors(door.getId(), defaultBatteryPoweredConfigItems, false);
				// For Battery powered doors it will add after firmware configuration items.
				if(door.getDoorType().isDoorTypeBatteryPowered()){
					door.updateConfigItems(afterFwUpgradeConfigItems);
				}
				houseKeeper.getBulkImportCommands(door, null, null, null, null, beforeFwUpgradeConfigItems, afterFwUpgradeConfigItems, newMessageIndex);
			}
			door.setLastSyncTime(new Date());
			newMessageIndex += door.getCommandQueueMessages().size();
		}
		CommandQueueMessageDAOImpl.messageIndex.compareAndSet(messageIndex, newMessageIndex - 1);
		if(permitsAcquired) {
			utilitySemaphore.removeMethodCall("processImportedAccessPoint");
			utilitySemaphore.release(2);
		}
		try {
			LOGGER.info("Start method updateImportedDoors");
			// Update failures are logged and not rethrown. The id list is emptied so callers do
			// not mark these doors PENDING.
			doorRepository.updateImportedDoors(doors);
		} catch (Exception e) {
			LOGGER.error("Error in method updateImportedDoors: " + e);
			doorIds.clear();
		}
	}

    /**
     * Removes the stored door first, then its worker and helper data, then its cached sync status
     * in the verifier.
     */
    public void unregisterDoor(String accessPointId) {
        doorRepository.removeDoor(accessPointId);
        detachQueueListner(accessPointId);
        SynchronizationStatusVerifier.removeAccessPoint(accessPointId);
    }

    @Override
    public void setTimeOfLastHouseKeeping(String accessPointId) {
        doorRepository.setTimeOfLastHouseKeepingForDoor(accessPointId);
    }

    @Override
    public void addOrUpdateBatteryHistory(String accessPointId, String voltage) {
        doorRepository.addOrUpdateBatteryHistory(accessPointId, voltage);
    }

    @Override
    public void addOrUpdateRSSIHistory(String accessPointId, String rssiValue){
    	doorRepository.addOrUpdateRSSIHistory(accessPointId, rssiValue);
    }

    /**
     * Attributes are stored first; a store failure is logged and rethrown before anything else
     * happens. When FIRMWARE_TAMPERED is "TRUE" in any case, DSR is not the OTA tool, and none of
     * the listed reset, upgrade or push-key commands is queued, the door's queue is purged and
     * provisioning is reinitialised to clear the flag. The reload reason is then recorded and an
     * alarm event is sent.
     */
    public void updateDoorAttributes(String accessPointId, Map<AccessPointAttribute, String> attributes, boolean notifyUpdatedCallback) {
        try {
            doorRepository.updateAttributes(accessPointId, attributes);
        } catch (RuntimeException e) {
            LOGGER.error("An error occurred while storing updated AccessPointAttributes for AccessPoint " + accessPointId, e);
            throw e;
        }
        Door door = doorRepository.getDoorById(accessPointId);
        if(attributes.containsKey(AccessPointAttribute.FIRMWARE_TAMPERED) && !dataModelValidator.isDSRInstalledAsOTATool() && attributes.get(AccessPointAttribute.FIRMWARE_TAMPERED).equalsIgnoreCase("TRUE"))
        {
            LOGGER.warn(accessPointId + " has FIRMWARE_TAMPERED flag set. This will cause a full reload of provisioning data.");
            // If any of these five command types is already queued, the reload is skipped, so
            // repeated tampered reports do not queue the reload again.
            if(!commandQueueMessageRepository.isAlreadyCommandExists(accessPointId,
                    Arrays.asList(CommandType.RESET_FIRMWARE_TAMPERED,
                            CommandType.UPGRADE_CC_FIRMWARE,
                            CommandType.UPGRADE_FIRMWARE,
                            CommandType.READER_HID_FIRMWARE_UPGRADE,
                            CommandType.READER_PUSH_KEY), null,
                    null)){
                LOGGER.warn(accessPointId + " door does not have RESET_FIRMWARE_TAMPERED command in the table hence inserting the same to clear the dirty bit");

                // Serialization is added in case of queries
                String sequentialCall = "UPDATEDOORATTRIBUTES";
                SequentialWSCall sequentialWSCall = SequentialWSCall.fromValue(sequentialCall);
                if(serviceSemaphore.tryAcquire(sequentialWSCall.wsCallValue())) {
                    serviceSemaphore.setWsCallInSet(sequentialCall);
                }
                // Purging first means older queued commands are not sent ahead of the reload
                // commands added next.
                commandQueueMessageRepository.purgeQueueMessages(accessPointId);

                // The door's battery flag, read before the reload, is passed on to the
                // reinitialisation.
                provisioningService.reInitializeAccessPointForDirtyBit(accessPointId, DsrUidGenerator.NO_UUID, true, door.isBatteryPowered());
                LOGGER.warn(accessPointId + " door commands inserted for reInitializeAccessPointForDirtyBit");
                // Reason for reloading provisioning data due to FIRMWARE_TAMPERED flag is updated.
                doorRepository.updateReloadReason(accessPointId, AccessPointReloadReason.FIRMWARE_TAMPERED);
                // Send Alarm Log Entry: FIRMWARE_TAMPERED
                sendFirmwaretamperedEvent(door);
                // Serialization is removed in case of queries
                serviceSemaphore.removeWsCallInSet(sequentialCall);
                serviceSemaphore.release(SequentialWSCall.valueOf(sequentialCall).wsCallValue());
            }else{
                LOGGER.warn(accessPointId + " door has RESET_FIRMWARE_TAMPERED command in the table hence not doing anything");
            }
        }
        // notifyDoorStatus derives the status from the queue at that moment, so after a reload it
        // reports PENDING even though the door object was read earlier.
        if (notifyUpdatedCallback) {
            notifyDoorStatus(door);
        }
    }
    
    @Override
    public void updateDoorAttributes(String accessPointId, Map<AccessPointAttribute, String> attributes) {
        updateDoorAttributes(accessPointId, attributes, true);
    }

    @Override
    public void updateDoorSystemConfig(String accessPointId, Map<Integer, Pair<String, String>> attributes) {
        try {
            doorRepository.updateDoorSystemConfig(accessPointId, attributes);
        } catch (RuntimeException e) {
            LOGGER.error("An error occurred while storing updated System Info for AccessPoint " + accessPointId, e);
            throw e;
        }
    }

    
    @Override
    public void resetDoorStatus(String accessPointId) {
        // If the verifier rejects CLEARED from the current status, the change is skipped, but
        // verifyQueue still recomputes the status from the queue.
        changeDoorStatus(accessPointId, SynchronizationStatus.CLEARED, SynchronizationStatus.CLEARED.name());
        verifyQueue(accessPointId);
    }
    
    /**
     * Synchronized so that the read, the check and the update are not interleaved for calls on
     * this instance. The verifier decides whether the transition is allowed, statuses that stop
     * communication purge the queue before they are stored, and an event is sent only when the
     * repository reports success. Returns false when the transition is rejected or the update
     * fails.
     */
    public synchronized boolean changeDoorStatus(String accessPointId, SynchronizationStatus status, String statusDescription) {
        Door door = doorRepository.getDoorById(accessPointId);
        boolean success = false;
        if (SynchronizationStatusVerifier.isStatusChangeAllowed(door.synchStatus(), status)) {
            if(SynchronizationStatusVerifier.thisStatePreventsTalkingToTheAccessPoint(status)){
                commandQueueMessageRepository.purgeQueueMessages(accessPointId);
            }
            success = doorRepository.updateDoorStatus(accessPointId, status, statusDescription);
            if(success){
                door = doorRepository.getDoorById(accessPointId);
                notifyDoorStatus(door);
            }
        }
        return success;
    }

    @Override
    public void setDoorOutOfSynch(String accessPointId, CommandType failingCommandType, SynchronizationStatus status, String statusDescription) {
    	List<CommandType> listCommandType = new ArrayList<>();
    	listCommandType.add(CommandType.MODIFY_SERIAL_NUMBER);
    	listCommandType.add(CommandType.UPGRADE_FIRMWARE);
    	listCommandType.add(CommandType.UPGRADE_CC_FIRMWARE);
    	
    	// If a serial-number change or a firmware upgrade is queued, only MODIFY_SERIAL_NUMBER
    	// messages are purged and the door goes PENDING instead of the requested status, leaving
    	// the upgrade commands queued. Otherwise the whole queue is purged and the given status is
    	// applied.
    	if (commandQueueMessageRepository.isAlreadyCommandExists(accessPointId, listCommandType, null, null)) {
    		LOGGER.warn("Door is OUT_OF_SYNC but we put Door in Pending state due to existance of MODIFY_SERIAL_NUMBER or UPGRADE_FIRMWARE in queue :" + accessPointId );
	    	List<CommandType> commandTypes= new ArrayList<>();
			commandTypes.add(CommandType.MODIFY_SERIAL_NUMBER);
			commandQueueMessageRepository.purgeQueueMessagesForSomeCommands(accessPointId, commandTypes, true);
            if(failingCommandType!=null){
            	// some commands might have come OTA flag true that we also need to purge.
			    LOGGER.info("Perging command {} even if its OTA Flag is true.", failingCommandType);
                commandQueueMessageRepository.purgeQueueMessageForAccesspoint(accessPointId, failingCommandType);
            }
			changeDoorStatus(accessPointId, SynchronizationStatus.PENDING, SynchronizationStatus.PENDING.toString());
		} else {
        	LOGGER.warn("Door is OUT_OF_SYNC " + accessPointId );
        	commandQueueMessageRepository.purgeQueueMessages(accessPointId);
        	if(failingCommandType!=null){
            	// some commands might have come OTA flag true that we also need to purge.
			    LOGGER.info("Perging command {} even if its OTA Flag is true.", failingCommandType);
                commandQueueMessageRepository.purgeQueueMessageForAccesspoint(accessPointId, failingCommandType);
            }
        	changeDoorStatus(accessPointId, status, statusDescription);
        }
	}

    @Override
    public void sendEvent(DsrEventMessage dsrMessage, String accessPointId) {
    	try {
    		// Forwards the event only when the verifier allows events for this door's current
    		// state. Unknown ids are logged at debug level and swallowed, so the caller sees no
    		// error.
    		Door door = doorRepository.getDoorById(accessPointId);
    		if(SynchronizationStatusVerifier.isSendEventOrMessageAllowed(door)) {
    			sendEvent(dsrMessage);
    		}
    	} catch(IdNotFoundDAOException ex) {
    		// An unknown accessPointId might have send an event, which would be external from DSR.
			LOGGER.debug("An event was sent from an unknown lock :{}", ex);
    	} catch(UnknownIdentityException ui) {
    		// An unknown accessPointId might have send an event
			LOGGER.debug("An event was sent from an unknown lock: {}", ui);
		}
    }
    
    public void confirmAccessPoint(String accessPointId) {
        // The door must have a serial that parses as valid. Confirm commands are queued before
        // verifyQueue, so the recomputed status counts them, and only then are the worker attached
        // and the event sent.
        boolean success = doorRepository.confirmAccessPoint(accessPointId);
        Door door = doorRepository.getDoorById(accessPointId);
        SerialNumber serialNumber = SerialNumberParser.parseSerial(door.getSerialNumber());
        if (success && (door != null) && door.isNotCylinder() && door.isNotMsfOffline() && serialNumber.isValid()) {
            houseKeeper.confirmAccessPoint(accessPointId);
            verifyQueue(accessPointId);
            attachListener(door);
            notifyDoorStatus(door);
        }
    }

    public void unconfirmAccessPoint(String accessPointId) {
        // Only the stored flag changes here. Queue messages and the worker are removed by
        // removeAccessPointQueueMessagesAndListeners.
        doorRepository.unconfirmAccessPoint(accessPointId);
    }

    public void removeAccessPointQueueMessagesAndListeners(String accessPointId) {
        // Only confirmed doors are handled: the MSF access area is deleted, queue messages are
        // purged, the worker is detached, an event is sent and the verifier entry is dropped. An
        // unconfirmed door is left untouched.
        Door door = doorRepository.getDoorById(accessPointId);
        if(door.isConfirmed()) {
        	MsfHelper msfHelper = context.getBean("msfHelper", MsfHelper.class);
        	msfHelper.checkAndProcessMSFAcessArea(doorRepository.getDoorById(accessPointId), MsfUtils.OPERATIONS.DELETE);
            commandQueueMessageRepository.purgeQueueMessagesBeforeRemovingAccessPoint(accessPointId);
            detachQueueListner(accessPointId);
            notifyDoorStatus(door);

            SynchronizationStatusVerifier.removeAccessPoint(accessPointId);
        }
    }

    public void removeAllAccessPointQueueMessagesAndListeners() {

        // Clears every door's queue messages, workers and cached sync statuses, without sending
        // any status event.
        commandQueueMessageRepository.purgeQueueMessages();
        detachAllQueueListner();

        SynchronizationStatusVerifier.removeAllAccessPoint();
    }

    public void setTimeInAccessPoint(String accessPointId) {
        Door door = doorRepository.getDoorById(accessPointId);
        // Unconfirmed doors are ignored silently.
        if (door.isConfirmed()) {
            houseKeeper.queueUpSetTime(accessPointId);
        }
    }
    
    @Override
    public void addAlarmLogEntryToAccessPoint(String accessPointId, AlarmLogEntry alarmLogEntry) {
        doorRepository.addAlarmLogEntry(accessPointId, alarmLogEntry);
    }

    public boolean replaceAccessPoint(String accessPointId, String newSerial, DoorType doorType, String oldSerialNumber) {

        // The repository reports whether more processing is needed; when it reports false, the
        // door type is updated here instead.
        boolean needToDoFurtherProcessing = doorRepository.replaceAccessPoint(accessPointId, newSerial);
        if (!needToDoFurtherProcessing) {
            doorRepository.updateDoorType(accessPointId, doorType);
        }

		if (StringUtils.isNotEmpty(oldSerialNumber) && StringUtils.isNotEmpty(newSerial)) {
			LOGGER.debug(
					"newSerial :: " + newSerial + " oldSerialNumber :: " + oldSerialNumber + " When old serial number was not a valid serial number and is being replaced by valid serial number");
			SerialNumber serialNumberOld = SerialNumberParser.parseSerial(oldSerialNumber);
			SerialNumber serialNumberNew = SerialNumberParser.parseSerial(newSerial);
			// Confirm commands are queued only when an invalid old serial is replaced by a valid
			// one. A change between two valid serials queues none.
			if (!serialNumberOld.isValid() && serialNumberNew.isValid()) {
				houseKeeper.confirmAccessPoint(accessPointId);
				LOGGER.debug("newSerial :: " + newSerial + " oldSerialNumber :: " + oldSerialNumber + " Sending confirm access point commands");
			}
		}

        // The worker is detached whatever the outcome and is not reattached here, so the door
        // reads as offline until something attaches a worker again.
        detachQueueListner(accessPointId);
        Door door = doorRepository.getDoorById(accessPointId);
        notifyDoorStatus(door);

        LOGGER.debug("Successfully set new serialnumber in door: " + accessPointId);

        return needToDoFurtherProcessing;

    }

    public List<Door> listAccessPointByDoorType(String doorTypeId) {
        // Each returned door has its online flag recomputed as connected and holding a worker, and
        // its sync status replaced by the verifier's cached one when present.
        List<Door> doors = doorRepository.listDoors(doorTypeId);
        updateOnlineStatusForDoors(doors);
        updateSynchStatusForDoors(doors);
        return doors;
    }

    @Override
    public List<Door> listAccessPoints() {
        List<Door> doors = doorRepository.listAllDoors();
        updateOnlineStatusForDoors(doors);
        updateSynchStatusForDoors(doors);
        return doors;
    }

	public List<Door> fetchAccessPointList(String searchTerm) {
	   List<Door> doorRecords = doorRepository.getDoorList(searchTerm);
	   for (Door door : doorRecords) {
           updateOnlineStatusForDoor(door);
           updateSynchStatusForDoor(door);
       }
	    return doorRecords;
	}
    
	public List<Door> getAccessPointsList(String searchTerm, String sortBy, String sortOrder, int offset, int maxResults, List<String> filterList) {
	    List<Door> doors = doorRepository.getAccessPointsList(searchTerm, sortBy, sortOrder, offset, maxResults,  filterList);
	    updateOnlineStatusForDoors(doors);
        updateSynchStatusForDoors(doors);
	    return doors;
	}
    
    public List<Door> listOnlineAccessPoints() {
        List<Door> doors = listAccessPoints();
        // Removes offline doors in place from the freshly listed doors and returns the same list.
        return filterOnlineDoors(doors);
    }

    public List<Door> listOnlineAccessPointsByDoorType(String doorTypeId) {
        List<Door> doors = listAccessPointByDoorType(doorTypeId);
        return filterOnlineDoors(doors);
    }

    @Override
    public Door getAccessPoint(String accessPointId) {
    		// Loaded through getLoadedDoor, then given the same online and sync-status overlay as
    		// the list methods.
    		Door door = doorRepository.getLoadedDoor(accessPointId);
        updateOnlineStatusForDoor(door);
        updateSynchStatusForDoor(door);
        return door;    
     }

    public Door getDoorByIpAddress(String accessPointId) {
    	return doorRepository.getDoorByIpAddress(accessPointId);
    }
    
    public boolean isAccessPointOnline(String doorId) {
        Door door = doorRepository.getDoorById(doorId);
        updateOnlineStatusForDoor(door);
        return door.isOnline();
    }

    public boolean isAccessPointBatteryPowered(String doorId) {
        Door door = doorRepository.getDoorById(doorId);
        return door.isBatteryPowered();
    }

    @Override
    public boolean isAccessPointConfirmed (String doorId) {
        Door door = doorRepository.getDoorById(doorId);
        return door.isConfirmed();
    }

    @Override
    public boolean isAccessPointMedecoCylinder (String doorId) {
        Door door = doorRepository.getDoorById(doorId);
        // An unknown door answers false instead of failing.
        if (door != null)
            return door.isCylinder();
        return false;
    }
    
    public List<CredentialFormat> getSupportedCredentialTypes(String doorTypeId) {
        DoorType doorType = doorRepository.getDoorTypeByDoorTypeId(doorTypeId);
        // Cylinder and msf offline door types support no credential types; others report the
        // classes from their module capabilities.
        if(doorType.isDoorTypeMedecoCylinder() || doorType.isDoorTypeMsfOffline()){
            return Collections.emptyList();
        }
        return moduleMapper.getDoorCapabilities(doorType).getSupportedCredentialTypeClasses();
    }

    public List<DoorType> getAllDoorTypes() {
        return doorRepository.getAllDoorTypes();
    }
    
    public Door getAccessPointBySerialNumber(String newSerialNumber) {
    	// The door type is taken from the parsed serial, so a serial that parses to another type
    	// finds no door and raises BadParameterException.
    	Door door = doorRepository.getDoorByDoorTypeIdAndSerialNumber(SerialNumberParser.parseSerial(newSerialNumber).getDoorType().getDoorTypeId(), newSerialNumber);
        if (door == null) {
            throw new BadParameterException("AccessPoint with serialNumber "
                    + newSerialNumber + "does not exist");
        }
        return door;
    }

    public List<DoorModuleInfo> getDoorModuleInfo() {
        return moduleMapper.getDoorModulesInfo();
    }

	/**
	 * Relies on online flags set earlier by updateOnlineStatusForDoors; it does not recompute
	 * them.
	 */
	private List<Door> filterOnlineDoors(List<Door> doors) {
        Iterator<Door> iterator = doors.iterator();
        while (iterator.hasNext()) {
            Door door = iterator.next();
            if (!door.isOnline()) {
                iterator.remove();
            }
        }
        return doors;
    }

    public void setAccessPointEndpointParams(String accessPointId, EndpointParam endpointParam) {
        
        Door accessPoint = doorRepository.getDoorById(accessPointId);
        // Online is evaluated before the new parameters are saved, and decides below whether a
        // ROLL_KEY is queued.
        updateOnlineStatusForDoor(accessPoint);
        EndpointParamFactory factory = new EndpointParamFactory(new RandomNumberFactoryImpl());
        // The next parameter set is generated with the same algorithm, key lifespan and AES flag
        // as the given one, which is saved as current.
        EndpointParam nextEndpointParam = factory.generateEndpointParamFor(endpointParam.getCryptoAlgorithm(),
                endpointParam.getKeyLifespan(), endpointParam.isAesEnabled());
        // Save the given end point param as current and the newly generated one as next
        
        doorRepository.updateAccessPointEndpoint(accessPoint, endpointParam, nextEndpointParam,new Date());

        // Queue Rolling key command only when access point is online
        if (accessPoint.isOnline()) {
            List<AccessPointCommand> commands = new LinkedList<AccessPointCommand>();
            AccessPointCommand accessPointCommand = new AccessPointCommand(accessPointId, CommandType.ROLL_KEY, DsrUidGenerator.NO_UUID, false);
            commands.add(accessPointCommand);

            // Queued in the EMERGENCY phase. Offline doors get only the stored parameters and no
            // command.
            List<CommandQueueMessage> commandQueueMessages = commandQueueMessageConverter.toMessage(commands, Phase.EMERGENCY);
            commandQueueMessageRepository.saveMessages(commandQueueMessages);

        }
    }

    public void clearAccessPointEndpointParams(String accessPointId) {
        doorRepository.clearAccesspointEndpointParams(accessPointId);
    }

    public void clearAllAccesspointEndpointParams() {
        doorRepository.clearAllAccesspointEndpointParams();
    }

    @Override
    public List<String> getDisabledAccessPointIds() {
        return doorRepository.getDisabledDoorIds();
    }
    
    @Override
    public List<String> listAllConfirmAccessPointIds() {
        return doorRepository.getConfirmDoorIds();
    }

    @Override
    public List<String> listAllConfirmAccessPointIdsByDoorType(String doorType) {
        return doorRepository.getConfirmDoorIdsByDoorType(doorType);
    }
    
    @Override
    public void sendEvent(DsrEventMessage dsrEventMessage) {
        // Unlike the two-argument variant, this sends straight to the callback handler without the
        // verifier's check.
        callbackSenderHandler.sendEvent(dsrEventMessage);
    }

    @Override
    public void saveLogs(DsrEventMessage dsrEventMessage, String accessPointId) {
    	// Same gating as sendEvent: logs go out only when the verifier allows messages for the
    	// door, and unknown ids are logged and swallowed.
    	try {
    		LOGGER.debug("For Door id {} inside saveLogs", accessPointId);
    		Door door = doorRepository.getDoorById(accessPointId);
    		if(SynchronizationStatusVerifier.isSendEventOrMessageAllowed(door)) {
    			LOGGER.debug("For Door id {}, saving Logs  inside SynchronizationStatusVerifier", accessPointId);
    			saveLogs(dsrEventMessage);
    		}
    	} catch(IdNotFoundDAOException | UnknownIdentityException ex) {
    		LOGGER.debug("An event was sent from an unknown lock id {} with exception :{}", accessPointId, ex);
    	}
    }

    @Override
    public void saveLogs(DsrEventMessage dsrEventMessage) {
        // Log messages are always published in the PROVISIONING phase.
        eventTopicClient.sendMessage(dsrEventMessage, Phase.PROVISIONING);
    }

    /**
     * Recomputes the status from the queue and stores it when the verifier accepts the change. An
     * event is sent only when the status changed. For example, a PENDING door whose queue is now
     * empty becomes SYNCHRONIZED, its last sync time is updated and an event is sent.
     */
    @Override
    public synchronized void verifyQueue(String accessPointId) {
        
        Door door = doorRepository.getDoorById(accessPointId);
        // Captured before isSynchronizedStatusChanged overwrites the door's status, so that the
        // move into SYNCHRONIZED can be detected.
        SynchronizationStatus lastSyncStatus = door.synchStatus();
        if (isSynchronizedStatusChanged(door)) {
            updateOnlineStatusForDoor(door);
            if ((SynchronizationStatus.SYNCHRONIZED != lastSyncStatus)
                    && (SynchronizationStatus.SYNCHRONIZED == door.synchStatus())) {
                // Status has changed to "SYNCHRONIZED"
                // (all pending messages have finished).
                // Update time of synchronization completion
                doorRepository.updateLastSyncTime(door.getId());
            }
            sendEvent(new DsrEventMessage(door));
        }
    }
    
    /**
     * Only updates the verifier's in-memory status; nothing is written to the repository and no
     * event is sent.
     */
    public synchronized void verifyQueueForBulkDoor(List<String> doorIds) {
    	for(String doorId : doorIds) {
    		SynchronizationStatusVerifier.updateSyncStatusForDoor(doorId, SynchronizationStatus.PENDING);
    	}
    }
    
    /**
     * The queue-derived status is applied only as far as the verifier allows. The result is set on
     * the door object and sent, but not stored in the repository.
     */
    private void notifyDoorStatus(Door door) {
        SynchronizationStatus status = getQueueStatus(door);
        door.setSynchStatus(SynchronizationStatusVerifier.setSyncStatusIfAllowed(door, status));
        updateOnlineStatusForDoor(door);
        sendEvent(new DsrEventMessage(door));
    }

	private SynchronizationStatus getQueueStatus(Door door) {
		SynchronizationStatus status;
		// PENDING when the repository reports messages for the door, otherwise SYNCHRONIZED.
		if (commandQueueMessageRepository.hasMessages(door.getId(), false)) {
		    status = SynchronizationStatus.PENDING;
		}
		else {
		    status = SynchronizationStatus.SYNCHRONIZED;
		}
		return status;
	}

	private boolean isSynchronizedStatusChanged(Door door) {
        SynchronizationStatus status  = getQueueStatus(door);
        List<CommandType> listCommandType = new ArrayList<>();
		listCommandType.add(CommandType.MODIFY_SERIAL_NUMBER);
		listCommandType.add(CommandType.UPGRADE_FIRMWARE);
		listCommandType.add(CommandType.CLEAR_ACCESSPOINT_DATA);
		listCommandType.add(CommandType.UPGRADE_CC_FIRMWARE);
		boolean isPriorityCommandExists = false;
		// For the three OUT_OF_SYNC states, the verifier is also told whether non-housekeeping
		// serial, firmware or clear-data commands are queued. It then decides whether the
		// queue-derived status may replace the current one.
		if (door.synchStatus() == SynchronizationStatus.OUT_OF_SYNC || door.synchStatus() == SynchronizationStatus.OUT_OF_SYNC_COMM
				|| door.synchStatus() == SynchronizationStatus.OUT_OF_SYNC_INTERNAL) {
			isPriorityCommandExists = isAlreadyCommandExists(door.getId(), listCommandType, null, Boolean.FALSE);
		}
        boolean result = false;
        if(SynchronizationStatusVerifier.isSyncStatusUpdated(door, status, isPriorityCommandExists)){
        	door.setSynchStatus(status);
        	// The status name doubles as the stored status description.
        	doorRepository.updateDoorStatus(door.getId(), status, status.name());
        	result = true;
        }
        return result;        
    }
    
    private void attachListener(Door door) {
    	
    	// A worker is attached only for a connected door that has none yet and is neither cylinder
    	// nor msf offline, so repeated calls do not create a second worker.
    	if(door.isConnected() && !(accessPointCommandQueueWorkerRepository.hasWorker(door.getId())) && door.isNotCylinder() && door.isNotMsfOffline()) {

    		// Battery-powered doors get HIGH priority and have a disconnect enqueued before their
    		// worker is created.
    		WorkerPriority workerPriority = getDoorPriorityByDoorType(door.getDoorType());
    		
    		if(workerPriority.equals(WorkerPriority.HIGH)) {
    			houseKeeper.enqueDisconnectForAccessPoint(door.getId());
    		}
    		AccessPointCommandCommandProcessor processor = accessPointCommandQueueListenerFactory.createQueueListener(door.getId(), workerPriority);
    		accessPointCommandQueueWorkerRepository.attachWorker(processor);
    		// The dispatcher is woken right after attachment so the new worker can pick up
    		// messages already queued.
    		notifyListener();
    		attatchWorkerInDB(door.getId());
    	}
		
	}

	/**
	 * UnknownIdentityException is unchecked, since attachListener calls this without declaring it.
	 */
	private void attatchWorkerInDB(String doorId) throws UnknownIdentityException {
		doorRepository.attatchWorkerInDB(doorId);
	}
	
	private void detachWorkerInDB(String doorId) throws UnknownIdentityException {
		doorRepository.detachWorkerInDB(doorId);
	}
	
	private void detachAllWorkerInDB() throws UnknownIdentityException {
		doorRepository.detachAllWorkerInDB();
	}

    @Override
	public void notifyListener() {  
        dispatcher.notifyListeners();
	}
	

	public void readLogs(String accessPointId) {
		
		// GET_NEW_LOGS is queued in the INIT phase without an online or confirmation check and
		// without waking the dispatcher.
		List<AccessPointCommand> commands = new LinkedList<AccessPointCommand>();
		AccessPointCommand accessPointCommand = new AccessPointCommand(accessPointId, CommandType.GET_NEW_LOGS, DsrUidGenerator.NO_UUID, false);
		commands.add(accessPointCommand);
		
		List<CommandQueueMessage> commandQueueMessages = commandQueueMessageConverter.toMessage(commands, Phase.INIT);
		commandQueueMessageRepository.saveMessages(commandQueueMessages);
	}

	private WorkerPriority getDoorPriorityByDoorType(DoorType doorType) {
		WorkerPriority workerPriority;
		// Battery powered door will be assigned high priority.
		if(doorType.getDoorTypeId().contains("Batter")) {
			workerPriority = WorkerPriority.HIGH;
		} else {
			workerPriority = WorkerPriority.LOW;
		}
		return workerPriority;
	}
	
    private void detachQueueListner(String accessPointId) {

        // With no worker attached nothing happens, including no helper cleanup and no repository
        // update.
        if (accessPointCommandQueueWorkerRepository.hasWorker(accessPointId)) {
            accessPointCommandQueueWorkerRepository.detachWorker(accessPointId);
            userService.removeUserpositionHelper(accessPointId);
            timeZoneService.removeTimeZonePositionHelper(accessPointId);
            detachWorkerInDB(accessPointId);
        }
    }

    public void detachAllQueueListner(){
        // Removes every worker together with the user and time zone position helpers and the
        // stored worker flags.
        accessPointCommandQueueWorkerRepository.detachAllWorker();
        userService.removeAllUserpositionHelper();
        timeZoneService.removeAllTimeZonePositionHelper();
        detachAllWorkerInDB();
    }
    
    private void sendFirmwaretamperedEvent(Door door){
    	AlarmLogEntryBuilder builder = new AlarmLogEntryBuilder(LogFamily.ALARM, LogCode.FIRMWARE_TAMPERED,
    			LogOrigin.accessPointOrigin(door.getId()), new Date());
    	builder.addStringData("logCodeStr", "Door "+door.getId() + " has FIRMWARE_TAMPERED flag set");
    	AlarmLogEntry logEntry = builder.getAlarmLogEntry();
    	// Routed through the two-argument sendEvent, so the verifier's gating applies to the
    	// alarm.
    	sendEvent(new DsrEventMessage(logEntry), door.getId());
    }
    
    private void updateOnlineStatusForDoors(List<Door> doors) {
        for (Door door : doors) {
            updateOnlineStatusForDoor(door);
        }
    }

    private void updateOnlineStatusForDoor(Door door) {
    	// Cylinder and msf offline doors keep the online flag they were loaded with; all others
    	// are online only when connected and holding a worker.
    	boolean online = door.isConnected() && accessPointCommandQueueWorkerRepository.hasWorker(door.getId()); 
        if(door.isNotCylinder() && door.isNotMsfOffline()) {
    		door.setOnline(online);
        }
    }

    
    private void updateSynchStatusForDoors(List<Door> doors) {
        for (Door door : doors) {
            updateSynchStatusForDoor(door);
        }
    }

    private void updateSynchStatusForDoor(Door door) {
        // A status kept by the verifier takes precedence over the one stored in the door object
        SynchronizationStatus syncStatus = SynchronizationStatusVerifier.getSyncStatus(door);
        if(syncStatus != null) {
        	door.setSynchStatus(syncStatus);
        }
    }
    
    public void updateIpAddress(String accessPointId, String ipAddress) {
    	if(ipAddress != null){
    		// Takes the text after the first "/" up to the last ":", so "/a.b.c.d:5000" is stored
    		// as "a.b.c.d". Input without ":" makes substring throw; a null address stores
    		// nothing.
    		String ipAddressValue = ipAddress.substring(ipAddress.indexOf("/")+1, ipAddress.lastIndexOf(":"));
    		doorRepository.updateIpAddress(accessPointId, ipAddressValue);
    	}
    }
    
    @Override
    public void updateFirmwareUpgradeStatusForAccessPoint(String accessPointId, FirmwareUpgradeStatus status) {
        // Firmware, radio, reader and CC status updates all refuse unconfirmed doors with
        // AccessPointNotConfirmedException rather than storing anything.
        if(isAccessPointConfirmed(accessPointId)){
        	doorRepository.updateFirmwareUpgradeStatus(accessPointId, status);
        } else{
            throw new AccessPointNotConfirmedException(accessPointId);
        }
    }

	@Override
	public void updateRadioFirmwareUpgradeStatusForAccessPoint(String accessPointId, RadioFirmwareUpgradeStatus status) {
		if (isAccessPointConfirmed(accessPointId)) {
			doorRepository.updateRadioFirmwareUpgradeStatus(accessPointId, status);
		} else {
			throw new AccessPointNotConfirmedException(accessPointId);
		}
	}

	public void updateRadioFirmwareUpgradeFirmwareVersionForAccessPoint(String accessPointId, String radioFirmwareVersion)
	{
		if (isAccessPointConfirmed(accessPointId)) {
			doorRepository.updateRadioFirmwareVersion(accessPointId, radioFirmwareVersion);
		} else {
			throw new AccessPointNotConfirmedException(accessPointId);
		}
	}
	
	@Override
	public void reloadAndSendIntegrityCheckFailureEvent(String accessPointId, String message, boolean resetFullNvram) {
		// Same reload sequence as the tampered path: the queue is purged, provisioning is
		// reinitialised, with full NVRAM reset when requested, and the reload reason is recorded
		// under the service semaphore. An integrity-check alarm carrying the caller's message is
		// then sent through the gated sendEvent.
		LOGGER.info("Door " + accessPointId + " has integrity check failure. This will cause a full reload of provisioning data.");
		
		// Serialization is added in case of queries
        String sequentialCall = "RELOADANDSENDINTEGRITYCHECKFAILUREEVENT";
        SequentialWSCall sequentialWSCall = SequentialWSCall.fromValue(sequentialCall);
        if(serviceSemaphore.tryAcquire(sequentialWSCall.wsCallValue())) {
            serviceSemaphore.setWsCallInSet(sequentialCall);
        }
        commandQueueMessageRepository.purgeQueueMessages(accessPointId);
		provisioningService.reInitializeAccessPoint(accessPointId, DsrUidGenerator.NO_UUID, resetFullNvram);

        // Reason for reloading provisioning data due to integrity check failure.
        doorRepository.updateReloadReason(accessPointId, AccessPointReloadReason.INTEGRITY_CHECK_FAILURE);
        // Serialization is removed in case of queries
        serviceSemaphore.removeWsCallInSet(sequentialCall);
        serviceSemaphore.release(SequentialWSCall.valueOf(sequentialCall).wsCallValue());
        // Send event for Integrity Check failure.
		AlarmLogEntryBuilder builder = new AlarmLogEntryBuilder(LogFamily.ALARM, LogCode.INTEGRITY_CHECK_FAILED,
				LogOrigin.accessPointOrigin(accessPointId), new Date());
		builder.addStringData("logCodeStr", message);
		AlarmLogEntry logEntry = builder.getAlarmLogEntry();
		sendEvent(new DsrEventMessage(logEntry), accessPointId);
	}
	
	public void reloadAndSendResponseTypePinExitsEvent(String accessPointId, String message, boolean resetFullNvram) {
		// Mirrors the integrity-check reload, but records RESPONSETYPE_PINEXISTS as the reload
		// reason and raises the matching alarm.
		LOGGER.info("Door " + accessPointId + " has RESPONSE TYPE PIN EXISTS. This will cause a full reload of provisioning data.");
		
		// Serialization is added in case of queries
        String sequentialCall = "RELOADANDSENDRESPONSETYPEPINEXISTSEVENT";
        SequentialWSCall sequentialWSCall = SequentialWSCall.fromValue(sequentialCall);
        if(serviceSemaphore.tryAcquire(sequentialWSCall.wsCallValue())) {
            serviceSemaphore.setWsCallInSet(sequentialCall);
        }
        commandQueueMessageRepository.purgeQueueMessages(accessPointId);
		provisioningService.reInitializeAccessPoint(accessPointId, DsrUidGenerator.NO_UUID, resetFullNvram);

        // Reason for reloading provisioning data due to response type pin exists.
        doorRepository.updateReloadReason(accessPointId, AccessPointReloadReason.RESPONSETYPE_PINEXISTS);
        // Serialization is removed in case of queries
        serviceSemaphore.removeWsCallInSet(sequentialCall);
        serviceSemaphore.release(SequentialWSCall.valueOf(sequentialCall).wsCallValue());
        // Send event for response type pin exists.
		AlarmLogEntryBuilder builder = new AlarmLogEntryBuilder(LogFamily.ALARM, LogCode.RESPONSETYPE_PINEXISTS,
				LogOrigin.accessPointOrigin(accessPointId), new Date());
		builder.addStringData("logCodeStr", message);
		AlarmLogEntry logEntry = builder.getAlarmLogEntry();
		sendEvent(new DsrEventMessage(logEntry), accessPointId);
	}
	
	public void setDataModelValidator(DataModelValidator dataModelValidator) {
		this.dataModelValidator = dataModelValidator;
	}

	public void updateDoorDescription(String accessPointId, Map<AccessPointAttribute, String> attributes) {
		// A description wrapped in "~", such as "~Lobby~", is not stored; the door is added to the
		// MSF access group "Lobby", trimmed. Any other description is stored and an MSF access
		// area is created. A missing description fails with NullPointerException, which is logged
		// and rethrown.
		String readerName = attributes.get(AccessPointAttribute.DESCRIPTION);
		try {
			if (readerName.startsWith("~") && readerName.endsWith("~")) {
				String groupName = readerName.substring("~".length(), readerName.length() - "~".length()).trim();
				MsfHelper msfHelper = context.getBean("msfHelper", MsfHelper.class);
				msfHelper.checkAndProcessMSFAccessGroup(SingletonList.newSingletonList(accessPointId), groupName);
			} else {
				doorRepository.updateAttributes(accessPointId, attributes);
				MsfHelper msfHelper = context.getBean("msfHelper", MsfHelper.class);
				msfHelper.checkAndProcessMSFAcessArea(doorRepository.getDoorById(accessPointId), MsfUtils.OPERATIONS.CREATE);
			}
		} catch (RuntimeException e) {
			LOGGER.error("An error occurred while storing updateDoorDescription for AccessPoint " + accessPointId, e);
			throw e;
		}
	}

	@Override
	public void updateRadioCertificateStatus(String accessPointId, String certificateAliasInRadio, RadioCertificateUpdateStatus radioCertifcateUpdateStatus) {
		try {
			// Failures are logged with the access point id and rethrown unchanged.
			doorRepository.updateRadioCertificateStatus(accessPointId, certificateAliasInRadio, radioCertifcateUpdateStatus);
		} catch (RuntimeException e) {
			LOGGER.error("An error occurred while storing updateDoorDescription for AccessPoint " + accessPointId, e);
			throw e;
		}
	}

    public boolean isAccessPointEligibleForSendExpectCommands(String accessPointId) {
        return doorRepository.isAccessPointEligibleForSendExpectCommands(accessPointId);
    }

    public void setAccessPointEligibleForSendExpectCommands(String accessPointId, boolean eligible) {
        doorRepository.setAccessPointEligibleForSendExpectCommands(accessPointId, eligible);
    }

	@Override
	public void updateEnhanceModeStatus(BoardSerialNumber boardSerialNumber) {
		provisioningService.updateEnhanceModeStatus(boardSerialNumber);
	}
	
	@Override
	@Transactional
	public void updateAccessPoint(String accessPointId, String serialNumber, boolean updateActulaSerialNumber, DoorType doorType) {
		// When called through the Spring proxy, the serial and door type updates commit or roll
		// back together. A null doorType leaves the type unchanged.
		doorRepository.updateAccessPoint(accessPointId, serialNumber, updateActulaSerialNumber);
		if(null != doorType)
			doorRepository.updateDoorType(accessPointId, doorType);
	}

	@Override
	public void saveSerialNumberLog(LogSerialNumber logSerialNumber) {
		doorRepository.saveSerialNumberLog(logSerialNumber);
	}

	@Transactional
	public void clearBoardSerialNumberAndHistoryData(String accessPointId) {
		// Clears the board serial data and the serial number log in one transaction when called
		// through the Spring proxy.
		provisioningService.clearBoardSerialNumberData(accessPointId);
		doorRepository.clearLogSerialNumberData(accessPointId);
	}

	@Override
	public void reloadAccessPoint(String accessPointId) {
		provisioningService.reloadAccessPointProvisioningData(accessPointId, true, DsrUidGenerator.NO_UUID, true);
	}

	@Override
	public void resetAccessPointSystemConfig(String accessPointId) {
		doorRepository.resetAccessPointSystemConfig(accessPointId);
	}

    public void clearReaderProxDescriptorData(String accessPointId) {
        doorRepository.clearReaderProxDescriptorData(accessPointId);
    }

	@Override
	public void updateProxDescriptorListForAccessPoint(ReaderProxDescriptor readerProxDescriptor) {
		doorRepository.updateProxDescriptorListForAccessPoint(readerProxDescriptor);
	}

	@Override
	public ReaderProxDescriptor getProxDescriptorListForAccessPoint(String accessPointId) {
		return doorRepository.getProxDescriptorListForAccessPoint(accessPointId);
	}

    public void setQueryServiceInterface(QueryServiceInterface queryServiceInterface) {
        this.queryServiceInterface = queryServiceInterface;
    }

	@Override
	public void updateOneTimeAuthUseCount(String accessPointId, String userId) {
		provisioningService.updateOneTimeAuthUseCount(accessPointId,userId);
	}
	
	@Override
	public boolean isRadioFirmwareVersionAttributeApplicable(String accessPointId) {
		return doorRepository.isRadioFirmwareVersionAttributeApplicable(accessPointId);
	}

	public void sendCommandForFirmwareUpgradeAutomatically(String accessPointId) {
		houseKeeper.enqueueFirmwareUpgradeAutomaticallyWithConfirmCommands(accessPointId);
	}

    @Override
    public boolean isAlreadyCommandExists(String accessPointId, List<CommandType> command, Phase phase, Boolean housekeeping){
    	return commandQueueMessageRepository.isAlreadyCommandExists(accessPointId, command, phase, housekeeping);
    }

	@Override
	public boolean modifySerialNumber(ModifySerialNumberDto modifySerialNumberDto) {
		return provisioningService.modifySerialNumber(modifySerialNumberDto);
	}
	
	/**
	 * Method to get the user dto details for the given user ids
	 * @param userIds
	 * @return
	 */
	public List<UserDto> getUserDtoByUserId (List<String> userIds) {
		// Each user found is wrapped in a UserDto carrying its id; ids with no user produce no
		// entry.
		return populateDtosWithUSer(queryServiceInterface.listUsers(userIds));
	}
	
	private List<UserDto> populateDtosWithUSer(List<User> users) {
        List<UserDto> dtoList = new ArrayList<>();
        for (User user : users) {
            UserDto dto = new UserDto(user.getId());
            dto.setUser(user);
            dtoList.add(dto);
        }
        return dtoList;
    }

	@Override
	public boolean isDSRInstalledAsOTATool() {
		return dataModelValidator.isDSRInstalledAsOTATool();
	}
	
	public void clearAllReaderProxDescriptorData() {
		doorRepository.clearAllReaderProxDescriptorData();
	}
	
    public void unregisterAllConfirmedDoor(){
    	doorRepository.unregisterAllConfirmedDoor();
    }
	
	@Override
	public int countAllConfirmAccessPoints() {
		return doorRepository.countConfirmDoors();
	}

	public GetDsrStatusResponse testCallbackServer() {
		return callbackSenderHandler.testCallbackServerConnection();
	}

	public void setUtilitySemaphore(ImportUtilitySemaphore utilitySemaphore) {
		this.utilitySemaphore = utilitySemaphore;
	}

	/**
	 * @see com.assaabloy.shared.dsr.modules.DoorEventInterface#updateReloadReason(java.lang.String, com.assaabloy.shared.dsr.model.internal.AccessPointReloadReason)
	 */
	@Override
	public void updateReloadReason(String accessPointId, AccessPointReloadReason reloadReason) {
		doorRepository.updateReloadReason(accessPointId, reloadReason);
	}

	@Override
	public void addBulkProvisioningCommands(List<AccessPointCommand> commands) {
		// Reserves one consecutive message index per command. For example, 5 commands starting at
		// index 200 are numbered from 200, and the shared counter is moved to 204 if it still
		// holds 200.
		Instant before = Instant.now();
		BULK_IMPORT_LOGGER.info("Adding " + commands.size() + " provisioning commands to command queue table");
		boolean permitsAcquired = utilitySemaphore.tryAcquire(2);
		if(permitsAcquired) {
			utilitySemaphore.setMethodCall("addBulkProvisioningCommands");
		}
		long messageIndex = commandQueueMessageRepository.getMessageIndexForBulkImport();
		// Reserve one message index per command, starting at messageIndex
		long newMessageIndex = commands.size() + messageIndex - 1;
		List<CommandQueueMessage> commandQueueMessages = new ArrayList<>(commandQueueMessageConverter.toMessage(commands, Phase.PROVISIONING, messageIndex));
		CommandQueueMessageDAOImpl.messageIndex.compareAndSet(messageIndex, newMessageIndex);
		if(permitsAcquired) {
			utilitySemaphore.removeMethodCall("addBulkProvisioningCommands");
			utilitySemaphore.release(2);
		}
		// The database insert runs after the permits are released, so it is not covered by the
		// import semaphore.
		doorRepository.addBulkProvisioningCommands(commandQueueMessages);
		Instant after = Instant.now();
		BULK_IMPORT_LOGGER.info("Added " + commands.size() + " provisioning commands to command queue table within "+Duration.between(before, after).toMillis()+" milliseconds");
	}

    public void setTimeZoneService(TimeZoneService timeZoneService) {
        this.timeZoneService = timeZoneService;
    }
    
    @Override
    public BulkImportStatus updateBulkImportStatus(BulkImportStatus bulkImportStatus, boolean updateRetryCount, boolean updateCount) {
    	// The two flags select whether the retry count and the item count are written.
    	return doorRepository.updateBulkImportStatus(bulkImportStatus, updateRetryCount, updateCount);
    }

	@Override
	public void enqueQueryFirmwareVersion(String accessPointId) {
		houseKeeper.enqueQueryFirmwareVersionForAccessPoint(accessPointId);
	}

	public void enqueResetControllerForAccessPoint(String accessPointId) {
		houseKeeper.enqueResetControllerForAccessPoint(accessPointId);
	}

	@Override
	public boolean isAccessPointMsfOffline(String doorId) {
		// An unknown door answers false instead of failing.
		Door door = doorRepository.getDoorById(doorId);
		if(null != door)
			return door.isMsfOffline();
		return false;
	}

	@Override
	public Door findDoorById(String doorId) {
		// Returns the repository result as is, without the online or sync-status overlay.
		Door door = doorRepository.getDoorById(doorId);
		return door;
	}

	public void setApplicationContext(ApplicationContext context) throws BeansException {
		// Called by Spring because the class is ApplicationContextAware; the context is later used
		// to fetch the MSF helper bean.
		this.context = context;
	}

	@Override
	public void removeAttribute(String accessPointId) {
		doorRepository.removeAttribute(accessPointId);
	}

	@Override
	public NetworkProfile getNetworkConfigurationByName(String profileName) {
		return doorRepository.getNetworkConfigurationByName(profileName);
	}
	
	/**
	 * @see com.assaabloy.shared.dsr.modules.DoorEventInterface#cleanHouseKeepingForAccessPoint(java.lang.String, com.assaabloy.shared.dsr.model.internal.commandqueue.Phase)
	 */
	@Override
	public void cleanHouseKeepingForAccessPoint(String doorId, Phase phase) {
		houseKeeper.cleanHouseKeepingForAccessPoint(doorId, phase);
	}
	
    public void setSargentDoorAgentRepository(SargentDoorAgentRepository sargentDoorAgentRepository) {
		this.sargentDoorAgentRepository = sargentDoorAgentRepository;
	}
    
    @Override
    public void updateReaderFirmwareStatusForAccessPoint(String accessPointId, ReaderFirmwareUpgradeStatus status) {
        if(isAccessPointConfirmed(accessPointId)){
        	doorRepository.updateReaderFirmwareUpgradeStatus(accessPointId, status);
        } else{
            throw new AccessPointNotConfirmedException(accessPointId);
        }
    }
    
    @Override
	public void updateReaderFirmwareDetailsStatusForAccessPoint(String accessPointId, String status) {
		if (isAccessPointConfirmed(accessPointId)) {
			doorRepository.updateReaderFirmwareUpgradeDeatiledStatus(accessPointId, status);
		} else {
			throw new AccessPointNotConfirmedException(accessPointId);
		}
	}

    public List<String> getReaderFirmwareDetailsStatusForAccessPoint(String accessPointId) {
		List<String> lstRes = new ArrayList<>();
		// The stored status is split on newlines, so "a\nb" gives ["a", "b"]; a blank status gives
		// an empty list. The list from Arrays.asList is fixed-size.
		if (isAccessPointConfirmed(accessPointId)) {
			String res = doorRepository.getReaderFirmwareUpgradeDeatiledStatus(accessPointId);
			if (StringUtils.isNotBlank(res)) {
				lstRes = Arrays.asList(res.split("\n"));
			}
			return lstRes;
		} else {
			throw new AccessPointNotConfirmedException(accessPointId);
		}
	}

    @Override
    public void updateCCFirmwareUpgradeStatusForAccessPoint(String accessPointId, FirmwareUpgradeStatus status) {
        if(isAccessPointConfirmed(accessPointId)){
        	doorRepository.updateCCFirmwareUpgradeStatus(accessPointId, status);
        } else{
            throw new AccessPointNotConfirmedException(accessPointId);
        }
    }

	@Override
	public void resetDoorUpgradeStatus(String doorId) {
		doorRepository.resetDoorUpgradeStatus(doorId);
	}
}
