/*
 * Executes queued access point commands against door hardware agents and records what happened.
 * callAccessPoint skips disabled access points, then actOnCommand switches on the command type.
 * Data-changing commands go through a controller agent, which is swapped for a no-op agent when
 * the stored sync state forbids contact. Device operations go straight to the door agent from the
 * module mapper. Outcomes flow back through the door event interface and the transaction data
 * handlers, which also supply the stored Door. Housekeeping starts a thread that forecasts battery
 * drain and may send mail, sharing the threshold fields and battery-replaced map with the
 * log-fetching path.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointsender;

import com.assaabloy.shared.dsr.chaosrouter.accesspoint.AccessPointCommandServiceInterface;
import com.assaabloy.shared.dsr.chaosrouter.commandcallback.CommandCallbackAdministrator;
import com.assaabloy.shared.dsr.chaosrouter.commandcallback.CommandResponseCode;
import com.assaabloy.shared.dsr.chaosrouter.commandcallback.CommandResult;
import com.assaabloy.shared.dsr.chaosrouter.emailconfiguration.EmailInfo;
import com.assaabloy.shared.dsr.chaosrouter.emailconfiguration.MailNotification;
import com.assaabloy.shared.dsr.chaosrouter.jms.NoOpControllerAgent;
import com.assaabloy.shared.dsr.chaosrouter.transaction.GetTransactionDataHandler;
import com.assaabloy.shared.dsr.chaosrouter.transaction.SetTransactionDataHandler;
import com.assaabloy.shared.dsr.exception.ChangeSerialNumberException;
import com.assaabloy.shared.dsr.exception.DoorMaxLimitMisMatchException;
import com.assaabloy.shared.dsr.exception.DoorUnrecoverableErrorCommunicationException;
import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.exception.HidReaderServiceException;
import com.assaabloy.shared.dsr.exception.IntegrityCheckFailureException;
import com.assaabloy.shared.dsr.exception.RadioConfigurationException;
import com.assaabloy.shared.dsr.exception.RadioFirmwareException;
import com.assaabloy.shared.dsr.exception.RecoverableDsrRuntimeException;
import com.assaabloy.shared.dsr.hid.ProxTunnelModeSettings;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.model.dto.AccessPointDeviceSpecificCommandsDto;
import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.model.dto.ArrayListDto;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.dto.BaseDto;
import com.assaabloy.shared.dsr.model.dto.BoardSerialNumberDto;
import com.assaabloy.shared.dsr.model.dto.DeviceSpecificCommandDto;
import com.assaabloy.shared.dsr.model.dto.DpacRadioFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.dto.LongDto;
import com.assaabloy.shared.dsr.model.dto.NVRAMFullResetDto;
import com.assaabloy.shared.dsr.model.dto.NetworkConfigurationDetailDto;
import com.assaabloy.shared.dsr.model.dto.NvramImageBackupDto;
import com.assaabloy.shared.dsr.model.dto.RadioCertificateUpdateDetail;
import com.assaabloy.shared.dsr.model.dto.RadioCertificateUpdateDto;
import com.assaabloy.shared.dsr.model.dto.RadioFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.dto.ReaderFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.dto.ReaderProfileDto;
import com.assaabloy.shared.dsr.model.dto.ResetFirmwareTemperedDto;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.AccessPointReloadReason;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumberBitStatus;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.FirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.LogSerialNumber;
import com.assaabloy.shared.dsr.model.internal.RadioFirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.ReaderFirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.SerialNumberStatus;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatusVerifier;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointAlarm;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.model.internal.log.BatchOfLogs;
import com.assaabloy.shared.dsr.model.internal.log.BatteryDto;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogData;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogEntryBuilder;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.model.internal.log.LogOrigin;
import com.assaabloy.shared.dsr.model.internal.radiocertupdate.RadioCertificateUpdateStatus;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.modules.ControllerAgent;
import com.assaabloy.shared.dsr.modules.DoorAgent;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.modules.DoorModuleMapper;
import com.assaabloy.shared.dsr.modules.DoorRestState;
import com.assaabloy.shared.dsr.sargent.hid.HidFileUtil;
import com.assaabloy.shared.dsr.sargent.r3.FIRMWARE;
import com.assaabloy.shared.dsr.sargent.r3.LockFirmwareForSE32;
import com.assaabloy.shared.dsr.sargent.r3.RadioModule;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumberParser;
import com.assaabloy.shared.dsr.sargent.r3.generated.AlarmID;
import com.assaabloy.shared.dsr.sargent.util.HumanInterface;
import com.assaabloy.shared.dsr.util.DsrProperties;
import com.assaabloy.stg.commons.collections.Pair;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Nearly every command returns a SUCCESS result whose payload is a plain Object; only GET_TIME
 * returns data. Failures surface either as thrown exceptions or as status updates on the event
 * interface. The fields accessPointId, serialNumber and the battery thresholds are mutable state
 * shared across commands and housekeeping threads, so one instance carries values from one command
 * into the next.
 */
public class QueuedCommandToAccessPointExecutor implements AccessPointExecutor {
    private final GetTransactionDataHandler getTransactionDataHandler;
    /**
     * Stands in for the real controller agent when the door's sync status forbids contact, so
     * controller commands are dropped while still reporting success.
     */
    private final ControllerAgent noOpControllerAgent;
    private final SetTransactionDataHandler setTransactionDataHandler;
    private final DoorModuleMapper doorModuleMapper;
    /**
     * Used for the credential-controller check before a CC firmware upgrade, and to switch the
     * activity indicator after a prox table is read.
     */
    private AccessPointCommandServiceInterface accessPointCommandService;
    private CommandCallbackAdministrator dsrEventAdministrator;
    private final DoorEventInterface doorEventInterface;
    /**
     * Read for dsr.type when system info hits an unrecoverable error, and for the
     * dsr.replace.internal.serial.number switch in MODIFY_SERIAL_NUMBER.
     */
    private DsrProperties dsrProperties;
    
    private static final Logger     LOGGER                      = LogManager.getLogger(QueuedCommandToAccessPointExecutor.class);
    /**
     * Named loggers, so radio, reader and credential-controller traffic can be routed to their own
     * log4j appenders apart from the class logger.
     */
    private static final Logger     RADIOLOGGER                  = LogManager.getLogger("radioLogger");
    private static final Logger     READERLOGGER                 = LogManager.getLogger("readerLogger");
    private static final Logger     CCLOGGER                  = LogManager.getLogger("ccLogger");
  
    private final static String DSR_FIRMWARE_ROOT_LOCATION = "dsr.firmware.root.location";
    
    /**
     * Upper bound on battery samples read for one drain forecast. Combined with FETCH_ORDER "asc",
     * the first row is the oldest and the last row the newest within that cap.
     */
    private static final int MAX_FETCH_RESULT = 9999;

	private static final String FETCH_ORDER = "asc";
    
    /**
     * Keyed by access point id. It is written from GET_NEW_LOGS on the command thread and read by
     * housekeeping threads, which is why it is a concurrent map.
     */
    private final Map<String, GregorianCalendar> batteryReplacedTimeStamps = new ConcurrentHashMap<>();
    /**
     * Defaults only: saveBatteryDrainDateInDB overwrites these three from stored parameters on
     * each run, and the loaded values then stay on this instance. At or below batteryThreshold the
     * mail is urgent, and at or below warningBatteryVoltage it is a normal warning.
     * minimumBatteryEventForGraph is the sample count needed before any forecast is made.
     */
    float batteryThreshold = 5.9f;
    float minimumBatteryEventForGraph= 20.0f;
    float warningBatteryVoltage= 7.0f;
    Door doorLocal;
    /**
     * Set by the HID reader firmware-upgrade and read-attributes commands and read only for reader
     * log lines. Other reader commands log whatever the last of those commands stored, or null
     * before any ran.
     */
    String accessPointId;
    String serialNumber; 
    private static final String FIRMWARE_FILE_DEFAULT_ROOT_LOCATION = "C:\\Program Files\\DSR\\Firmware";
 
    /**
     * The no-op controller agent is created here rather than injected; all other collaborators
     * come from the caller.
     */
    public QueuedCommandToAccessPointExecutor(DoorModuleMapper doorModuleMapper, DoorEventInterface doorEventInterface,
			CommandCallbackAdministrator dsrEventAdministrator,
			GetTransactionDataHandler getTransactionDataHandler, SetTransactionDataHandler setTransactionDataHandler,
			DsrProperties dsrProperties, AccessPointCommandServiceInterface accessPointCommandService) {
        this.doorEventInterface = doorEventInterface;
        this.dsrEventAdministrator = dsrEventAdministrator;
        this.doorModuleMapper = doorModuleMapper;
        this.setTransactionDataHandler = setTransactionDataHandler;
        this.getTransactionDataHandler = getTransactionDataHandler;
        this.noOpControllerAgent = new NoOpControllerAgent();
        this.dsrProperties = dsrProperties;
        this.accessPointCommandService =  accessPointCommandService;
    }

    @Override
    public CommandResult callAccessPoint(AccessPointCommand command) {
        if (SynchronizationStatusVerifier.isStatusDisabled(getSyncStatus(command))) {
            return CommandResult.createEventResult(CommandResponseCode.SUCCESS, new Object()); // Disabled access points are reported as successful without being contacted
        }
        return actOnCommand(command);
    }

    /**
     * Dispatches on the command type and returns the result built up front. Most cases leave that
     * default success, so a case that catches and logs an exception still reports success unless
     * it rethrows. Unchecked DTO casts throw ClassCastException when the queued DTO does not match
     * the command type. Cases guarded by instanceof either throw a RuntimeException or silently do
     * nothing.
     */
    private CommandResult actOnCommand(AccessPointCommand command) {
        long startTime = System.currentTimeMillis();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("QueuedCommandSender sending : {} for accesspoint id : {} ", command.getCommandType(),
                    command.getAccessPointId());
        }

