/*
 * Builds the ordered lists of AccessPointCommand objects that are queued for a door's access point
 * during re-initialization, confirmation, firmware-tamper recovery, housekeeping and over-the-air
 * firmware upgrade flows. Public entry points assemble their lists from smaller builders (log
 * fetch, attribute reads, configuration pushes, data clearing, radio and reader version reads), so
 * the order of each addAll call becomes the order of commands in the result. Door attributes,
 * config items, filters, alarms and system config come from the DoorRepository, and existing queue
 * entries are checked or re-phased through the CommandQueueMessageRepository; both are injected by
 * setters and must be set before any builder that reads them. The attribute lists are static and
 * filled once at class load. The wakeUpBefore field is shared state: the single-door OTA
 * confirmation writes it, and the wake-up config builder reads it later in the same call.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import com.assaabloy.shared.dsr.model.dto.AccessPointDeviceSpecificCommandsDto;
import com.assaabloy.shared.dsr.model.dto.ArrayListDto;
import com.assaabloy.shared.dsr.model.dto.LongDto;
import com.assaabloy.shared.dsr.model.dto.NVRAMFullResetDto;
import com.assaabloy.shared.dsr.model.dto.NvramImageBackupDto;
import com.assaabloy.shared.dsr.model.dto.ResetFirmwareTemperedDto;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.ConfigItemType;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.ImportedDoor;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AlarmDefinition;
import com.assaabloy.shared.dsr.model.internal.config.DefaultConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.DefaultFilter;
import com.assaabloy.shared.dsr.model.internal.config.SystemConfigDefinition;
import com.assaabloy.shared.dsr.model.util.DsrUidGenerator;
import com.assaabloy.shared.dsr.modules.DoorRepository;
import com.assaabloy.shared.dsr.sargent.r3.RadioModule;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Apart from the two injected repositories and wakeUpBefore, instances hold no state; the static
 * attribute lists are handed to ArrayListDto constructors directly in several builders rather than
 * copied here.
 */
public class AccessPointReInitCommandsManagerImpl implements AccessPointReInitCommandsManager {
    /**
     * Supplies door attributes, door types and every configuration set placed in command payloads;
     * calling a builder before setDoorRepository throws NullPointerException.
     */
    private DoorRepository doorRepository;

    /**
     * Used only by the radio and reader version builders, to look up already-queued commands and
     * to move a queued FETCH_RADIO_LOGS back to INIT.
     */
    private CommandQueueMessageRepository commandQueueMessageRepository;

    /**
     * Scheduler period written into the wake-up config item before an OTA upgrade; it starts at 15
     * and is replaced on each confirmAccessPointCommandsForOTA call, then keeps that value for
     * later calls because it is instance state. The bulk OTA path neither reads nor writes it.
     */
    private int wakeUpBefore = 15;

    /**
     * Full attribute set for getReadAttributesCommand: eight entries are added at the top of the
     * static block and SERIAL_NUMBER_INTERNAL is appended later, giving nine in that order.
     */
    private static final ArrayList<AccessPointAttribute> ATTRIBUTES_TO_READ_INIT = new ArrayList<>();
    /**
     * Five attributes read by getReadAttributesStatusCommand: description, door and lock state,
     * expected online time and scheduler type.
     */
    private static final ArrayList<AccessPointAttribute> ATTRIBUTES_TO_READ_STATUS = new ArrayList<>();
    /**
     * Two-entry list, firmware version then internal serial number, read ahead of log fetches,
     * system info reads and info-only requests.
     */
    private static final ArrayList<AccessPointAttribute> ATTRIBUTES_TO_READ_INFO = new ArrayList<>();

    /**
     * Eighteen reader attributes requested by READER_HID_READ_ATTRIBUTES;
     * getFetchAndReadReaderVersionCommand copies it into a fresh list before use.
     */
    private static final ArrayList<AccessPointAttribute> ATTRIBUTES_TO_READ_READER_INFO = new ArrayList<>();

    /**
     * Three CC attributes that getCCAttribute appends to the full attribute read when the door has
     * no CC firmware version stored or the caller forces it.
     */
    private static final ArrayList<AccessPointAttribute> ATTRIBUTES_TO_READ_PN = new ArrayList<>();

    /**
     * Codes are the enum ordinals, so they follow the declaration order of ConfigItem; reordering
     * that enum changes which stored config items the wake-up code matches.
     */
    private static final Integer CONFIGITEM_SCHEDULER_PERIOD = ConfigItem.CONFIGITEM_SCHEDULER_PERIOD.ordinal();
    private static final Integer CONFIGITEM_SCHEDULER_TYPE = ConfigItem.CONFIGITEM_SCHEDULER_TYPE.ordinal();

    /**
     * Holds the scheduler type code then the period code; passed to
     * getDoorDefaultConfigItemsByCode to fetch exactly those door config items.
     */
    private static final List<Integer> WAKE_UP_CONFIG_CODELIST = new ArrayList<>();

    /**
     * Value written into the scheduler type item before an OTA upgrade.
     */
    private static final String SIMPLE = "1";

    private static final Logger LOGGER = LogManager.getLogger(AccessPointReInitCommandsManagerImpl.class);

    static {
        // The block runs once at class load; the order of the add calls is the order in which
        // attributes appear in the READ_ATTRIBUTES payloads built from these lists.
        WAKE_UP_CONFIG_CODELIST.add(CONFIGITEM_SCHEDULER_TYPE);
        WAKE_UP_CONFIG_CODELIST.add(CONFIGITEM_SCHEDULER_PERIOD);
        ATTRIBUTES_TO_READ_INIT.add(AccessPointAttribute.TAMPERED);
        ATTRIBUTES_TO_READ_INIT.add(AccessPointAttribute.FIRMWARE_TAMPERED);
        ATTRIBUTES_TO_READ_INIT.add(AccessPointAttribute.FIRMWARE_VERSION);
        ATTRIBUTES_TO_READ_INIT.add(AccessPointAttribute.BATTERY_LEVEL);
        ATTRIBUTES_TO_READ_INIT.add(AccessPointAttribute.BATTERY_STATUS);
        ATTRIBUTES_TO_READ_INIT.add(AccessPointAttribute.SERIAL_NUMBER);
        ATTRIBUTES_TO_READ_INIT.add(AccessPointAttribute.DOOR_STATE);
        ATTRIBUTES_TO_READ_INIT.add(AccessPointAttribute.LOCK_STATE);
        
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_SAM_REVISION);
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_CORE_REVISION);
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_SAM_FIRMWARE_ID);
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_CORE_FIRMWARE_ID);
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_SAM_CPU_TYPE);
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_CORE_CPU_TYPE);
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_SAM_SERIAL_NUMBER);
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_CORE_BOARD_TYPE);
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_DOT_NET_ARCHITECTURE);
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_FELICA);
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_BLE_VERSION);
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_IS_BLE);
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_PURGE_REQUIRED);
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_IS_BOOTLOADERMODE);
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_ELITE);
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_BOARDTYPE);
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_MKII);
        ATTRIBUTES_TO_READ_READER_INFO.add(AccessPointAttribute.READER_PIV);

        
        // Added after the reader list is filled, so it sits last among the nine init attributes.
        ATTRIBUTES_TO_READ_INIT.add(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);

        ATTRIBUTES_TO_READ_STATUS.add(AccessPointAttribute.DESCRIPTION);
        ATTRIBUTES_TO_READ_STATUS.add(AccessPointAttribute.DOOR_STATE);
        ATTRIBUTES_TO_READ_STATUS.add(AccessPointAttribute.LOCK_STATE);
        ATTRIBUTES_TO_READ_STATUS.add(AccessPointAttribute.EXPECTED_ONLINE_TIME);
        ATTRIBUTES_TO_READ_STATUS.add(AccessPointAttribute.SCHEDULER_TYPE);

        ATTRIBUTES_TO_READ_INFO.add(AccessPointAttribute.FIRMWARE_VERSION);
        ATTRIBUTES_TO_READ_INFO.add(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
        
        ATTRIBUTES_TO_READ_PN.add(AccessPointAttribute.CC_FIRMWARE_VERSION);
        ATTRIBUTES_TO_READ_PN.add(AccessPointAttribute.CC_HARDWARE_VERSION);
        ATTRIBUTES_TO_READ_PN.add(AccessPointAttribute.CC_SERIAL_NUMBER);
    }

    /**
     * Must be set before getFetchAndReadRadioVersionCommand or getFetchAndReadReaderVersionCommand
     * runs with forceEnqueue false, since both call this repository.
     */
    public void setCommandQueueMessageRepository(CommandQueueMessageRepository commandQueueMessageRepository) {
		this.commandQueueMessageRepository = commandQueueMessageRepository;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AccessPointCommand> reInitializeAccessPointCommands(
            final String accessPointId, boolean resetFullNVRAM) {
        // The log fetch comes first with housekeeping false; the confirm step then adds the
        // default commands, also with housekeeping false, followed by housekeeping commands that
        // are always flagged true, so GET_NEW_LOGS appears twice in the result, once unflagged and
        // once inside housekeeping.
        List<AccessPointCommand> commands = new ArrayList<>();
        // First the new log command
        commands.addAll(getNewLogs(accessPointId, false));
        
        // Then the other commands specifically
        commands.addAll(confirmAccessPointCommands(accessPointId, false, resetFullNVRAM));
        return commands;
    }
    
    
    /**
     * Same shape as reInitializeAccessPointCommands except that the default commands are built
     * with housekeeping true, so for example READ_SYSTEMINFO and the config push carry the
     * housekeeping flag here while the leading log fetch does not.
     */
    @Override
    public List<AccessPointCommand> firmwareTamperedReInitAccessPointCommands(
            final String accessPointId, boolean resetFullNvram) {
        List<AccessPointCommand> commands = new ArrayList<>();
        // First the new log command
        commands.addAll(getNewLogs(accessPointId, false));

        // Then the other commands specifically
        commands.addAll(defaultAccessPointCommands(accessPointId, true, resetFullNvram));
        commands.addAll(getHouskeepingCommands(accessPointId));
        return commands;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AccessPointCommand> confirmAccessPointCommands(
            final String accessPointId, boolean houseKeeping, boolean resetFullNVRAM) {
        // Default commands first, then the eight housekeeping commands, so a confirmation always
        // ends with the radio version read.
        List<AccessPointCommand> commands = defaultAccessPointCommands(accessPointId, houseKeeping, resetFullNVRAM);
        commands.addAll(getHouskeepingCommands(accessPointId));
        return commands;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AccessPointCommand> bulkConfirmAccessPointCommands(
            ImportedDoor door, List<SystemConfigDefinition> defaultSystemConfigDefinitions, 
            List<DefaultConfigItem> defaultConfigItems, List<DefaultFilter> defaultFilterItems, 
            List<AlarmDefinition> defaultAlarmDefinitions, boolean houseKeeping, boolean resetFullNVRAM) {
        // Mirrors the non-full-reset branch of defaultAccessPointCommands, but takes its
        // configuration from the supplied default definitions through the bulk repository methods,
        // always resets the tamper flag with false before clearing, clears without a full NVRAM
        // reset and finishes with the bulk housekeeping list.
        List<AccessPointCommand> commands = new ArrayList<>();
        ArrayListDto<AccessPointAttribute> arrayListDto = new ArrayListDto<> (
                door.getId(), ATTRIBUTES_TO_READ_INFO);
        commands.add(new AccessPointCommand(door.getId(),
                CommandType.READ_ATTRIBUTES, DsrUidGenerator.NO_UUID, houseKeeping, arrayListDto));
        commands.add(new AccessPointCommand(door.getId(),
                CommandType.READ_SYSTEMINFO, DsrUidGenerator.NO_UUID, houseKeeping));

        AccessPointDeviceSpecificCommandsDto deviceSpecificCommandsDto = new AccessPointDeviceSpecificCommandsDto();
        // System config travels in its own SET_LOCK_CONFIGURATION ahead of the tamper reset; the
        // later config command built by getBulkSetLockConfigurationCommand carries an empty system
        // config set.
        deviceSpecificCommandsDto.setAccessPointSystemConfig(
                doorRepository.getDoorSystemConfigsSettingsForBulkFunctionality(door, 
                        defaultSystemConfigDefinitions));
        commands.add(new AccessPointCommand(door.getId(), CommandType.SET_LOCK_CONFIGURATION, 
                DsrUidGenerator.NO_UUID, houseKeeping, deviceSpecificCommandsDto));

        ResetFirmwareTemperedDto resetFirmwareTemperedDto = new ResetFirmwareTemperedDto(false);

        commands.add(new AccessPointCommand(door.getId(), CommandType.RESET_FIRMWARE_TAMPERED, 
                DsrUidGenerator.NO_UUID, houseKeeping, resetFirmwareTemperedDto));
        
        new NVRAMFullResetDto(false);
        
        // This constructor takes no housekeeping flag, so GET_PROX_TABLE is built the same way
        // whatever houseKeeping is.
        commands.add(new AccessPointCommand(door.getId(), CommandType.GET_PROX_TABLE, 
                DsrUidGenerator.NO_UUID));
        
        // Returns a single CLEAR_ACCESSPOINT_DATA command whose DTO carries false for the full
        // NVRAM reset.
        commands.addAll(getClearAccessPointData(door.getId(), houseKeeping, false));
        // Placed after the clear, so the config items, filters and alarms are pushed after the
        // access point data has been cleared.
        commands.add(getBulkSetLockConfigurationCommand(
        		door, houseKeeping, defaultConfigItems, defaultFilterItems, defaultAlarmDefinitions));
        // Uses the bulk housekeeping variant, which skips the door lookup and queue re-phasing
        // done by the single-door radio version builder.
        commands.addAll(getBulkHouskeepingCommands(door.getId()));
        return commands;
    }

    
    /**
     * Bundles config items, filters and alarms derived from the supplied defaults for an imported
     * door into one SET_LOCK_CONFIGURATION command.
     */
    private AccessPointCommand<AccessPointDeviceSpecificCommandsDto> getBulkSetLockConfigurationCommand(
    		ImportedDoor door, boolean housekeepingCommand, List<DefaultConfigItem> defaultConfigItems, 
            List<DefaultFilter> defaultFilterItems, List<AlarmDefinition> defaultAlarmDefinitions) {
    	AccessPointDeviceSpecificCommandsDto deviceSpecificCommandsDto = new AccessPointDeviceSpecificCommandsDto();
    	deviceSpecificCommandsDto.setAccessPointConfigItems(doorRepository.getDoorConfigItemsForBulkFunctionality(
                door, defaultConfigItems));

    	deviceSpecificCommandsDto.setAccessPointFilterConfig(doorRepository.getDoorDefaultFiltersSettings(
                door, defaultFilterItems));

    	
    	deviceSpecificCommandsDto.setAccessPointAlarmConfig(doorRepository.getDoorAlarmsSettingsForBulkFunctionality(
                door, defaultAlarmDefinitions));

        // Set explicitly to an empty set so this command carries no system config; the system
        // config went in the separate command built earlier in bulkConfirmAccessPointCommands.
        deviceSpecificCommandsDto.setAccessPointSystemConfig(new HashSet<>());
        
        return new AccessPointCommand(door.getId(),
                CommandType.SET_LOCK_CONFIGURATION, DsrUidGenerator.NO_UUID, housekeepingCommand,
                deviceSpecificCommandsDto);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<AccessPointCommand> confirmAccessPointCommandsForOTA(
            final String accessPointId, boolean houseKeeping, int wakeUpBefore, boolean engineeringScheduleMode) {

        // Writes the wakeUpBefore argument into the field, then adds the tamper reset and, when
        // applicable, the wake-up config push; OTA housekeeping follows, and a system info read
        // and prox table fetch close the list.
        List<AccessPointCommand> commands = defaultWakeUpCommandBeforeFwUpgradeOTA(accessPointId, houseKeeping, wakeUpBefore, engineeringScheduleMode);
        commands.addAll(getOTAHouskeepingCommands(accessPointId, engineeringScheduleMode));
        
        // Flagged false regardless of houseKeeping, unlike the commands before it.
        commands.add(new AccessPointCommand(
                accessPointId, CommandType.READ_SYSTEMINFO, DsrUidGenerator.NO_UUID, false));
        commands.add(new AccessPointCommand(
                accessPointId, CommandType.GET_PROX_TABLE, DsrUidGenerator.NO_UUID));
        return commands;
    }
    
    
    @Override
	public List<AccessPointCommand> bulkConfirmAccessPointCommandsForOTA(
		           String accessPointId, DoorType doorType, boolean houseKeeping, Set<AccessPointConfigItem> doorDefaultConfigItems) {
    	// Differs from the single-door OTA path: the tamper reset always carries true, the wake-up
    	// items are used exactly as the caller passed them without rewriting values, and no
    	// engineering-mode NVRAM backup is added.
    	List<AccessPointCommand> commands = new ArrayList<>();
    	
        ResetFirmwareTemperedDto resetFirmwareTemperedDto = new ResetFirmwareTemperedDto(true);

        commands.add(new AccessPointCommand(accessPointId, CommandType.RESET_FIRMWARE_TAMPERED, 
                DsrUidGenerator.NO_UUID, houseKeeping, resetFirmwareTemperedDto));
        
        // A null doorType throws NullPointerException; only battery-powered door types get the
        // wake-up config push.
        if (doorType.isDoorTypeBatteryPowered())
        	commands.add(getWakeupConfigItemBeforFwUpgradeOTAForBulkDoor(accessPointId, houseKeeping, doorDefaultConfigItems));
        commands.addAll(getBulkOTAHouskeepingCommands(accessPointId));
        
        commands.add(new AccessPointCommand(
                accessPointId, CommandType.READ_SYSTEMINFO, DsrUidGenerator.NO_UUID, false));
        commands.add(new AccessPointCommand(
                accessPointId, CommandType.GET_PROX_TABLE, DsrUidGenerator.NO_UUID));
        return commands;
	}

    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<AccessPointCommand> getHouskeepingCommands(final String accessPointId) {
        // Produces eight commands, all flagged housekeeping: ROLL_KEY, info READ_ATTRIBUTES,
        // GET_NEW_LOGS, full READ_ATTRIBUTES, SET_TIME, HOUSEKEEPING, FETCH_RADIO_VERSION and the
        // radio READ_ATTRIBUTES; the radio step may also re-phase a queued FETCH_RADIO_LOGS as a
        // side effect.
        List<AccessPointCommand> commands = new ArrayList<>();
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.ROLL_KEY, DsrUidGenerator.NO_UUID, true));
        commands.addAll(getNewLogs(accessPointId, true));
        commands.add(getReadAttributesCommand(accessPointId, true, false));
        // SET_TIME carries 0L as its long payload.
        LongDto longDto = new LongDto(accessPointId, 0L);
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.SET_TIME, DsrUidGenerator.NO_UUID, true, longDto));
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.HOUSEKEEPING, DsrUidGenerator.NO_UUID, true));
        commands.addAll(getFetchAndReadRadioVersionCommand(accessPointId));
        return commands;
    }
    
    
    /**
     * Same eight commands in the same order as getHouskeepingCommands, except that the radio step
     * neither loads the door nor touches the command queue.
     */
    public List<AccessPointCommand> getBulkHouskeepingCommands(final String accessPointId) {
        List<AccessPointCommand> commands = new ArrayList<>();
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.ROLL_KEY, DsrUidGenerator.NO_UUID, true));
        commands.addAll(getNewLogs(accessPointId, true));
        commands.add(getReadAttributesCommand(accessPointId, true, false));
        LongDto longDto = new LongDto(accessPointId, 0L);
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.SET_TIME, DsrUidGenerator.NO_UUID, true, longDto));
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.HOUSEKEEPING, DsrUidGenerator.NO_UUID, true));
        commands.addAll(getBulkFetchAndReadRadioVersionCommand(accessPointId));
        return commands;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<AccessPointCommand> getOTAHouskeepingCommands(
            final String accessPointId, boolean engineeringScheduleMode) {
        // Unlike regular housekeeping there is no log fetch, SET_TIME comes before the attribute
        // read, and the reader info step is added; in engineering schedule mode an NVRAM image
        // backup closes the list.
        List<AccessPointCommand> commands = new ArrayList<>();
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.ROLL_KEY, DsrUidGenerator.NO_UUID, true));
        LongDto longDto = new LongDto(accessPointId, 0L);
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.SET_TIME, DsrUidGenerator.NO_UUID, true, longDto));
        // forceEnqueue true always adds the three CC attributes, giving twelve attributes instead
        // of nine.
        commands.add(getReadAttributesCommand(accessPointId, true, true));
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.HOUSEKEEPING, DsrUidGenerator.NO_UUID, true));
        commands.addAll(getFetchAndReadRadioVersionCommand(accessPointId));
        // forceEnqueue false, so the reader read is added only when the door has no SAM revision
        // stored and no reader read is already queued.
        commands.addAll(getFetchAndReadReaderVersionCommand(accessPointId, true, false));
        if(engineeringScheduleMode){
            // The backup DTO is built with only the access point id; the other two arguments are
            // null.
            NvramImageBackupDto nvramImageBackupDto = new NvramImageBackupDto(accessPointId, null, null);
            commands.add(new AccessPointCommand(accessPointId,
                    CommandType.NVRAM_IMAGE_BACKUP, DsrUidGenerator.NO_UUID, true, nvramImageBackupDto));
        }
        return commands;
    }
    
    
    /**
     * Same as getOTAHouskeepingCommands without an engineering-mode NVRAM backup and with the bulk
     * radio step; the reader step still loads the door and checks the queue.
     */
    public List<AccessPointCommand> getBulkOTAHouskeepingCommands( final String accessPointId) {
        List<AccessPointCommand> commands = new ArrayList<>();
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.ROLL_KEY, DsrUidGenerator.NO_UUID, true));
        LongDto longDto = new LongDto(accessPointId, 0L);
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.SET_TIME, DsrUidGenerator.NO_UUID, true, longDto));
        commands.add(getReadAttributesCommand(accessPointId, true, true));
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.HOUSEKEEPING, DsrUidGenerator.NO_UUID, true));
        commands.addAll(getBulkFetchAndReadRadioVersionCommand(accessPointId));
        commands.addAll(getFetchAndReadReaderVersionCommand(accessPointId, true, false));
        return commands;
    }
    
    

    /**
     * Creates the read attributes command for the init attributes
     *
     * @param accessPointId
     * @return AccessPointCommand<ArrayListDto<AccessPointAttribute>>
     */
    @Override
    public AccessPointCommand getReadAttributesCommand(final String accessPointId, boolean isHouseKeeping, boolean forceEnqueue) {
        // A fresh list is used so appending the CC attributes never changes the shared static
        // list; for a door with a blank CC firmware version the payload has twelve attributes,
        // otherwise nine unless forceEnqueue is true.
        ArrayList<AccessPointAttribute> attributesToRead = new ArrayList<>();
        attributesToRead.addAll(ATTRIBUTES_TO_READ_INIT);
        attributesToRead.addAll(getCCAttribute(accessPointId, forceEnqueue));
        ArrayListDto<AccessPointAttribute> arrayListDto =
                new ArrayListDto<> (accessPointId, attributesToRead);
        return new AccessPointCommand(accessPointId,
                CommandType.READ_ATTRIBUTES, DsrUidGenerator.NO_UUID, isHouseKeeping, arrayListDto);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<AccessPointCommand> getFetchAndReadRadioVersionCommand(
            final String accessPointId) {
        List<AccessPointCommand> commands = new ArrayList<>();
        // One-element list used only for the existence check against the queue.
        List<CommandType> listCommandType = new ArrayList<>();
        listCommandType.add(CommandType.FETCH_RADIO_LOGS);

        // The door must exist; a null result throws NullPointerException on the next line.
        Door door = doorRepository.getDoorById(accessPointId);
        // The radio module is resolved from the door's stored internal serial number attribute.
        RadioModule radioModule = RadioModule.getGainspanModule(door.getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL));
        LOGGER.info("Radiomodule is {}", radioModule);
        // For any module other than the one excluded here, a FETCH_RADIO_LOGS already queued in
        // SENDEXPECT is moved back to INIT; this changes queue state while building the list, and
        // no fetch command is added to the returned list.
        if(radioModule != RadioModule.REDPINE) {
        	LOGGER.info("Since it is not Redpine, prioritize FETCH_RADIO_LOGS");
        	if (commandQueueMessageRepository.isAlreadyCommandExists(accessPointId, listCommandType, Phase.SENDEXPECT, null)) {
        		commandQueueMessageRepository.changePhase(accessPointId, CommandType.FETCH_RADIO_LOGS, Phase.INIT);
        	}
        }
        // Radio version fetch followed by a read of the internal serial, firmware and radio
        // firmware versions, both flagged housekeeping.
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.FETCH_RADIO_VERSION, DsrUidGenerator.NO_UUID, true));
        ArrayList<AccessPointAttribute> attributesToRead = new ArrayList<AccessPointAttribute>();
        attributesToRead.add(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
        attributesToRead.add(AccessPointAttribute.FIRMWARE_VERSION);
        attributesToRead.add(AccessPointAttribute.RADIO_FIRMWARE_VERSION);
        ArrayListDto<AccessPointAttribute> arrayListDto =
                new ArrayListDto<> (accessPointId, attributesToRead);
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.READ_ATTRIBUTES, DsrUidGenerator.NO_UUID,
                true, arrayListDto));
        return commands;
    }
    
    /**
     * Returns the same two commands as getFetchAndReadRadioVersionCommand without loading the door
     * or touching the command queue.
     */
    private List<AccessPointCommand> getBulkFetchAndReadRadioVersionCommand(
            final String accessPointId) {
        List<AccessPointCommand> commands = new ArrayList<>();
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.FETCH_RADIO_VERSION, DsrUidGenerator.NO_UUID, true));
        ArrayList<AccessPointAttribute> attributesToRead = new ArrayList<AccessPointAttribute>();
        attributesToRead.add(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
        attributesToRead.add(AccessPointAttribute.FIRMWARE_VERSION);
        attributesToRead.add(AccessPointAttribute.RADIO_FIRMWARE_VERSION);
        ArrayListDto<AccessPointAttribute> arrayListDto =
                new ArrayListDto<> (accessPointId, attributesToRead);
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.READ_ATTRIBUTES, DsrUidGenerator.NO_UUID,
                true, arrayListDto));
        return commands;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccessPointCommand getReadAttributesStatusCommand(
            final String accessPointId, boolean isHouseKeeping) {
        // Single READ_ATTRIBUTES over the five status attributes, with the caller's housekeeping
        // flag.
        ArrayListDto<AccessPointAttribute> arrayListDto =
                new ArrayListDto<> (accessPointId, ATTRIBUTES_TO_READ_STATUS);
        return new AccessPointCommand(accessPointId,
                CommandType.READ_ATTRIBUTES, DsrUidGenerator.NO_UUID, isHouseKeeping, arrayListDto);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<AccessPointCommand> getStatusCommands(
            final String accessPointId, boolean isHouseKeeping) {
        // Wraps the status read in a one-element list.
        List<AccessPointCommand> commands = new ArrayList<>();
        commands.add(getReadAttributesStatusCommand(accessPointId, isHouseKeeping));
        return commands;
    }


    /**
     * Fills only one section of the DTO according to type, passing the updated item codes to the
     * repository; any other ConfigItemType yields a SET_LOCK_CONFIGURATION with nothing set,
     * always flagged housekeeping false.
     */
    @Override
    public AccessPointCommand getLockConfigurationCommands(String accessPointId, List<Integer> updatedItemList, ConfigItemType type) {
    	AccessPointDeviceSpecificCommandsDto deviceSpecificCommandsDto = new AccessPointDeviceSpecificCommandsDto();
    	switch (type) {
    	    case CONFIG:
	    	    deviceSpecificCommandsDto.setAccessPointConfigItems(doorRepository.getDoorConfigItems(
	                    accessPointId, updatedItemList));
	    	    break;
    	    case FILTER:
	    	    deviceSpecificCommandsDto.setAccessPointFilterConfig(doorRepository.getDoorFiltersSettings(
	                    accessPointId, updatedItemList));
	    	    break;
    	    case ALARM:
	    	    deviceSpecificCommandsDto.setAccessPointAlarmConfig(doorRepository.getDoorAlarmsSettings(
	                    accessPointId, updatedItemList));
	    	    break;
    	    default:
    	        break;
    	}
    	return new AccessPointCommand(accessPointId, CommandType.SET_LOCK_CONFIGURATION,
                DsrUidGenerator.NO_UUID, false, deviceSpecificCommandsDto);
    }
    
    /**
     * Creates Lock configuration params
     *
     * @param accessPointId
     * @param housekeepingCommand
     */
    private AccessPointCommand<AccessPointDeviceSpecificCommandsDto> getSetLockConfigurationCommand(
            final String accessPointId, boolean housekeepingCommand) {
        // Fills config items, filters and alarms for the door, passing null where
        // getLockConfigurationCommands passes the updated item list; system config is not set
        // here.
        AccessPointDeviceSpecificCommandsDto deviceSpecificCommandsDto = new AccessPointDeviceSpecificCommandsDto();
        deviceSpecificCommandsDto.setAccessPointConfigItems(doorRepository.getDoorConfigItems(
                accessPointId, null));

        deviceSpecificCommandsDto.setAccessPointFilterConfig(doorRepository.getDoorFiltersSettings(
                accessPointId, null));

        deviceSpecificCommandsDto.setAccessPointAlarmConfig(doorRepository.getDoorAlarmsSettings(
                accessPointId, null));
        return new AccessPointCommand(accessPointId,
                CommandType.SET_LOCK_CONFIGURATION, DsrUidGenerator.NO_UUID, housekeepingCommand, deviceSpecificCommandsDto);
    }
    
    /**
     * Creates the lock configuration command carrying the door's system config settings
     */
    private AccessPointCommand<AccessPointDeviceSpecificCommandsDto> getSystemLimitsCommand(
            final String accessPointId, boolean housekeepingCommand) {
        // Pushes the door's system config settings alone, as a separate SET_LOCK_CONFIGURATION.
        AccessPointDeviceSpecificCommandsDto deviceSpecificCommandsDto = new AccessPointDeviceSpecificCommandsDto();
        deviceSpecificCommandsDto.setAccessPointSystemConfig(
                doorRepository.getDoorSystemConfigsSettings(accessPointId));
        return new AccessPointCommand(accessPointId,
                CommandType.SET_LOCK_CONFIGURATION, DsrUidGenerator.NO_UUID, housekeepingCommand, 
                deviceSpecificCommandsDto);
    }


    /**
     * Without a full reset the order is info read, system info, tamper reset, prox table, clear,
     * config push, DST info and reader read (eight commands when the reader read is present); with
     * a full reset the system limits are pushed before the clear and the tamper reset moves after
     * the config push, giving nine.
     */
    private List<AccessPointCommand> defaultAccessPointCommands(final String accessPointId,
            boolean housekeepingCommand, boolean resetFullNVRAM) {
        List<AccessPointCommand> commands = new ArrayList<>();
        ArrayListDto<AccessPointAttribute> arrayListDto = new ArrayListDto<> (
                accessPointId, ATTRIBUTES_TO_READ_INFO);
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.READ_ATTRIBUTES, DsrUidGenerator.NO_UUID, housekeepingCommand, arrayListDto));
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.READ_SYSTEMINFO, DsrUidGenerator.NO_UUID, housekeepingCommand));

        ResetFirmwareTemperedDto resetFirmwareTemperedDto = new ResetFirmwareTemperedDto(false);
        
        // The tamper reset is added exactly once: here before the clear when no full reset is
        // requested, otherwise after the config push below.
        if(!resetFullNVRAM) {
             commands.add(new AccessPointCommand(accessPointId, CommandType.RESET_FIRMWARE_TAMPERED, 
                     DsrUidGenerator.NO_UUID, housekeepingCommand, resetFirmwareTemperedDto));
        }
        new NVRAMFullResetDto(resetFullNVRAM);
        commands.add(new AccessPointCommand(accessPointId, CommandType.GET_PROX_TABLE, 
                DsrUidGenerator.NO_UUID));
        
        // The system limits command is pushed only on a full reset, and ahead of the clear.
        if(resetFullNVRAM) {
            commands.add(getSystemLimitsCommand(accessPointId, housekeepingCommand));
        }
        // The clear DTO carries the resetFullNVRAM flag through to the device.
        commands.addAll(getClearAccessPointData(accessPointId, housekeepingCommand, resetFullNVRAM));
        commands.add(getSetLockConfigurationCommand(accessPointId, housekeepingCommand));

        if(resetFullNVRAM) {
             commands.add(new AccessPointCommand(accessPointId, CommandType.RESET_FIRMWARE_TAMPERED, 
                     DsrUidGenerator.NO_UUID, housekeepingCommand, resetFirmwareTemperedDto));
        }
        
        // Built without a housekeeping flag, like GET_PROX_TABLE.
        commands.add(new AccessPointCommand(accessPointId, CommandType.SET_DST_INFO, 
                DsrUidGenerator.NO_UUID));
        // forceEnqueue true, so the reader info read is always added here regardless of the stored
        // SAM revision or queued commands.
        commands.addAll(getFetchAndReadReaderVersionCommand(accessPointId, housekeepingCommand, true));

        return commands;
    }

    /**
     * @param doorRepository the doorRepository to set
     */
    public void setDoorRepository(DoorRepository doorRepository) {
        // Must be called before any builder runs, as nearly all of them read from the repository.
        this.doorRepository = doorRepository;
    }
    
    /**
     * The field is updated first because getWakeUpConfigItems reads this.wakeUpBefore rather than
     * a parameter.
     */
    private List<AccessPointCommand> defaultWakeUpCommandBeforeFwUpgradeOTA(String accessPointId, 
            boolean housekeepingCommand, int wakeUpBefore, boolean engineeringScheduleMode){

        List<AccessPointCommand> commands = new ArrayList<>();

        this.wakeUpBefore = wakeUpBefore;
        
        new AccessPointDeviceSpecificCommandsDto();
        // The flag is the inverse of engineeringScheduleMode: a normal upgrade resets with true,
        // engineering mode with false.
        ResetFirmwareTemperedDto resetFirmwareTemperedDto = new ResetFirmwareTemperedDto(!engineeringScheduleMode);

        commands.add(new AccessPointCommand(accessPointId, CommandType.RESET_FIRMWARE_TAMPERED, 
                DsrUidGenerator.NO_UUID, housekeepingCommand, resetFirmwareTemperedDto));
        
        // Engineering schedule mode skips the wake-up config push; otherwise only battery-powered
        // doors get it, and the door type lookup must not return null.
        if(!engineeringScheduleMode){
            if(doorRepository.getDoorTypeByDoorId(accessPointId).isDoorTypeBatteryPowered())
                commands.add(getWakeupConfigItemBeforFwUpgradeOTA(accessPointId, housekeepingCommand));
        }
        
        return commands;
    }
    
    /**
     * The payload holds only the two scheduler items returned by getWakeUpConfigItems, with values
     * already rewritten.
     */
    private AccessPointCommand<AccessPointDeviceSpecificCommandsDto> getWakeupConfigItemBeforFwUpgradeOTA(
            final String accessPointId, boolean housekeepingCommand) {
        AccessPointDeviceSpecificCommandsDto deviceSpecificCommandsDto = new AccessPointDeviceSpecificCommandsDto();

        Set<AccessPointConfigItem> doorDefaultConfigItems = getWakeUpConfigItems(accessPointId);
        
        deviceSpecificCommandsDto.setAccessPointConfigItems(doorDefaultConfigItems);

        return new AccessPointCommand(accessPointId,
                CommandType.SET_LOCK_CONFIGURATION, DsrUidGenerator.NO_UUID, housekeepingCommand, 
                deviceSpecificCommandsDto);
    }
    
   
	/**
	 * Passes the caller's config items through unchanged, unlike the single-door variant, which
	 * rewrites scheduler type and period.
	 */
	private AccessPointCommand<AccessPointDeviceSpecificCommandsDto> getWakeupConfigItemBeforFwUpgradeOTAForBulkDoor(
			String accessPointId, boolean houseKeeping, Set<AccessPointConfigItem> doorDefaultConfigItems) {
    
		AccessPointDeviceSpecificCommandsDto deviceSpecificCommandsDto = new AccessPointDeviceSpecificCommandsDto();

        deviceSpecificCommandsDto.setAccessPointConfigItems(doorDefaultConfigItems);

        return new AccessPointCommand(accessPointId, CommandType.SET_LOCK_CONFIGURATION, DsrUidGenerator.NO_UUID,
               houseKeeping, deviceSpecificCommandsDto);
	}


	/**
	 * Fetches the door's scheduler type and period items and overwrites their values on the
	 * returned objects: with wakeUpBefore 30 the period becomes "30" and the type becomes SIMPLE;
	 * items with any other code are left as they are.
	 */
	private Set<AccessPointConfigItem> getWakeUpConfigItems(String accessPointId) {
        Set<AccessPointConfigItem> doorExisting = doorRepository.getDoorDefaultConfigItemsByCode(accessPointId, WAKE_UP_CONFIG_CODELIST);
        for (AccessPointConfigItem accessPointConfigItem : doorExisting) {
            if(accessPointConfigItem.getConfigItem().getCode() == CONFIGITEM_SCHEDULER_TYPE) {
                
                accessPointConfigItem.setValue(SIMPLE);
            }
            else if(accessPointConfigItem.getConfigItem().getCode() == CONFIGITEM_SCHEDULER_PERIOD) {
                
                accessPointConfigItem.setValue(String.valueOf(this.wakeUpBefore));
            }
        }
        return doorExisting;
    }
    
    /**
     * Re-sends the door's scheduler type and period items with the values the repository returns,
     * without rewriting them, flagged housekeeping false.
     */
    @Override
    public AccessPointCommand<AccessPointDeviceSpecificCommandsDto> getWakeUpConfigItemsAfterFwUpgrade(
            final String accessPointId) {
        AccessPointDeviceSpecificCommandsDto deviceSpecificCommandsDto = new AccessPointDeviceSpecificCommandsDto();

        deviceSpecificCommandsDto.setAccessPointConfigItems(doorRepository.getDoorDefaultConfigItemsByCode(accessPointId, WAKE_UP_CONFIG_CODELIST));
        return new AccessPointCommand(accessPointId,
                CommandType.SET_LOCK_CONFIGURATION, DsrUidGenerator.NO_UUID, false,
                deviceSpecificCommandsDto);
    }
    
    @Override
    public List<AccessPointCommand> getReadInfoCommands(
            final String accessPointId) {
        // Capacity of one because the list only ever holds the single info read.
        List<AccessPointCommand> commands = new ArrayList<>(1);
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.READ_ATTRIBUTES, DsrUidGenerator.NO_UUID, false,
                new ArrayListDto<>(accessPointId, ATTRIBUTES_TO_READ_INFO)));
        return commands;
    }
    
    @Override
    public List<AccessPointCommand> getFetchAndReadReaderVersionCommand(
            final String accessPointId, boolean housekeepingCommand, boolean forceEnqueue) {
        // The door must exist; a null result throws NullPointerException on the next line.
        Door door = doorRepository.getDoorById(accessPointId);
        String sam = door.getAttribute(AccessPointAttribute.READER_SAM_REVISION);

        List<AccessPointCommand> commands = new ArrayList<>();
        boolean enqueueHIDReadAttribute = false;
        // forceEnqueue always adds the reader read; otherwise it is added only when the SAM
        // revision is null, empty or whitespace and no READER_HID_READ_ATTRIBUTES is already
        // queued; for example a stored SAM revision yields an empty list.
        if(forceEnqueue){
            enqueueHIDReadAttribute = true;
        } else {
            if (StringUtils.isBlank(sam)) {
                // The phase and last arguments are null here, unlike the radio check, which asks
                // for SENDEXPECT.
                enqueueHIDReadAttribute = !commandQueueMessageRepository.isAlreadyCommandExists(accessPointId,
                        Arrays.asList(CommandType.READER_HID_READ_ATTRIBUTES), null, null);
            }
        }
        if (enqueueHIDReadAttribute) {
            ArrayList<AccessPointAttribute> attributesToRead = new ArrayList<AccessPointAttribute>();
            // Copied into a new list so the static reader list is not shared with the DTO.
            attributesToRead.addAll(ATTRIBUTES_TO_READ_READER_INFO);
            ArrayListDto<AccessPointAttribute> arrayListDto =
                    new ArrayListDto<> (accessPointId, attributesToRead);
            commands.add(new AccessPointCommand(accessPointId,
                    CommandType.READER_HID_READ_ATTRIBUTES, DsrUidGenerator.NO_UUID,
                    housekeepingCommand, arrayListDto));
        }
        return commands;
    }
    
    /**
     * Returns the shared static CC list when the door's CC firmware version is blank or
     * forceEnqueue is true, otherwise an empty fixed-size list; callers only addAll from the
     * result.
     */
    private List<AccessPointAttribute> getCCAttribute( 
            final String accessPointId, boolean forceEnqueue){

        Door door = doorRepository.getDoorById(accessPointId);        
        String pnFwVersion = door.getAttribute(AccessPointAttribute.CC_FIRMWARE_VERSION);
        if ((StringUtils.isBlank(pnFwVersion))  || forceEnqueue ) {
            return ATTRIBUTES_TO_READ_PN;
        } else {
            return Arrays.asList();
        }
    }
    
    @Override
    public List<AccessPointCommand> getNewLogs(
            final String accessPointId, boolean housekeepingCommand) {
        List<AccessPointCommand> commands = new ArrayList<>();
        // Info attributes are read before GET_NEW_LOGS, and both commands carry the same
        // housekeeping flag.
        ArrayListDto<AccessPointAttribute> arrayListDto = new ArrayListDto<> (
                accessPointId, ATTRIBUTES_TO_READ_INFO);
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.READ_ATTRIBUTES, DsrUidGenerator.NO_UUID, housekeepingCommand, arrayListDto));
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.GET_NEW_LOGS, DsrUidGenerator.NO_UUID, housekeepingCommand));
        return commands;
    }
    
    @Override
    public List<AccessPointCommand> getClearAccessPointData(
            final String accessPointId, boolean housekeepingCommand, boolean resetFullNvram) {
        List<AccessPointCommand> commands = new ArrayList<>();
        // One CLEAR_ACCESSPOINT_DATA command whose DTO tells the device whether to reset the full
        // NVRAM.
        NVRAMFullResetDto resetNVRAM = new NVRAMFullResetDto(resetFullNvram);
        
        commands.add(new AccessPointCommand(accessPointId,
                CommandType.CLEAR_ACCESSPOINT_DATA, DsrUidGenerator.NO_UUID, housekeepingCommand, resetNVRAM));
        return commands;
    }
}