        BaseDto dto = command.getDto();
        // Default result shared by every case; only GET_TIME replaces it.
        CommandResult commandResult = CommandResult.createEventResult(CommandResponseCode.SUCCESS, new Object());
        switch (command.getCommandType()) {
            case ADD_USER:
                // Controller-agent cases route through getControllerAgent, so an out-of-sync door
                // gets the no-op agent and the command is dropped with a success result.
                getControllerAgent(command, getSyncStatus(command)).addUser(getUser(dto));
                break;
            case ADD_SCHED:
                getControllerAgent(command, getSyncStatus(command)).addSchedule(getSchedule(dto));
                break;
            case ADD_AUTH:
                if (dto instanceof AuthorizationDto) {
                    AuthorizationDto addAuthorization = (AuthorizationDto) dto;
                    getControllerAgent(command, getSyncStatus(command)).addAuthorization(addAuthorization);
                } else {
                    throw new RuntimeException("Unexpected DTO type when adding authorization");
                }
                break;
            case ADD_ACCESSPOINTMODE:
                Door doorForAddAccessPointMode = getDoor(command);
                String lockFirmwareVersionForAddAccessPointMode = doorForAddAccessPointMode.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
                // A FirmwareException from the time-zone probe is logged at debug and leaves the
                // flag false. The mode is still sent, with false.
                boolean isValidFirmwareForTimeZoneAMOForAddAccessPointMode = false;
                try{
                	isValidFirmwareForTimeZoneAMOForAddAccessPointMode=FIRMWARE.isValidFirmwareForTimeZoneAMO(lockFirmwareVersionForAddAccessPointMode);
                }
                catch (FirmwareException e) {
                	if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(e.getMessage());
                    }
                }
				// Unchecked cast: a DTO that is not an AccessPointModeDto raises
				// ClassCastException here.
				getControllerAgent(command, getSyncStatus(command)).addAccessPointMode((AccessPointModeDto) dto,isValidFirmwareForTimeZoneAMOForAddAccessPointMode);
                break;
            case MODIFY_USER:
                getControllerAgent(command, getSyncStatus(command)).modifyUser(getUser(dto));
                break;
            case MODIFY_SCHED:
                getControllerAgent(command, getSyncStatus(command)).modifySchedule(getSchedule(dto));
                break;
            case MODIFY_AUTH:
                if (dto instanceof AuthorizationDto) {
                    AuthorizationDto modifyAuthorization = (AuthorizationDto) dto;
                    getControllerAgent(command, getSyncStatus(command)).modifyAuthorization(modifyAuthorization);
                } else {
                    throw new RuntimeException("Unexpected DTO type when modifying authorization");
                }
                break;
            case MODIFY_ACCESSPOINTMODE:
                // Same firmware probe as ADD_ACCESSPOINTMODE, so the add and modify paths send the
                // mode with the same flag for the same firmware.
                Door doorForModifyAccessPointMode = getDoor(command);
                String lockFirmwareVersionForModifyAccessPointMode = doorForModifyAccessPointMode.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
                boolean isValidFirmwareForTimeZoneAMOForModifyAccessPointMode = false;
                try{
                	isValidFirmwareForTimeZoneAMOForModifyAccessPointMode=FIRMWARE.isValidFirmwareForTimeZoneAMO(lockFirmwareVersionForModifyAccessPointMode);
                }
                catch (FirmwareException e) {
                	if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(e.getMessage());
                    }
                }
				getControllerAgent(command, getSyncStatus(command)).modifyAccessPointMode((AccessPointModeDto) dto,isValidFirmwareForTimeZoneAMOForModifyAccessPointMode);
                break;
            case REMOVE_USER:
                // Removals need only the DTO id, so any DTO type is accepted.
                getControllerAgent(command, getSyncStatus(command)).removeUser(dto.getId());
                break;
            case REMOVE_SCHED:
                getControllerAgent(command, getSyncStatus(command)).removeSchedule(dto.getId());
                break;
            case REMOVE_AUTH:
                getControllerAgent(command, getSyncStatus(command)).removeAuthorization(dto.getId());
                break;
            case REMOVE_ACCESSPOINTMODE:
                getControllerAgent(command, getSyncStatus(command)).removeAccessPointMode(dto.getId());
                break;
            case RESET:
                // Goes to the door agent directly, bypassing the sync-status gate. Unlike the
                // public reset method, it sends no fake communication-end event.
                getDoorAgent(command.getAccessPointId()).reset();
                break;
            case CLEAR_ACCESSPOINT_DATA:
            	Door door = getDoor(command);
        		String firmwareVersion = door.getDoorFirmware();
        		// A full NVRAM reset is requested only when the firmware supports enhanced mode
        		// and the DTO is an NVRAMFullResetDto carrying true. Every other combination
        		// clears with false.
        		boolean needFullNVRAMReset=false;
        		if(FIRMWARE.isValidFirmwareForEnhanceMode(firmwareVersion)){
        			if (dto instanceof NVRAMFullResetDto) {
        				NVRAMFullResetDto needFullNVRAMResetDto = (NVRAMFullResetDto) dto;
        				needFullNVRAMReset=needFullNVRAMResetDto.getNeedNVRAMFullReset();
        			}
        		}            	               	
            	// CLEAR_ACCESSPOINT_DATA is the one controller command that
            	// shouldThisCommandBeHandled lets through for out-of-sync doors.
            	getControllerAgent(command, getSyncStatus(command)).clearDoorProvisioningData(needFullNVRAMReset);
                // Housekeeping-originated clears leave the stored door status untouched; only
                // other clears reset it.
                if (!command.isHouseKeeping()) {
                    doorEventInterface.resetDoorStatus(command.getAccessPointId());
                }
                break;
            case ROLL_KEY:
                rollKey(command);
                break;
            case PULSE_OPEN:
                // Payloads that are not a LongDto are ignored without error, and the result is
                // still success.
                if (dto instanceof LongDto) {
                    LongDto longDto = (LongDto) dto;
                    getDoorAgent(command.getAccessPointId()).grant(longDto.getLongValue());
                }
                break;
            case GET_NEW_LOGS:
            	// The last saved date is passed as the start of the device read. When it is null,
            	// the date filter below is skipped and every returned entry is kept.
            	Date startDate=setTransactionDataHandler.getLastSavedDate(command.getAccessPointId());
            	LOGGER.info("For door id {} GET_NEW_LOGS LastSaveDate is {} ", command.getAccessPointId(),startDate);
                List<LogEntry> newLogs = getDoorAgent(command.getAccessPointId()).getLogs(startDate,null);
                LOGGER.info("For door id {} GET_NEW_LOGS Size of New Logs {} ", command.getAccessPointId(),newLogs.size());
                if(newLogs.size() > 0) {
                    if (startDate != null) {
                    	// Keeps only entries strictly after the last saved date, so an entry
                    	// stamped exactly at that time is not saved twice. With startDate
                    	// 10:00:00, entries at 10:00:00 and 10:00:05 leave just the second.
                    	List<LogEntry> updatedLog = newLogs.stream().filter(logEntry -> (logEntry.getTimeStamp().getTime().after(startDate))).collect(Collectors.toList());
                    	newLogs=updatedLog;
                    }
                    LOGGER.info("For door id {} size of updated logs {}",command.getAccessPointId(),newLogs.size());
                    if(newLogs.size() > 0) {
                        // The batch is saved first. Next, battery-replaced times are recorded for
                        // the housekeeping forecast. Finally, each one-time grant is sent as an
                        // event and counted.
                        doorEventInterface.saveLogs(new DsrEventMessage(BatchOfLogs.newBatch(LogOrigin.accessPointOrigin(command.getAccessPointId()), newLogs)),command.getAccessPointId());
                    	List<LogEntry> oneTimeAccessGrantedEvents = parseUserOneTimeLogEntries(newLogs);
                    	setBatteryReplacedFlag(command.getAccessPointId(), newLogs);
                    	for (LogEntry entry : oneTimeAccessGrantedEvents) {
                    		doorEventInterface.sendEvent(new DsrEventMessage(entry));
                    		// userId stays null when the entry has no data named userId, and null
                    		// is then passed on to the use-count update.
                    		String userId = null;
                    		try{
	                    		List<LogData> logDataList = entry.getLogData();
	                    		for(LogData logData:logDataList) {
	                    			if("userId".equals(logData.getName())) {
	                    				userId = logData.getValue().getStringValue();
	                    				break;
	                    			}
	                    		}
	                       		LOGGER.debug("For door id {} GET_NEW_LOGS updateOneTimeAuthUseCount {}",command.getAccessPointId(),userId);
	                    		doorEventInterface.updateOneTimeAuthUseCount(command.getAccessPointId(),userId);
                    		} catch (Exception e) {
                    			LOGGER.error("Exception while updating ONE_TIME useCount in EAC Auth for given lock "+command.getAccessPointId()+" and userid "+userId);
                    			LOGGER.error("GET_NEW_LOGS exception is "+e.getMessage());
                    		}
                    	}
                    }
                }
                LOGGER.info("For door id {} GET_NEW_LOGS is completed ", command.getAccessPointId());
                break;
            case READ_ATTRIBUTES:
            	
                if (dto instanceof ArrayListDto) {
                    // Unchecked generic cast: the list elements are assumed to be
                    // AccessPointAttribute values.
                    ArrayListDto<AccessPointAttribute> arrayListDto = (ArrayListDto<AccessPointAttribute>) dto;
                    Map<AccessPointAttribute, String> attributeMap =
                            getDoorAgent(command.getAccessPointId()).readAccessPointAttributes(arrayListDto.getArrayList());
                            LOGGER.debug("Door Id : "+command.getAccessPointId()+" READ_ATTRIBUTES Map: "+attributeMap);

                     // The door is fetched after the device read but before the new attributes are
                     // stored. notifyDoorStatusIfChanged therefore compares fresh values against
                     // the previously stored ones.
                     Door door2 = getDoor(command);
                     notifyDoorStatusIfChanged(door2, attributeMap);
                } else {
                    throw new RuntimeException("Unexpected DTO type when reading attributes");
                }
                break;
            case READ_SYSTEMINFO: {
            	Door door3 = getDoor(command);
            	String lockFirmwareVersion = door3.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
            	try{
	            	// System info is read only for firmware that passes the integrity-check
	            	// version test. A FirmwareException from that test skips the read and is
	            	// logged at debug.
	            	if(FIRMWARE.isValidFirmwareForIntegrityCheck(lockFirmwareVersion)){
                        Map<Integer, Pair<String,String>> attributeMap = getDoorAgent(command.getAccessPointId()).readAccessPointInfo();
                        updateDoorSystemInfo(getDoor(command), attributeMap);
	            	}
				}
				catch (FirmwareException e) {
                	if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(e.getMessage());
                    }
                }
                catch (DoorUnrecoverableErrorCommunicationException e) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(e.getMessage());
                    }
                    // On an unrecoverable communication error, an installation whose dsr.type is
                    // OTA (compared ignoring case) rethrows with the access point id and a
                    // manual-upgrade message. Any other type rethrows with only the original
                    // message.
                    String dsrType = dsrProperties.getProperty("dsr.type");
                    if("OTA".equalsIgnoreCase(dsrType))
	                    throw new DoorUnrecoverableErrorCommunicationException(command.getAccessPointId(),
	                            "Cannot perform firmware upgrade. Unit must be manually upgraded and reconfigured with LCT.");
                	throw new DoorUnrecoverableErrorCommunicationException(e.getMessage());
                }
                break;
            }
            case SET_TIME:
                if (dto instanceof LongDto) {
                    LongDto longDto = (LongDto) dto;
                    // A value of 0 means the server's current time; any other value is epoch
                    // milliseconds, so 1000 sets the lock to one second after the epoch.
                    Date date = (longDto.getLongValue().longValue() == 0) ? new Date() : new Date(longDto.getLongValue().longValue());
                    getDoorAgent(command.getAccessPointId()).setDateTime(date);
                }
                break;
            case SET_DST_INFO:
            	getDoorAgent(command.getAccessPointId()).setDayLightSavingConfiguration();	
                break;
            case GET_TIME:
                Date date = getDoorAgent(command.getAccessPointId()).getDateTime();
                // The only case whose result carries data: the lock's current date.
                commandResult = CommandResult.createEventResult(CommandResponseCode.SUCCESS, date);
                break;
            case DEVICE_SPECIFIC:
                // Other DTO types are ignored and the command reports success.
                if (dto instanceof DeviceSpecificCommandDto) {
                    DeviceSpecificCommandDto deviceSpecificCommandDto = (DeviceSpecificCommandDto) dto;
                    getDoorAgent(command.getAccessPointId()).deviceSpecificCommand(deviceSpecificCommandDto.getDeviceSpecificCommand());
                }
                break;
            case UNLOCK:
                // Lock and unlock change the door's rest state through the door agent, bypassing
                // the sync-status gate.
                getDoorAgent(command.getAccessPointId()).setDoorRestState(DoorRestState.DOORSTATE_CLOSED_UNLOCKED);
                break;
            case LOCK:
                getDoorAgent(command.getAccessPointId()).setDoorRestState(DoorRestState.DOORSTATE_CLOSED_LOCKED);
                break;
            case OPEN_EXTERNAL_READER_TUNNEL:            	          	
            	// Start and end lines go to the reader log. The finally block writes the end line
            	// whether the open succeeded or not.
            	READERLOGGER.info("For accessPointId: " + command.getAccessPointId() + " with command Type: "+command.getCommandType()+" command Request id: "+command.getRequestId()+"Open Reader Tunnel Start");
            	
            	try {
                    getDoorAgent(command.getAccessPointId()).openExternalReaderTunnel(ProxTunnelModeSettings.getMode());
                } catch (HidReaderServiceException e) {
                	READERLOGGER.info(e.getMessage());
                    throw new RecoverableDsrRuntimeException("not able to Open tunnel", e);
                }
                finally {
                	READERLOGGER.info("For accessPointId: " + command.getAccessPointId() + " with command Type: "+command.getCommandType()+" command Request id: "+command.getRequestId()+"Open Tunnel End");
                }
                
                break;   
            
            case CLOSE_EXTERNAL_READER_TUNNEL:

            	READERLOGGER.info("For accessPointId: " + command.getAccessPointId() + " with command Type: "+command.getCommandType()+" command Request id: "+command.getRequestId()+"HID Close Reader Tunnel Start");
                
            	// There is no catch here, so any failure propagates after the end line is logged.
            	try {
            		getDoorAgent(command.getAccessPointId()).closeExternalReaderTunnel(ProxTunnelModeSettings.getMode());
            	}   
            	finally {
            		READERLOGGER.info("For accessPointId: " + command.getAccessPointId() + " with command Type: "+command.getCommandType()+" command Request id: "+command.getRequestId()+ "HID Close Reader Tunnel End");            		
				}
                break;
            	// The wrong-DTO RuntimeException is thrown inside the try, so the generic catch
            	// below rewraps it as RecoverableDsrRuntimeException. Every failure in this case
            	// therefore leaves as that type. The log lines use the accessPointId and
            	// serialNumber fields, which this case does not set.
            	case READER_PUSH_KEY:
            		try {
            			if (dto instanceof ReaderProfileDto) {
                            ReaderProfileDto profileDto = (ReaderProfileDto) dto;
                            getDoorAgent(command.getAccessPointId()).upgradeDescKeys(profileDto.getDescriptor(),profileDto.isNsitPIV());
                        } else {
                        	READERLOGGER.error(HidFileUtil.log(accessPointId, serialNumber,"Unexpected DTO type when reading HID ReaderProfileDto"));
                            throw new RuntimeException("Unexpected DTO type when reading HID ReaderProfileDto");
                        }

                    } catch (HidReaderServiceException ex) {
                    	READERLOGGER.error(HidFileUtil.log(accessPointId, serialNumber,"READER_PUSH_KEY HidReaderServiceException : \t "+ ex.getMessage()),ex);
                        throw new RecoverableDsrRuntimeException(HidFileUtil.log(accessPointId, serialNumber,ex.getMessage()), ex);
                    }catch(Exception ex){
                    	READERLOGGER.error(HidFileUtil.log(accessPointId, serialNumber,"READER_PUSH_KEY Unexpected error : "+ex.getMessage()),ex);
                		throw new RecoverableDsrRuntimeException(HidFileUtil.log(accessPointId, serialNumber,ex.getMessage()), ex);
                	}
                   
                break;
            case READER_HID_FIRMWARE_UPGRADE:
            	// Stores the id and serial in the shared fields before anything else, so every
            	// reader log line below, including the wrong-DTO branch, names this door.
            	Door doorLocal = getDoor(command);
            	 accessPointId = command.getAccessPointId();
            	 serialNumber = doorLocal.getSerialNumber();
            	 boolean  hardReset= false;
            	 if (dto instanceof ReaderFirmwareUpgradeDto) {
            		 // Status moves to INPROGRESS, then to COMPLETED on success or FAILED on any
            		 // exception.
            		 doorEventInterface.updateReaderFirmwareStatusForAccessPoint(command.getAccessPointId(),ReaderFirmwareUpgradeStatus.INPROGRESS);
            		 READERLOGGER.info(HidFileUtil.log(accessPointId, serialNumber,"READER_HID_FIRMWARE_UPGRADE  Start"));
            		 ReaderFirmwareUpgradeDto readerFirmwareUpgradeDto = (ReaderFirmwareUpgradeDto) dto;
                     try {                        	
                    	 getDoorAgent(command.getAccessPointId()).upgradeReaderFirmwareFiles(readerFirmwareUpgradeDto);
                    	 doorEventInterface.updateReaderFirmwareStatusForAccessPoint(command.getAccessPointId(),ReaderFirmwareUpgradeStatus.COMPLETED);
                     }catch (HidReaderServiceException ex) {
                    	 READERLOGGER.error(HidFileUtil.log(accessPointId, serialNumber,ex.getMessage()),ex);
                    	 doorEventInterface.updateReaderFirmwareStatusForAccessPoint(command.getAccessPointId(),ReaderFirmwareUpgradeStatus.FAILED);
                    	  // This message text selects a controller reset once the tunnel is
                    	  // closed; the exception is still rethrown.
                    	  if(ex.getMessage().contains("Reader is not working trying hard reset")) {
                    		  hardReset = true;
                    	  }
                    	 throw new RecoverableDsrRuntimeException(HidFileUtil.log(accessPointId, serialNumber,ex.getMessage()), ex);
                     } 
                     catch(Exception e) {
                    	 READERLOGGER.error(HidFileUtil.log(accessPointId, serialNumber,e.getMessage()),e);
                    	 doorEventInterface.updateReaderFirmwareStatusForAccessPoint(command.getAccessPointId(),ReaderFirmwareUpgradeStatus.FAILED);
                    	 throw e;
                     }
                    
                     finally {
                    	 // Runs on every path. The tunnel is closed first; then, if flagged, the
                    	 // controller is reset through reset(), which also emits a fake
                    	 // communication-end event.
                    	 getDoorAgent(command.getAccessPointId()).closeExternalReaderTunnel(ProxTunnelModeSettings.getMode());
                    	 if(hardReset) {
                              READERLOGGER.info(HidFileUtil.log(accessPointId, serialNumber, "Reader is not working trying controller reset"));
                              reset(command.getAccessPointId());
                         }
                    	 READERLOGGER.info(HidFileUtil.log(accessPointId, serialNumber,"READER_HID_FIRMWARE_UPGRADE  End"));  
                   	}
            	 }
            	 else { READERLOGGER.warn(HidFileUtil.log(accessPointId, serialNumber, "Unexpected DTO type when reading HID ReaderFirmwareUpgradeDto"));
                 throw new RuntimeException("Unexpected DTO type when reading HID ReaderFirmwareUpgradeDto"); 
                 }
            	 break;
            
           case READER_HID_READ_ATTRIBUTES:
        	   // Like the upgrade case, this refreshes the shared id and serial fields first, so
        	   // validateReader and its helpers log this door.
        	   Door doorLocal1 = getDoor(command);
           	   accessPointId = command.getAccessPointId();
               serialNumber = doorLocal1.getSerialNumber();
            	 
               READERLOGGER.info(HidFileUtil.log(accessPointId, serialNumber,"READER_HID_READ_ATTRIBUTES Start"));
               
               if (dto instanceof ArrayListDto) {	   
               // Only readers accepted by validateReader are touched. Otherwise a debug line is
               // written and the case ends without the tunnel close in the finally block below.
               if(validateReader(doorLocal1)){
               
            	   ArrayListDto<AccessPointAttribute> arrayListDto = (ArrayListDto<AccessPointAttribute>) dto;
            	   try {
            	
                	   	// An empty map is pushed first. It sends an empty attribute update and,
                	   	// with no battery or RSSI values, adds no history; the real reader values
                	   	// follow.
                	   	Map<AccessPointAttribute, String> result = new EnumMap<>(AccessPointAttribute.class);
                   	   notifyDoorStatusIfChanged(doorLocal1, result);
                   	   
                   	   Map<AccessPointAttribute, String> attributeMap = getDoorAgent(command.getAccessPointId()).getReaderFirmwareInfo(arrayListDto.getArrayList());
                   	   notifyDoorStatusIfChanged(doorLocal1, attributeMap);
                  
                   

                } catch (HidReaderServiceException e) {
               	   READERLOGGER.error(HidFileUtil.log(accessPointId, serialNumber,e.getMessage()),e);
                } 
                finally {
               	 
                	getDoorAgent(command.getAccessPointId()).closeExternalReaderTunnel(ProxTunnelModeSettings.getMode());
               	 	READERLOGGER.info(HidFileUtil.log(accessPointId, serialNumber,"READER_HID_READ_ATTRIBUTES End"));	
                }
            	   break;
               }
               else
            	   READERLOGGER.debug(HidFileUtil.log(accessPointId, serialNumber,"Reader Operation not applicable"));
            	   // Both branches of the validation end the case here, and the wrong-DTO branch
            	   // throws, so control never falls through into HOUSEKEEPING.
            	   break;
            }
            
            	else { 
               	 READERLOGGER.warn(HidFileUtil.log(accessPointId, serialNumber,"Unexpected DTO type when reading HID attributes"));
                   throw new RuntimeException("Unexpected DTO type when reading HID attributes"); 
                    }
            	 
            case HOUSEKEEPING:
                // The housekeeping time is recorded synchronously. The battery forecast then runs
                // on a new unpooled thread, so the command returns success before that work ends,
                // and the thread's failures are only logged inside it.
                setTimeOfLastHousekeeping(command);
            	new Thread(new Runnable() {
					@Override
					public void run() {
                        batteryDrainAsyncProcess(command.getAccessPointId());
					}
				}).start();
                break;
            case SET_LOCK_CONFIGURATION:
                if (dto instanceof AccessPointDeviceSpecificCommandsDto) {
                    AccessPointDeviceSpecificCommandsDto deviceSpecificCommandDto = (AccessPointDeviceSpecificCommandsDto) dto;
                    // getDoor is called twice: once for the firmware version and once for the door
                    // passed along. Both reads go to the transaction handler.
                    setLockConfiguration(command.getAccessPointId(), deviceSpecificCommandDto, getDoor(command).getAttribute(AccessPointAttribute.FIRMWARE_VERSION), getDoor(command));
                }
                break;
            case RESET_FIRMWARE_TAMPERED:
            	// Without a matching DTO, a ResetFirmwareTemperedDto built with false is sent in
            	// its place.
            	if (dto instanceof ResetFirmwareTemperedDto) {
                    ResetFirmwareTemperedDto resetFirmwareTemperedDto = (ResetFirmwareTemperedDto) dto;
                    getDoorAgent(command.getAccessPointId()).resetFirmwareTampered(resetFirmwareTemperedDto);
                }
            	else { 
            		getDoorAgent(command.getAccessPointId()).resetFirmwareTampered(new ResetFirmwareTemperedDto(false));
                }
                break;
            case MULTI:
                // MULTI is rejected here; reaching this case is treated as an error, like an
                // unknown type.
                throw new RuntimeException("Unsupported value in switch:" + command.getCommandType());
            case DISCONNECT:
            	// After the session is killed, a synthetic communication-end log is saved and
            	// sent, except when this installation runs as the OTA tool.
            	getDoorAgent(command.getAccessPointId()).killSession();
                if (!doorEventInterface.isDSRInstalledAsOTATool()) {
                    sendFakeCommEndedEvent(command.getAccessPointId());
                }
                break;
            case UPGRADE_FIRMWARE:
            	// A FirmwareException is logged and the command still succeeds. UPLOAD_FAILED is
            	// written only when the exception reports isFailed() as false.
            	try{
	                getDoorAgent(command.getAccessPointId()).upgradeAccessPointFirmware(command.getFirmwareVersion());
            	}catch(FirmwareException firmwareException){
            		if(!firmwareException.isFailed())
            			doorEventInterface.updateFirmwareUpgradeStatusForAccessPoint(command.getAccessPointId(),FirmwareUpgradeStatus.UPLOAD_FAILED);
            		LOGGER.error(firmwareException.getMessage());
            	}
                break;
                case UPGRADE_CC_FIRMWARE:
            	try{
            		 Door door2 = getDoor(command);
                   String iSerialNumber = door2.getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
                   String fwVersion = door2.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
                   // The credential-controller upgrade runs only when the service confirms that
                   // the internal serial and firmware qualify. Otherwise the CC upgrade status is
                   // set to null.
                   boolean accessPointCredentialController = accessPointCommandService.humanInterfaceCredentialControllerCheck(iSerialNumber,fwVersion);
                   if (accessPointCredentialController) {
            		getDoorAgent(command.getAccessPointId()).upgradeAccessPointCredentialFirmware(command.getFirmwareVersion(),command.getCcFirmwareVersion());
                   }else
                   {
                	  doorEventInterface.updateCCFirmwareUpgradeStatusForAccessPoint(command.getAccessPointId(), null);
                   }
            	}catch(FirmwareException firmwareException){
            		// Same handling as UPGRADE_FIRMWARE, but with status FAILED. The message also
            		// goes to the credential-controller logger.
            		if(!firmwareException.isFailed())
            			doorEventInterface.updateCCFirmwareUpgradeStatusForAccessPoint(command.getAccessPointId(),FirmwareUpgradeStatus.FAILED);
            		LOGGER.error(firmwareException.getMessage());
            		CCLOGGER.error(firmwareException.getMessage());
            	}
                break;
                 case UPGRADE_RADIO_FIRMWARE:
                     try{
                         Door door2 = getDoor(command);
                         RADIOLOGGER.info("RadioFirmwareUpgrade: Executing command UPGRADE_RADIO_FIRMWARE for accessPointId: " + command.getAccessPointId() + " with request id: " + command.getRequestId());
                         RadioFirmwareUpgradeDto upgradeDto = (RadioFirmwareUpgradeDto) command.getDto();
                         // The radio module is derived from the internal serial and picks one of
                         // three upgrade routines. Any other module value skips the upgrade, but
                         // completion is still logged.
                         RadioModule radioModule = RadioModule.getGainspanModule(door2.getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL));
                         if(radioModule == RadioModule.GAINSPAN_2011)
                            	getDoorAgent(command.getAccessPointId()).upgradeAccessPointRadioFirmwareGs2011(upgradeDto.getRadioFirmwareVersion(),upgradeDto.getNetworkSSID());                            	
                             else if(radioModule == RadioModule.GAINSPAN_1500)
                            	getDoorAgent(command.getAccessPointId()).upgradeAccessPointRadioFirmwareGs1500(upgradeDto.getRadioFirmwareVersion(),upgradeDto.getNetworkSSID(),upgradeDto.getNetworkProfile());
                             else if (radioModule == RadioModule.REDPINE)
                            	getDoorAgent(command.getAccessPointId()).upgradeAccessPointRadioFirmwareRedpine(upgradeDto.getRadioFirmwareVersion(),upgradeDto.getNetworkSSID());
                         RADIOLOGGER.info("RadioFirmwareUpgrade: Completed command UPGRADE_RADIO_FIRMWARE for accessPointId: " + command.getAccessPointId() + " with request id: " + command.getRequestId());
                     }catch(RadioFirmwareException radioFirmwareException){
                         doorEventInterface.updateRadioFirmwareUpgradeStatusForAccessPoint(command.getAccessPointId(),RadioFirmwareUpgradeStatus.FAILED);
                         RADIOLOGGER.error(radioFirmwareException.getMessage());
                     }
                     break;
            case DPAC_FIRMWARE_UPGRADE:
                    getDoor(command);
                    // Unchecked cast; the whole DTO and the access point id are handed to the door
                    // agent.
                    DpacRadioFirmwareUpgradeDto dpacUpgradeDto = (DpacRadioFirmwareUpgradeDto) command.getDto();
                    RADIOLOGGER.info("DpacRadioFirmwareUpgrade: Executing command DPAC_FIRMWARE_UPGRADE for accessPointId: " + command.getAccessPointId() + " with request id: " + command.getRequestId());
                    getDoorAgent(command.getAccessPointId()).upgradeAccessPointRadioFirmwareUpgradeDpac(dpacUpgradeDto,command.getAccessPointId());
                    RADIOLOGGER.info("DpacRadioFirmwareUpgrade: Completed command DPAC_FIRMWARE_UPGRADE for accessPointId: " + command.getAccessPointId() + " with request id: " + command.getRequestId());
                break;
            case UPDATE_RADIO_CERTIFICATE:
                RADIOLOGGER.info("RadioCertificateUpdate: Starting command UPDATE_RADIO_CERTIFICATE for accessPointId: " + command.getAccessPointId() + " with request id: " + command.getRequestId());
                // Unchecked cast; the certificate list is passed to the door agent as is.
                RadioCertificateUpdateDto updateDto = (RadioCertificateUpdateDto) command.getDto();
                List<RadioCertificateUpdateDetail> radioCertificateUpdateList = updateDto.getRadioCertificateUpdateList();
                getDoorAgent(command.getAccessPointId()).updateRadioCertificate(radioCertificateUpdateList);
                RADIOLOGGER.info("RadioCertificateUpdate: Completed command UPDATE_RADIO_CERTIFICATE for accessPointId: " + command.getAccessPointId() + " with request id: " + command.getRequestId());
                break;
            case FETCH_RADIO_LOGS:
                // The whole command object is passed to the door agent, which reads what it needs
                // from it.
                getDoorAgent(command.getAccessPointId()).fetchRadioFirmwareLog(command);
                break;
            case FETCH_RADIO_VERSION:
            	try {
                    Door door2 = getDoor(command);
					// Skipped entirely unless the event interface says the radio version attribute
					// applies to this access point. One module value uses its own fetch routine;
					// all others share the general one.
					if(doorEventInterface.isRadioFirmwareVersionAttributeApplicable(command.getAccessPointId())) {
					RADIOLOGGER.info("Fetch Radio Firmware Version: Executing command FETCH_RADIO_LOGS for accessPointId: " + command.getAccessPointId());
            		RadioModule radioModule = RadioModule.getGainspanModule(door2.getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL));
            		if(radioModule == RadioModule.REDPINE)
            			getDoorAgent(command.getAccessPointId()).fetchRadioFirmwareVersionRedpine();
            		else
            			getDoorAgent(command.getAccessPointId()).fetchRadioFirmwareVersion();
					RADIOLOGGER.info("Fetch Radio Firmware Version: Completed command  FETCH_RADIO_LOGS for accessPointId: " + command.getAccessPointId());
					}
				} catch (RadioFirmwareException radioFirmwareException) {
                    LOGGER.error(radioFirmwareException.getMessage());
				}

                break;
            case BULK_ADD_USER:
                // Unchecked cast; a DTO of another type fails with ClassCastException.
                ArrayListDto<UserDto> arrayListDto = (ArrayListDto<UserDto>) dto;
                List<UserDto> usersListDto = arrayListDto.getArrayList();
                getControllerAgent(command, getSyncStatus(command)).addUsers(usersListDto);
                break;
            case PERFORM_INTEGRITY_CHECK:
            	// There are two levels of catch. FirmwareException from the version probe is
            	// logged at debug and skips the check. The two integrity outcomes reload the
            	// access point and send a failure event: the max-limit mismatch with true, the
            	// general failure with false.
            	try{
                Door door2 = getDoor(command);
            	String lockFirmwareVersion2 = door2.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
            	try{
	            	if(FIRMWARE.isValidFirmwareForIntegrityCheck(lockFirmwareVersion2)){
	            		Map<Integer, AccessPointSystemConfig> doorSystemConfigAsMap = door2.getDoorSystemConfigAsMap();
	            		getDoorAgent(command.getAccessPointId()).performIntegrityCheck(doorSystemConfigAsMap);
	            	}
				}
				catch (FirmwareException e) {
                	if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(e.getMessage());
                    }
                }
            	}catch (DoorMaxLimitMisMatchException exception){
                	if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(exception.getMessage());
                    }
	            	doorEventInterface.reloadAndSendIntegrityCheckFailureEvent(command.getAccessPointId(),exception.getMessage(),true);
            	}catch (IntegrityCheckFailureException ex){
                	if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(ex.getMessage());
                    }
            		doorEventInterface.reloadAndSendIntegrityCheckFailureEvent(command.getAccessPointId(),ex.getMessage(),false);
            	}
                break;
            case MODIFY_SERIAL_NUMBER:
            	// A DTO of another type skips the whole case with a success result.
            	if (dto instanceof BoardSerialNumberDto) {
            		// The device write happens only when dsr.replace.internal.serial.number is
            		// true (default false). Without it, the case still reads back the serial,
            		// updates stored state, reloads the access point and sends events.
            		boolean replaceSerialNumberOnLocks = dsrProperties.getBoolean("dsr.replace.internal.serial.number", false);
            		final BoardSerialNumberDto boardSerialNumberDto = (BoardSerialNumberDto) dto;
            		door = getDoor(command);
            		LOGGER.info("Processing MODIFY_SERIAL_NUMBER command for Door :"+door.getId());
            		BoardSerialNumber boardSerialNumber = boardSerialNumberDto.getBoardSerialNumber();
            		// Actions are filtered against the door's actual serial first, so
            		// needToSetNewSerialNumber starts false when nothing remains to change.
            		List<BoardSerialNumberBitStatus> actionsToBePerformed = verifyActionsToBePerformed(boardSerialNumber.getActionsToBePerformed(),boardSerialNumber.getPowerType(),door);
        			boolean isEnhancedModeAction = (actionsToBePerformed.contains(BoardSerialNumberBitStatus.ENABLE_ENHANCED_MODE) || actionsToBePerformed.contains(BoardSerialNumberBitStatus.DISABLE_ENHANCED_MODE));        			
        			Map<AccessPointAttribute, String> attributeMap = null;
        			String oldLockSerialNumber = door.getAttribute(AccessPointAttribute.SERIAL_NUMBER);
        			String errorMsg = null;
        			boolean needToSetNewSerialNumber=!actionsToBePerformed.isEmpty();
        			try {
                        SerialNumber serialNumber = new SerialNumber(door.getActualSerialNumber());
        				// A request whose mode already matches the door's enhanced state, while an
        				// enhanced-mode action is still listed, records an error message and
        				// suppresses the write. That message later goes into each action's event.
        				if(boardSerialNumber.getMode() == BoardSerialNumberBitStatus.ENABLE_ENHANCED_MODE && serialNumber.isEnhancedMode() && isEnhancedModeAction) {
                			errorMsg ="Door having id :"+door.getId()+" is already in Enhanced Mode";
                			LOGGER.error(errorMsg);
                			needToSetNewSerialNumber=Boolean.FALSE;
                		}else if(boardSerialNumber.getMode() == BoardSerialNumberBitStatus.DISABLE_ENHANCED_MODE && !serialNumber.isEnhancedMode() && isEnhancedModeAction){
                			errorMsg = "Door having id :"+door.getId()+" is already in Normal Mode";
                			LOGGER.error(errorMsg);
                			needToSetNewSerialNumber=Boolean.FALSE;
                		}
        				// No write either when the requested serial equals the stored one.
        				if(needToSetNewSerialNumber && boardSerialNumber.getNewSerialNumber().equals(door.getAttribute(AccessPointAttribute.SERIAL_NUMBER))){
    						needToSetNewSerialNumber=Boolean.FALSE;
    					}
        				LogSerialNumber logSerialNumber = new LogSerialNumber();
        				logSerialNumber.setLockId(boardSerialNumber.getLockId());
        				logSerialNumber.setOldSerialNumber(oldLockSerialNumber);
        				logSerialNumber.setMode(boardSerialNumber.getMode());
        				logSerialNumber.setPowerType(boardSerialNumber.getPowerType());
        				String internalSerialNumber = door.getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
        				if(needToSetNewSerialNumber && replaceSerialNumberOnLocks){
        					// Before the serial is changed on the device, all device logs are read
        					// and saved. Where the firmware supports it, the prox table is read
        					// and stored as well.
        					fetchNewLogs(command);
        					String lockFirmwareVersionValue = door.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
        					if(FIRMWARE.isFirmwareApplicableForGetPDT(lockFirmwareVersionValue,internalSerialNumber)){
        						getProxTable(command, door, lockFirmwareVersionValue);
        					}
        					getDoorAgent(command.getAccessPointId()).modifySerialNumber(boardSerialNumber,internalSerialNumber,actionsToBePerformed);
        				}
        				List<AccessPointAttribute> attributes = new ArrayList<>();
                		attributes.add(AccessPointAttribute.SERIAL_NUMBER);
                		attributes.add(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
                		// The serial pair is read back from the device on every path, so stored
                		// state follows what the lock reports, not what was requested.
                		attributeMap  = getDoorAgent(command.getAccessPointId()).readAccessPointAttributes(attributes);
                		notifyDoorStatusIfChanged(door, attributeMap);
        				String lockSerialNumber = attributeMap.get(AccessPointAttribute.SERIAL_NUMBER);            		
                		boardSerialNumber.setSynchStatus(SerialNumberStatus.SYNCHRONIZED);
                		doorEventInterface.updateEnhanceModeStatus(boardSerialNumber);
                		// The door type stored with the access point is parsed from the read-back
                		// serial, not from the requested one.
                		doorEventInterface.updateAccessPoint(command.getAccessPointId(), lockSerialNumber,Boolean.TRUE,SerialNumberParser.parseSerial(lockSerialNumber).getDoorType());
        				logSerialNumber.setNewSerialNumber(lockSerialNumber);
        				logSerialNumber.setTimestamp(new Timestamp((new Date()).getTime()));
                        doorEventInterface.saveSerialNumberLog(logSerialNumber);
        				// A change in enhanced mode between the old and read-back serials resets
        				// the stored system configuration before the reload.
        				if(new SerialNumber(oldLockSerialNumber).isEnhancedMode() != (new SerialNumber(lockSerialNumber).isEnhancedMode())){
        					doorEventInterface.resetAccessPointSystemConfig(command.getAccessPointId());
                		}
        				doorEventInterface.reloadAccessPoint(command.getAccessPointId());
        				// The reload reason is chosen by priority: replace, then power type, then
        				// disable enhanced mode, else enable enhanced mode, including when the
        				// action list is empty. For example, [ENABLE_ENHANCED_MODE,
        				// REPLACE_SERIAL_NUMBER] yields REPLACE_SERIAL_NUMBER.
        				AccessPointReloadReason reloadReson = null;
						if(actionsToBePerformed.contains(BoardSerialNumberBitStatus.REPLACE_SERIAL_NUMBER)){
							reloadReson =AccessPointReloadReason.REPLACE_SERIAL_NUMBER;
						}else if(actionsToBePerformed.contains(BoardSerialNumberBitStatus.CHANGE_POWERED_TYPE)){
							reloadReson =AccessPointReloadReason.CHANGE_POWERED_TYPE;
						}else if(actionsToBePerformed.contains(BoardSerialNumberBitStatus.DISABLE_ENHANCED_MODE)){
							reloadReson =AccessPointReloadReason.DISABLE_ENHANCED_MODE;
						}else{
							reloadReson =AccessPointReloadReason.ENABLE_ENHANCED_MODE;
						}
						doorEventInterface.updateReloadReason(command.getAccessPointId(),reloadReson);
						// Refetched after the reload, so the events carry the door's updated
						// serial number.
						door = getDoor(command);
        				for (BoardSerialNumberBitStatus action : actionsToBePerformed) {
        					// One event is sent per action except serial replacement, which gets
        					// none; with an empty action list no events are sent.
        					if(BoardSerialNumberBitStatus.REPLACE_SERIAL_NUMBER != action){
        						sendEventForModifySerialNumber(door, boardSerialNumber, attributeMap, oldLockSerialNumber,errorMsg, needToSetNewSerialNumber, action);
        					}
        				}
        			} catch (FirmwareException | ChangeSerialNumberException serialNumberException) {
        				errorMsg = serialNumberException.getMessage();
            			LOGGER.error(serialNumberException.getMessage());
            			throw new RecoverableDsrRuntimeException(serialNumberException);
            	}
            		
            	}
            	break;
            case GET_PROX_TABLE:
            	LOGGER.info("QueuedCommandSender ready with "+command.getCommandType()+" for "+command.getAccessPointId());
            	try {
                    Door door2 = getDoor(command);
                    String lockFirmwareVersion = door2.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
                    String iSerialNumber = door2.getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
                    // The table is read only when the prox-table check accepts the firmware and
                    // internal serial. Otherwise a warning is logged and the command succeeds.
                    if (FIRMWARE.isFirmwareApplicableForGetPDT(lockFirmwareVersion,iSerialNumber)) {
					getProxTable(command, door2, lockFirmwareVersion);
                    } else {
                        LOGGER.warn("QueuedCommandSender: Command" + command.getCommandType() + " for " + command.getAccessPointId() + " is not supported for firmware version : " + lockFirmwareVersion);
                    }
            	}catch (FirmwareException ex){
            		LOGGER.error(ex.getMessage());
            	}
            	break;
            case SET_PROX_TABLE:
            	LOGGER.info("QueuedCommandSender ready with "+command.getCommandType()+" for "+command.getAccessPointId());
            	try {
                    Door door2 = getDoor(command);
                    String iSerialNumber = door2.getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
                    String lockFirmwareVersion = door2.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);

                    // Writing needs a CURRENT firmware version type and a passing set check. A
                    // stored table that is null is not sent; only a warning is logged.
                    if (SerialNumber.FirmwareVersionType.CURRENT == FIRMWARE.findFirmwareVersionType(lockFirmwareVersion)) {
                        if (FIRMWARE.isFirmwareApplicableForSetPDT(lockFirmwareVersion,iSerialNumber)) {
                            ReaderProxDescriptor proxDescriptorTable = doorEventInterface.getProxDescriptorListForAccessPoint(door2.getId());
                            if (proxDescriptorTable!=null) {
                                getDoorAgent(command.getAccessPointId()).setProxDescriptorTable(proxDescriptorTable);
                            } else {
                                LOGGER.warn("QueuedCommandSender: Command" + command.getCommandType() + " for " + command.getAccessPointId() + " is ignored,as proxDescriptorTable empty ");
                            }
                        } else {
                            LOGGER.warn("QueuedCommandSender: Command" + command.getCommandType() + " for " + command.getAccessPointId() + " is not supported for firmware version : " + lockFirmwareVersion);
                        }
                    } else {
                        LOGGER.warn("QueuedCommandSender: Command" + command.getCommandType() + " for " + command.getAccessPointId() + " is not supported for firmware version : " + lockFirmwareVersion);
                    }
                } catch (FirmwareException ex){
                    LOGGER.warn(ex.getMessage());
                }
                break;
            case NVRAM_IMAGE_BACKUP:
                LOGGER.info("QueueCommandSender ready with " + command.getCommandType() + " for " + command.getAccessPointId());
                door = getDoor(command);
                final NvramImageBackupDto upgradeDto = (NvramImageBackupDto) command.getDto();
                try {
                    // Any exception from the backup is logged at debug only, so the command still
                    // succeeds.
                    getDoorAgent(command.getAccessPointId()).extractAndSaveNvramImageForAccessPoint(upgradeDto.getNvramImageFilePath(), upgradeDto.getNvramImageFileName());
                } catch (Exception ex) {
                    LOGGER.debug(ex.getMessage());
                }
                LOGGER.info("QueueCommandSender completed with " + command.getCommandType() + " for " + command.getAccessPointId());
                break;
            case NETWORK_CONFIGURATION:
            	try {
                    door = getDoor(command);
                    String serialNumber=door.getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
                    // Configuration proceeds only when the internal serial has at least 12
                    // characters and its twelfth is G, H, J or A. Null, shorter or other serials
                    // are logged as errors, and the command still succeeds. An 11-character serial
                    // fails the length test before charAt is reached.
                    if(serialNumber!=null  && serialNumber.length()>=12 && (serialNumber.charAt(11) == 'G' || serialNumber.charAt(11) == 'H' || serialNumber.charAt(11) == 'J' || serialNumber.charAt(11) == 'A')) {
                        LOGGER.info("QueueCommandSender ready with accessPointId: " + command.getAccessPointId() + " with request id: " + command.getRequestId());
                        LOGGER.info("AccessPointId: " + command.getAccessPointId() + " network configuration to be performed ");
                        NetworkConfigurationDetailDto radioConfigDto = (NetworkConfigurationDetailDto) command.getDto();
                        getDoorAgent(command.getAccessPointId()).setGainSpanRadioConfiguration(radioConfigDto);
                    }
                    else {
                        LOGGER.error(command.getAccessPointId()+" - The unit is neither a gainspan nor redpine");
                    }
				} catch (RadioConfigurationException ex) {
	                LOGGER.error("Radio configuration failed "+ex.getMessage());
				}
                LOGGER.info("QueueCommandSender completed with " + command.getCommandType() + " for " + command.getAccessPointId());
            	break;
            	
            case RELOAD_ACCESS_POINT :
            	// Only logged; nothing is sent to the lock.
            	LOGGER.warn("RELOAD_ACCESS_POINT command executed for access point :"+command.getAccessPointId());
            	break;
            	
            default:
                // Any command type without its own case fails here.
                throw new RuntimeException("Unknown value in switch:" + command.getCommandType());
        }

        // Elapsed time covers the whole dispatch, including device calls and event updates, and is
        // logged only at debug level.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("QueuedCommandSender ready with : {} for accesspoint id : {} which took total time : {} ms",
                    command.getCommandType(), command.getAccessPointId(), (System.currentTimeMillis() - startTime));
        }

        return commandResult;
    }
    
    
    /**
     * Runs on the housekeeping thread and skips locks whose power is POE or EXTERNAL_POWER. It
     * refreshes the drain forecast, then rereads the door so the mail decision uses the values
     * stored by that update. With defaults 5.9 and 7.0, a reading of 5.5 sends the urgent mail and
     * 6.5 the normal one. Mail is sent only when a drain date is stored and setEmailInfo attached
     * the door.
     */
    private void batteryDrainAsyncProcess(String accessPointId) {
        try {
    	LOGGER.info(" batteryDrainAsyncProcess method start");
    	Door door = getDoor(accessPointId);
        SerialNumber actualSerialNumber = SerialNumberParser.parseSerial(door.getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL));
        SerialNumber.Power power = actualSerialNumber.getPower();
        String batteryVoltage = door.getAttribute(AccessPointAttribute.BATTERY_LEVEL);
        // A missing or non-numeric stored level makes this parse throw, and the catch-all below
        // logs it before any forecast runs.
        double batVoltage = Double.parseDouble(batteryVoltage);
        if (power != SerialNumber.Power.POE &&power != SerialNumber.Power.EXTERNAL_POWER) {
        	saveBatteryDrainDateInDB(accessPointId);
        	Door updatedDoor = getDoor(accessPointId);
            String updatedbatteryVoltage = updatedDoor.getAttribute(AccessPointAttribute.BATTERY_LEVEL);
            double updatedBatteryVoltage = Double.parseDouble(updatedbatteryVoltage);
            MailNotification mailNotification=new MailNotification();
            if(updatedBatteryVoltage <= batteryThreshold) {
            	String batteryReplacementdate =updatedDoor.getAttribute(AccessPointAttribute.EXPECTED_BATTERY_DRAIN_DATE);
            	EmailInfo emailInfo = setEmailInfo(updatedDoor,updatedBatteryVoltage);
				if(batteryReplacementdate !=null && emailInfo.getDoor() !=null) {
            		String msg="Need to Replace battery ASAP for \n";
            		emailInfo.setHighPriority(true);
            		emailInfo.setMsg(msg);
            		mailNotification.mailNotifications(emailInfo);
            	}
            }else if(updatedBatteryVoltage <= warningBatteryVoltage) {
            	String batteryReplacementdate =updatedDoor.getAttribute(AccessPointAttribute.EXPECTED_BATTERY_DRAIN_DATE);
            	EmailInfo emailInfo = setEmailInfo(updatedDoor,updatedBatteryVoltage);
            	if(batteryReplacementdate !=null && emailInfo.getDoor() !=null) {
            		String msg="Need to Replace battery for \n";
            		emailInfo.setHighPriority(false);
            		emailInfo.setMsg(msg);
	            	mailNotification.mailNotifications(emailInfo);
            	}
            }
        }
        LOGGER.info(" batteryDrainAsyncProcess method end");
    }catch(Exception exe) {
    	LOGGER.error(exe.getMessage());
    }
    }
      
    /**
     * Builds a COMMUNICATION_END log entry already marked read, saves it for the access point,
     * then sends it as an event. Listeners thus see a session end even though the lock sent none.
     * Used after disconnect, kill and reset.
     */
    private void sendFakeCommEndedEvent(String accessPointId) {
        LogEntry fakeLog = LogEntryBuilder.createDsrLogEntry(null, accessPointId, LogFamily.GENERAL, LogCode.COMMUNICATION_END);
        fakeLog.setRead(true);
        DsrEventMessage<LogEntry> fakeCommEnded = new DsrEventMessage<>(fakeLog);
        doorEventInterface.saveLogs(fakeCommEnded, accessPointId);
        doorEventInterface.sendEvent(fakeCommEnded, accessPointId);
    }

    /**
     * Chooses the log code. A CHANGE_POWERED_TYPE action always gets the power-type code.
     * Otherwise, an ENABLE_ENHANCED_MODE mode gets the enable code and any other mode the disable
     * code. For example, mode ENABLE_ENHANCED_MODE with action CHANGE_POWERED_TYPE logs
     * ACCESSPOINT_CHANGE_POWER_TYPE.
     */
    private void sendEventForModifySerialNumber(Door door,BoardSerialNumber boardSerialNumber,Map<AccessPointAttribute, String> attributeMap,String oldLockSerialNumber,String errorMsg,boolean needToSetNewSerialNumber,BoardSerialNumberBitStatus action){
    	LOGGER.info("Calling sendEventForModifySerialNumber method for Door :"+door.getId());
    	LogCode logCode = null;
    	if(boardSerialNumber.getMode() == BoardSerialNumberBitStatus.ENABLE_ENHANCED_MODE && (action!=BoardSerialNumberBitStatus.CHANGE_POWERED_TYPE)){
			logCode = LogCode.ACCESSPOINT_ENABLE_ENHANCED_MODE;
		}else if(action!=BoardSerialNumberBitStatus.CHANGE_POWERED_TYPE){
			logCode = LogCode.ACCESSPOINT_DISABLE_ENHANCED_MODE;
		}else{
			logCode = LogCode.ACCESSPOINT_CHANGE_POWER_TYPE;
		}
    	LogEntryBuilder builder = new  LogEntryBuilder(LogFamily.GENERAL,logCode,LogOrigin.accessPointOrigin(boardSerialNumber.getLockId()),new Date());
    	// STATUS is SUCCESS when no write was needed, or when the read-back serial differs from
    	// the old one. It is FAILURE only when a write was needed and the serial stayed the same.
    	// The read-back serial must be present in attributeMap for this comparison.
    	boolean isSerialNumberChanged = !needToSetNewSerialNumber ||  !(attributeMap.get(AccessPointAttribute.SERIAL_NUMBER)).equals(oldLockSerialNumber) ;
    	builder.addStringData("STATUS",isSerialNumberChanged?"SUCCESS":"FAILURE");
    	builder.addStringData("SERIAL_NUMBER",door.getSerialNumber());
    	builder.addStringData("ERROR_MSG",errorMsg);
    	LogEntry logEntry=builder.getLogEntry();
        // Saved and sent under the lock id carried in the request, not under the command's access
        // point id.
        doorEventInterface.saveLogs(new DsrEventMessage(BatchOfLogs.singletonBatch(logEntry)),boardSerialNumber.getLockId());
        doorEventInterface.sendEvent(new DsrEventMessage(logEntry),boardSerialNumber.getLockId());
    					
    }
    
	/**
	 * Reads the lock's prox descriptor table for this firmware and stores it under the door id.
	 * For door type SxPx_Powered (case-insensitive) whose table reports all three flags, it asks
	 * the command service to switch the activity indicator with the string false. A null table is
	 * ignored.
	 */
	private void getProxTable(AccessPointCommand command, Door door, String lockFirmwareVersion) {
		
    	ReaderProxDescriptor proxDescriptorTable = getDoorAgent(command.getAccessPointId()).getProxDescriptorTable(lockFirmwareVersion);
		if(proxDescriptorTable!=null) {
			proxDescriptorTable.setId(door.getId());
			doorEventInterface.updateProxDescriptorListForAccessPoint(proxDescriptorTable);
			
			String doorTypeId = door.getDoorType().getDoorTypeId();
			boolean isSxPx_Powered = doorTypeId.equalsIgnoreCase("SxPx_Powered");
			
			if (isSxPx_Powered && isBothBleIndicatorsAreUp(proxDescriptorTable)) {
				List<String> accesspointIdList = new ArrayList<String>();
				accesspointIdList.add(door.getId());
				accessPointCommandService.turnOnOffActivityIndicator(accesspointIdList,"false");
				
			}
		}		
	}

	/**
	 * Reads device logs with no start bound, saves them all as one batch, and sends each one-time
	 * grant as an event. Unlike GET_NEW_LOGS, it neither filters by date, records battery
	 * replacement nor updates one-time use counts.
	 */
	private void fetchNewLogs(AccessPointCommand command) {
			
			List<LogEntry> newLogs = getDoorAgent(command.getAccessPointId()).getLogs(null,null);
			
		        if(newLogs.size() > 0) {
		            doorEventInterface.saveLogs(new DsrEventMessage(BatchOfLogs.newBatch(LogOrigin.accessPointOrigin(command.getAccessPointId()), newLogs)),command.getAccessPointId());
		        	List<LogEntry> oneTimeAccessGrantedEvents = parseUserOneTimeLogEntries(newLogs);
		        	for (LogEntry entry : oneTimeAccessGrantedEvents) {
		        		doorEventInterface.sendEvent(new DsrEventMessage(entry));
		        	}
		    }
		
	}
	/**
	 * Keeps a requested action only if it changes something for the door's actual serial: enable
	 * when not enhanced, disable when enhanced, power when the parsed power differs.
	 * REPLACE_SERIAL_NUMBER is always kept and removes any power change. Output order is enable,
	 * disable, power, replace, each at most once. So [CHANGE_POWERED_TYPE, REPLACE_SERIAL_NUMBER,
	 * ENABLE_ENHANCED_MODE] on a normal-mode door with different power gives
	 * [ENABLE_ENHANCED_MODE, REPLACE_SERIAL_NUMBER].
	 */
	private List<BoardSerialNumberBitStatus> verifyActionsToBePerformed(List<BoardSerialNumberBitStatus> actionsToBePerformed,String powerType,Door door) {
		List<BoardSerialNumberBitStatus> verifiedActions = new ArrayList<>();
		if(actionsToBePerformed.contains(BoardSerialNumberBitStatus.ENABLE_ENHANCED_MODE)){
			if(!(new SerialNumber(door.getActualSerialNumber()).isEnhancedMode())){
				verifiedActions.add(BoardSerialNumberBitStatus.ENABLE_ENHANCED_MODE);
			}
		}
		if(actionsToBePerformed.contains(BoardSerialNumberBitStatus.DISABLE_ENHANCED_MODE)){
			if(new SerialNumber(door.getActualSerialNumber()).isEnhancedMode()){
				verifiedActions.add(BoardSerialNumberBitStatus.DISABLE_ENHANCED_MODE);
			}
		}
		if(actionsToBePerformed.contains(BoardSerialNumberBitStatus.CHANGE_POWERED_TYPE)){
			// Power.valueOf throws IllegalArgumentException for a name that is not one of its
			// constants, and NullPointerException for null.
			if(SerialNumberParser.parseSerial(door.getActualSerialNumber()).getPower() != SerialNumber.Power.valueOf(powerType)){
				verifiedActions.add(BoardSerialNumberBitStatus.CHANGE_POWERED_TYPE);
			}
		}
		if(actionsToBePerformed.contains(BoardSerialNumberBitStatus.REPLACE_SERIAL_NUMBER)){
			verifiedActions.remove(BoardSerialNumberBitStatus.CHANGE_POWERED_TYPE);
			verifiedActions.add(BoardSerialNumberBitStatus.REPLACE_SERIAL_NUMBER);
		}
		return verifiedActions;
	}
	
	/**
	 * True only when the table reports isBlesupported, isActivityindicator and isTwistandgo all
	 * true.
	 */
	private boolean isBothBleIndicatorsAreUp(ReaderProxDescriptor proxDescriptorTable) {
		
		return proxDescriptorTable.isBlesupported() && proxDescriptorTable.isActivityindicator() && proxDescriptorTable.isTwistandgo();
	}
	
    private void setTimeOfLastHousekeeping(AccessPointCommand command) {
        doorEventInterface.setTimeOfLastHouseKeeping(command.getAccessPointId());
    }

    private void saveLogs(List<LogEntry> interactiveLogs) {
        setTransactionDataHandler.saveLogs(interactiveLogs);
    }

    /**
     * Delegates to the transaction handler, handing it the door agent to talk to along with the
     * access point id.
     */
    private void rollKey(AccessPointCommand command) {
        setTransactionDataHandler.rollKeyForAccessPoint(getDoorAgent(command.getAccessPointId()), command.getAccessPointId());
    }

    private Schedule getSchedule(BaseDto dto) {
        return ((ScheduleDto) dto).getSchedule();
    }

    private User getUser(BaseDto dto) {
        return ((UserDto) dto).getUser();
    }

    /**
     * Both overloads read the stored door through the transaction handler. Callers call them again
     * whenever they need state written since their last read.
     */
    private Door getDoor(AccessPointCommand command) {
        return getTransactionDataHandler.getDoor(command.getAccessPointId());
    }

    private Door getDoor(String accessPointId) {
        return getTransactionDataHandler.getDoor(accessPointId);
    }

    /**
     * Read fresh from the transaction handler on every call, with no caching on this instance.
     */
    private SynchronizationStatus getSyncStatus(AccessPointCommand command) {
        return getTransactionDataHandler.getSyncStatus(command.getAccessPointId());
    }

    /**
     * Adjusts the DTO in place before sending it. Firmware without system-config support has its
     * system config removed. Supported firmware has each value capped at the maximum stored for
     * its code: a value of 50 with a stored maximum of 30 is sent as 30. Codes absent from the
     * stored map pass unchanged. Unsupported alarms are then filtered, and the DTO goes to the
     * door agent.
     */
    private void setLockConfiguration(String accessPointId, AccessPointDeviceSpecificCommandsDto commandsDto, String lockFirmwareVersion, Door door) {
    	LOGGER.debug("Setting configurations for access point: " + accessPointId);
    	 try{
          	if (!FIRMWARE.isValidFirmwareForSystemConfig(lockFirmwareVersion)) {
                LOGGER.debug("Filtering commands systemconfig for accesspoint:" + door.getId());
                commandsDto.setAccessPointSystemConfig(null);
          	}
          	else{
          		Map<Integer, AccessPointSystemConfig> systemConfigMap = door.getDoorSystemConfigAsMap();
          		if(commandsDto.getAccessPointSystemConfig()!=null){
	    			for (AccessPointSystemConfig config : commandsDto.getAccessPointSystemConfig()) {
	    				// Values and maximums are parsed as integers. A non-numeric one throws
	    				// NumberFormatException out of this method, since only FirmwareException
	    				// is caught.
	    				int systemConfigValue=Integer.parseInt(config.getSystemConfigValue());
	    				if (systemConfigMap.get(config.getCode())!=null) {
	    					LOGGER.info("SystemConfigValue : {} , SysConfigMaxValue from map : {} , SysConfigMaxValue : {}",systemConfigValue,Integer.parseInt(systemConfigMap.get(config.getCode()).getSysConfigMaxValue()),Integer.parseInt(config.getSysConfigMaxValue()));
	    				}
						if (systemConfigMap.get(config.getCode())!=null && (systemConfigValue > Integer.parseInt(systemConfigMap.get(config.getCode()).getSysConfigMaxValue()))) {
							LOGGER.debug("updating mas commands systemconfig for accesspoint:" + door.getId() + "Max value:" + config.getSysConfigMaxValue() + "actual Value:" + config.getSystemConfigValue());
							config.setSystemConfigValue(systemConfigMap.get(config.getCode()).getSysConfigMaxValue());
						}
	    			}
          		}
          	}
          }
          catch (FirmwareException e) {
        	if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(e.getMessage());
            }
          }
         filterUnSupportedAlarm(commandsDto, lockFirmwareVersion);
        getDoorAgent(accessPointId).setLockConfiguration(commandsDto);
        
    }
	/**
	 * On firmware without new-door-alarm support, removes from the DTO's own alarm set every alarm
	 * whose code equals the ordinal of one of six AlarmID constants. The set is changed in place.
	 * Any exception is logged at debug, and alarms removed before it stay removed.
	 */
	private void filterUnSupportedAlarm(AccessPointDeviceSpecificCommandsDto commandsDto,String lockFirmwareVersion) {
		Set<AccessPointAlarm> savedAlarm = commandsDto.getAccessPointAlarmConfig();
		Set <AccessPointAlarm> newDtoSet = new HashSet<>();
		try{
			if(savedAlarm != null && !FIRMWARE.isValidFirmwareForNewDoorAlarm(lockFirmwareVersion)){
				LOGGER.debug("New Alarm not supported by this FW version: "+lockFirmwareVersion);
				Iterator<AccessPointAlarm> iterator = savedAlarm.iterator();
				while (iterator.hasNext()) {
					AccessPointAlarm setElement = iterator.next();
					int alarmId = setElement.getAlarm().getAlarmCode();
							// Codes are compared with enum ordinals, so reordering the AlarmID
							// constants changes which alarm codes are removed.
							if (AlarmID.ALARMID_DOOROPEN.ordinal() == alarmId
									|| alarmId == AlarmID.ALARMID_DOORCLOSE.ordinal()
									|| alarmId == AlarmID.ALARMID_DOOREXIT.ordinal()
									|| alarmId == AlarmID.ALARMID_TAMPERALARM.ordinal()
									|| alarmId == AlarmID.ALARMID_TAMPERRESTORE.ordinal()
									|| alarmId == AlarmID.ALARMID_HARDWAREFAILURE.ordinal()) {
								iterator.remove();
							}
				}
			}
		}
		catch (Exception  e) {
				LOGGER.debug("Exception while filtering New Alarm not supported by this FW version: "+e.getMessage());
		  }
	
	}

    /**
     * Chooses between the waiting controller agent for the door and the shared no-op agent. The
     * no-op choice is logged at debug, so dropped commands are visible only at that level.
     */
    private ControllerAgent getControllerAgent(AccessPointCommand command, SynchronizationStatus doorStatus) {
        if (shouldThisCommandBeHandled(command, doorStatus)) {
            return doorModuleMapper.getWaitingControllerAgentByDoorId(command.getAccessPointId());
        }
        LOGGER.debug("Discarding command for OUT_OF_SYNC AP: " + command.getAccessPointId() + " Command: " + command.getCommandType());
        return noOpControllerAgent;
    }

    /**
     * Contact is allowed unless the sync state forbids it, and CLEAR_ACCESSPOINT_DATA is allowed
     * in every state.
     */
    private boolean shouldThisCommandBeHandled(AccessPointCommand command, SynchronizationStatus doorStatus) {
        return !SynchronizationStatusVerifier.thisStatePreventsTalkingToTheAccessPoint(doorStatus) || command.getCommandType() == CommandType.CLEAR_ACCESSPOINT_DATA;
    }

    /**
     * No sync check here: door-agent commands reach the lock whatever the stored sync status.
     */
    private DoorAgent getDoorAgent(String accessPointId) {
        return doorModuleMapper.getWaitingDoorAgentByDoorId(accessPointId);
    }

    /**
     * Always stores the attributes, whether or not any changed. Battery and RSSI history is added
     * only when the new value is present and equals the value stored on the door object. A missing
     * or different value adds no history entry.
     */
    private void notifyDoorStatusIfChanged(Door door, Map<AccessPointAttribute, String> attributes) {
        sendDoorStatus(door.getId(), attributes);
        if(attributes.get(AccessPointAttribute.BATTERY_LEVEL)!=null && attributes.get(AccessPointAttribute.BATTERY_LEVEL).equals(door.getAttribute(AccessPointAttribute.BATTERY_LEVEL))){
        	LOGGER.debug("addOrUpdateBatteryHistory for battery same value: ");
        	doorEventInterface.addOrUpdateBatteryHistory(door.getId(), attributes.get(AccessPointAttribute.BATTERY_LEVEL));
        }
        
        if(attributes.get(AccessPointAttribute.NETWORK_RSSI)!=null && attributes.get(AccessPointAttribute.NETWORK_RSSI).equals(door.getAttribute(AccessPointAttribute.NETWORK_RSSI))){
            	LOGGER.debug("addOrUpdateRSSIHistory value: ");
            	doorEventInterface.addOrUpdateRSSIHistory(door.getId(), attributes.get(AccessPointAttribute.NETWORK_RSSI));
        }
       
       
    }
    
     /**
      * The integer-keyed pairs read from the lock's system info are stored as the door's system
      * config.
      */
     private void updateDoorSystemInfo(Door door, Map<Integer, Pair<String,String>> attributeMap) {      
	        doorEventInterface.updateDoorSystemConfig(door.getId(), attributeMap);
    }


    private void sendDoorStatus(String doorId, Map<AccessPointAttribute, String> attributes) {
        doorEventInterface.updateDoorAttributes(doorId, attributes);
    }
    
    /**
     * Writes the same status for each certificate, keyed by its alias in the radio; an empty list
     * writes nothing.
     */
    private void  updateRadioCertificateStatus(String accessPointId,List<RadioCertificateUpdateDetail> certificateUdateDetails,RadioCertificateUpdateStatus status){
    	for(RadioCertificateUpdateDetail certUpdateDetail : certificateUdateDetails){
    		doorEventInterface.updateRadioCertificateStatus(accessPointId,certUpdateDetail.getAliasInRadio(),status);
    	}
    }

    /**
     * Keeps ACCESS_GRANTED_ONE_TIME_USER entries in their original order; an empty input yields an
     * empty list.
     */
    private List<LogEntry> parseUserOneTimeLogEntries(List<LogEntry> logs) {
        List<LogEntry> oneTimeAccessGrantedEvents = new ArrayList<>();
        for (LogEntry entry : logs) {
        	if(LogCode.ACCESS_GRANTED_ONE_TIME_USER.equals(entry.getCode())) {
        		oneTimeAccessGrantedEvents.add(entry);
        	}
        }
        return oneTimeAccessGrantedEvents;
    }
    
    /**
     * Scans a saved batch for BATTERY_REPLACED entries and records their timestamp for the door.
     * The next housekeeping forecast then starts from it without a database lookup.
     */
    private void setBatteryReplacedFlag(String accessPointId, List<LogEntry> logs) {
        for (LogEntry entry : logs) {
        	if(LogCode.BATTERY_REPLACED.equals(entry.getCode())) {
        		// Once set, the door's time stays for the life of this executor. Within a batch, the
        		// last BATTERY_REPLACED entry wins the timestamp.
        		batteryReplacedTimeStamps.put(accessPointId, entry.getTimeStamp());
        	}
        }
    }
    
    @Override
	public void killSession(String accessPointId) {
    	DoorAgent doorAgent = getDoorAgent(accessPointId);
		doorAgent.killSession();
		sendFakeCommEndedEvent(accessPointId);
	}
    
    /**
     * Loads the three threshold parameters and picks the sample window. It then forecasts when
     * voltage reaches batteryThreshold by extrapolating the straight line between the first and
     * last sample. The result is stored as EXPECTED_BATTERY_DRAIN_DATE. With too few samples or no
     * voltage drop, removeAttribute is called for the door instead.
     */
    void saveBatteryDrainDateInDB(String accessPointId) {
    	LOGGER.info(" saveBatteryDrainDateInDB method start");
        float lastVoltage = 0, firstVoltage;
		SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date firstDateFromDB, lastDateFromDB;
		Calendar cal = Calendar.getInstance();
		Float batteryForcastday=0.0f;
		float diffSeconds,totalNumberOfDays,totalDepreciation,totalBatteryThresholdValue;
    	List<String> parameterList=new ArrayList<String>();
    	parameterList.add("battery.threshold");
    	parameterList.add("min.battery.event");
    	parameterList.add("warning.battery.voltage");
		List<Object[]> batteryParameter = setTransactionDataHandler.getBatteryParameter(parameterList);
		// Each row is value then name. Names match ignoring case, unknown names are ignored, and a
		// parameter absent from the rows keeps its current field value.
		batteryParameter.forEach(record -> {
			if(record[1].toString().equalsIgnoreCase("warning.battery.voltage")) {
				warningBatteryVoltage=Float.parseFloat(record[0].toString());
			}
			if(record[1].toString().equalsIgnoreCase("min.battery.event")) {
				minimumBatteryEventForGraph=Float.parseFloat(record[0].toString());
			}
			if(record[1].toString().equalsIgnoreCase("battery.threshold")) {
				batteryThreshold= Float.parseFloat(record[0].toString());
			}
		});
    	// The sample window starts at the BATTERY_REPLACED time seen by this executor for this
    	// door, if any. Otherwise it starts at the latest stored one, and with neither it covers all
    	// records. At most MAX_FETCH_RESULT rows are read, oldest first.
    	List<BatteryDto> results;
        GregorianCalendar doorBatteryReplacedTimeStamp = batteryReplacedTimeStamps.get(accessPointId);
        if(doorBatteryReplacedTimeStamp != null) {
	        	GregorianCalendar latestBatteryUTCTimestampForBatteryReplaced = gregorianCalendartoUTCDateConversion(doorBatteryReplacedTimeStamp);
	        	latestBatteryUTCTimestampForBatteryReplaced.getTime();
	        	results = setTransactionDataHandler.getBatteryLogs(accessPointId,MAX_FETCH_RESULT,FETCH_ORDER,latestBatteryUTCTimestampForBatteryReplaced);
        }
        else {
        	GregorianCalendar latestBatteryTimestampForBatteryReplaced = setTransactionDataHandler.getLatestBatteryTimestampForBatteryReplaced(accessPointId);
	        if(latestBatteryTimestampForBatteryReplaced !=null) {
					GregorianCalendar latestBatteryUTCTimestampForBatteryReplaced = gregorianCalendartoUTCDateConversion(latestBatteryTimestampForBatteryReplaced);
					results = setTransactionDataHandler.getBatteryLogs(accessPointId,MAX_FETCH_RESULT,FETCH_ORDER,latestBatteryUTCTimestampForBatteryReplaced);
	        	}
	        	else {
	        		results = setTransactionDataHandler.getBatteryLogs(accessPointId,MAX_FETCH_RESULT,FETCH_ORDER,null);
	        	}
        }
	    // The sample count is compared with a float; with the default of 20, 19 samples skip the
	    // forecast.
	    if(results.size()>=minimumBatteryEventForGraph) {
	        BatteryDto firstObject = results.get(0);
	        firstVoltage = Float.parseFloat(firstObject.getVoltage());
	        firstDateFromDB = (Date) firstObject.getTimestamp();
	
	        BatteryDto lastObject = results.get(results.size()-1);
	        lastVoltage = Float.parseFloat(lastObject.getVoltage());
	        lastDateFromDB = (Date) lastObject.getTimestamp();
	
	        // The forecast is counted from the first sample's time, not from the current time.
	        cal.setTime(firstDateFromDB);
	        long diff = lastDateFromDB.getTime() - firstDateFromDB.getTime();
	        diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
	        // Holds seconds, not days; batteryDrainDateCalculation divides by 86400 to get days.
	        totalNumberOfDays=diffSeconds;
	        // Worked example: first sample 9.0 V, last 8.0 V, ten days apart (864000 s), threshold
	        // 5.9. Depreciation is 1.0 V and headroom 3.1 V, so the forecast lands 31 days after
	        // the first sample.
	        totalDepreciation = firstVoltage-lastVoltage;
	        totalBatteryThresholdValue=firstVoltage-batteryThreshold;
	        if(totalDepreciation>0) {
	        	batteryForcastday = batteryDrainDateCalculation(totalBatteryThresholdValue, totalDepreciation, totalNumberOfDays);
	        	// Fractional days are converted to seconds and truncated to int; 31.5 days adds
	        	// 2721600 seconds.
	        	cal.add(Calendar.SECOND, (int) (batteryForcastday * 60 * 60 * 24));
	        	updateBatteryDraindate(accessPointId,AccessPointAttribute.EXPECTED_BATTERY_DRAIN_DATE, cal);
	        }else {
	        	doorEventInterface.removeAttribute(accessPointId);
	        }
    	}else {
    		doorEventInterface.removeAttribute(accessPointId);
    	}
        LOGGER.info(" saveBatteryDrainDateInDB method end");
    }
    
	/**
	 * Formats the calendar as yyyy-MM-dd HH:mm:ss in the JVM's default time zone and stores it as
	 * the one given attribute.
	 */
	public void updateBatteryDraindate(String accessPointId, AccessPointAttribute drainAttribute,Calendar cal) {
		SimpleDateFormat simFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String depreciatedTime=simFormat.format(cal.getTime());
		Map<AccessPointAttribute, String> doorAttributes= new HashMap<AccessPointAttribute,String>();
		doorAttributes.put(drainAttribute, depreciatedTime);
		doorEventInterface.updateDoorAttributes(accessPointId, doorAttributes);
	}
	
    /**
     * Shifts the instant by the local offset so its local wall-clock fields equal the UTC ones.
     * The time is printed in UTC and parsed back as local time. With the JVM at UTC+2, 12:00 local
     * becomes a calendar reading 10:00 local. Milliseconds are dropped. On a parse failure the
     * stack trace is printed and the calendar holds the current time.
     */
    private GregorianCalendar gregorianCalendartoUTCDateConversion(GregorianCalendar latestBatteryTimestampForBatteryReplaced) {
    	SimpleDateFormat simFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date expectedDateFormat = latestBatteryTimestampForBatteryReplaced.getTime();
		simFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String localDate = simFormat.format(expectedDateFormat);
		SimpleDateFormat simFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		GregorianCalendar cal = new GregorianCalendar();
		try {
			cal.setTime((Date) simFormat1.parse(localDate));
		} catch (ParseException e) {
			e.printStackTrace();
		} 
		return cal;
    }

	/**
	 * totalNumberOfDays is in seconds. Daily drop = totalDepreciation / (seconds / 86400), and
	 * days to threshold = headroom / daily drop. A drop of 1.0 V over 864000 s is 0.1 V a day, so
	 * 3.1 V of headroom gives 31 days. The caller in this class calls it only with a positive
	 * depreciation.
	 */
	public float batteryDrainDateCalculation(float totalBatteryThresholdValue, float totalDepreciation,
			float totalNumberOfDays) {
		float depreciatedBatteryVoltage = totalDepreciation / (totalNumberOfDays / 86400);
		LOGGER.debug("depreciatedBatteryVoltage in terms of days " + depreciatedBatteryVoltage);
		float batteryForcastday = totalBatteryThresholdValue / depreciatedBatteryVoltage;
		LOGGER.debug("batteryForcastday" + batteryForcastday);
		return batteryForcastday;
	}

	/**
	 * Each configuration row overwrites all eight fields, so with several rows the last one wins.
	 * Door and voltage are attached only when sender, recipient and host are all set. Callers read
	 * a null door as mail not configured. A null or empty configuration returns a blank EmailInfo.
	 */
	private EmailInfo setEmailInfo(Door door, double batteryVoltage) {
		EmailInfo emailnfo = new EmailInfo();
		List<Object[]> emailConfiguration = new ArrayList<Object[]>();
		emailConfiguration = setTransactionDataHandler.getEmailConfiguration();
		if (emailConfiguration != null && emailConfiguration.size() > 0) {
			emailConfiguration.stream().forEach(record -> {
					emailnfo.setEmailFrom((String) record[0]);
					emailnfo.setEmailCc(((String) record[1]));
					emailnfo.setEmailTo(((String) record[2]));
					emailnfo.setPassword(((String) record[3]));
					emailnfo.setHost(((String) record[4]));
					emailnfo.setPort(((String) record[5]));
					emailnfo.setConnection(((String) record[6]));
					emailnfo.setAuth((String) record[7]);
			});
			if (emailnfo.getEmailFrom() != null && emailnfo.getEmailTo() != null && emailnfo.getHost() != null) {
				emailnfo.setBatteryVolatge(batteryVoltage);
		        emailnfo.setDoor(door);
			}
		}
	
		return emailnfo;
	}
	
	@Override
	public void sendCallbackLater(String accessPointId) {
		getDoorAgent(accessPointId).sendCallbackLaterAndKillSession();
		
	}

   
    /**
     * A reader qualifies only when firmware and internal serial are both non-blank, the firmware
     * contains cx, and the serial denotes a multiclass human interface. fwValidationForSE32Upgrade
     * must also accept the version. Blank values are logged at debug and return false.
     */
    private boolean validateReader(Door doorLocal) {
    	   
        boolean isValid = false;
    	   String fwVersion = doorLocal.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
    	   String internalSerialNumber = doorLocal
    			.getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);

    	   if (StringUtils.isBlank(fwVersion) || StringUtils.isBlank(internalSerialNumber)) {
    		  READERLOGGER.debug(HidFileUtil.log(accessPointId, serialNumber, "fw version and serial number not available for reader validation"));
    	   }
    	   else if (fwVersion.contains("cx") && isMulticlassReader(internalSerialNumber)
    			   && fwValidationForSE32Upgrade(fwVersion)) {  
    		   isValid = true;
    	   }
    	   return isValid;
    }
    /**
     * Parses the branch from characters 4–5 and the build from characters 11–14 of the firmware
     * string. It accepts the version when any LockFirmwareForSE32 entry has the same branch and a
     * build no higher; 3_0p07_cx_v3504 gives branch 7, build 3504. A string too short, or with
     * non-digits there, throws out through validateReader to the command.
     */
    private boolean fwValidationForSE32Upgrade(String firmwareVersion) {
    	 // An AtomicReference lets the lambda set the flag. The return inside the lambda ends only
    	 // that element's callback, and later elements cannot clear the flag, since only true is
    	 // ever set.
    	 AtomicReference<Boolean> isAllowed = new AtomicReference<Boolean>();
    	 isAllowed.set(false);
        if(StringUtils.isNotBlank(firmwareVersion) && firmwareVersion.contains("cx")) {    	
  
            List<LockFirmwareForSE32> lstSupportedFw = Arrays.asList(LockFirmwareForSE32.values());        
            int family = Integer.parseInt(firmwareVersion.substring(4, 6));
            int version = Integer.parseInt(firmwareVersion.substring(11, 15));
            lstSupportedFw.forEach(x -> {
    			if (family == x.getFirmwareBranch() && version >= x.getFirmwareVersion()) {
    				isAllowed.set(true);
                    return;
    			}
            });            
            if(!isAllowed.get()) {
      		  READERLOGGER.debug(HidFileUtil.log("", "", firmwareVersion+" fw version should greater then 3_0p07_cx_v3504 for reader operation"));
            }
        }
        else {
      	  READERLOGGER.debug(HidFileUtil.log("", "", firmwareVersion+"is not a CX type Locks"));
        }
        return isAllowed.get();
     }
    /**
     * The parameter shadows the serialNumber field, so the log line names the internal serial
     * passed in, while the id still comes from the field.
     */
    private boolean isMulticlassReader(String serialNumber) {
    	boolean isMulticlassReader = HumanInterface.islockHumanInterfaceMulticlassType(serialNumber);
        if(!isMulticlassReader) {
        	READERLOGGER.debug(HidFileUtil.log(accessPointId, serialNumber, "not a multiclass reader"));
        }
        return isMulticlassReader; 
   }
	   @Override
	    public void reset(String accessPointId) {
	        DoorAgent doorAgent = getDoorAgent(accessPointId);
	        doorAgent.reset();
	        sendFakeCommEndedEvent(accessPointId);
	    }

}
