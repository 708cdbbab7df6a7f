/*
 * Queues commands for access points (doors) by handing each AccessPointCommand to a
 * SetTransactionDataHandler and then asking the DoorEventInterface to verify that door's queue.
 * Most operations send and return at once. pulseOpen for mains-powered doors and getDateTime first
 * register a callback through the CommandCallbackAdministrator and then block until a response
 * arrives or a wait time runs out. The firmware, radio, certificate and reader upgrade methods
 * check versions and statuses, mark the access point as INITIATED, and then queue an ordered chain
 * of commands per access point. The bulk-import variant builds the same chain into a list and
 * stores it on the ImportedDoor as queue messages instead of sending it. All collaborators are
 * injected through setters and must be set before the methods that use them run.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspoint;

import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.AccessPointReInitCommandsManager;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageConverter;
import com.assaabloy.shared.dsr.chaosrouter.commandcallback.CommandCallback;
import com.assaabloy.shared.dsr.chaosrouter.commandcallback.CommandCallbackAdministrator;
import com.assaabloy.shared.dsr.chaosrouter.commandcallback.CommandCallbackListener;
import com.assaabloy.shared.dsr.chaosrouter.commandcallback.CommandResponseCode;
import com.assaabloy.shared.dsr.chaosrouter.commandcallback.CommandResult;
import com.assaabloy.shared.dsr.chaosrouter.transaction.SetTransactionDataHandler;
import com.assaabloy.shared.dsr.dao.ConfigItemDefinitionDAO;
import com.assaabloy.shared.dsr.exception.AccessPointNotConfirmedException;
import com.assaabloy.shared.dsr.exception.CommandTimeoutException;
import com.assaabloy.shared.dsr.exception.DoorUnrecoverableErrorCommunicationException;
import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.exception.UnknownIdentityException;
import com.assaabloy.shared.dsr.exception.UnknownValueException;
import com.assaabloy.shared.dsr.model.dto.AccessPointDeviceSpecificCommandsDto;
import com.assaabloy.shared.dsr.model.dto.ArrayListDto;
import com.assaabloy.shared.dsr.model.dto.BaseDto;
import com.assaabloy.shared.dsr.model.dto.DeviceSpecificCommandDto;
import com.assaabloy.shared.dsr.model.dto.DpacRadioFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.dto.LongDto;
import com.assaabloy.shared.dsr.model.dto.NetworkConfigurationDetailDto;
import com.assaabloy.shared.dsr.model.dto.NvramImageBackupDto;
import com.assaabloy.shared.dsr.model.dto.RadioCertificateUpdateDetail;
import com.assaabloy.shared.dsr.model.dto.RadioCertificateUpdateDto;
import com.assaabloy.shared.dsr.model.dto.RadioFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.dto.ReaderFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.external.ReaderCardType;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareInfo;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareUpgradeConfig;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareUpgradeExecution;
import com.assaabloy.shared.dsr.model.external.common.FirmwareVersion;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DpacFirmwareDetails;
import com.assaabloy.shared.dsr.model.internal.FirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.ImportedDoor;
import com.assaabloy.shared.dsr.model.internal.NetworkConfigurationsToBeChanged;
import com.assaabloy.shared.dsr.model.internal.NetworkProfile;
import com.assaabloy.shared.dsr.model.internal.RadioFirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.ReaderFirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.radiocertupdate.RadioCertificateUpdate;
import com.assaabloy.shared.dsr.model.internal.radiocertupdate.RadioCertificateUpdateStatus;
import com.assaabloy.shared.dsr.model.internal.radioconfig.WirelessSecurityDisplayType;
import com.assaabloy.shared.dsr.model.internal.readerconfig.AccessPointProxDescriptorDetails;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.model.util.DsrUidGenerator;
import com.assaabloy.shared.dsr.model.util.JsonUtil;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.modules.DoorRepository;
import com.assaabloy.shared.dsr.sargent.SargentProxDescriptorParser;
import com.assaabloy.shared.dsr.sargent.config.DoorConfigFilterChain;
import com.assaabloy.shared.dsr.sargent.config.DoorConfigFilterChainImpl;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCardDataType;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCardType;
import com.assaabloy.shared.dsr.sargent.r3.FIRMWARE;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ProxDescriptorTableRecord;
import com.assaabloy.shared.dsr.sargent.util.HumanInterface;
import com.assaabloy.stg.commons.collections.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service for sending commands to Access Points.
 *
 */
public class AccessPointCommandServiceImpl implements AccessPointCommandServiceInterface {

    /**
     * Creates the callback and the listener that pulseOpen and getDateTime use to wait for a
     * response to a specific command.
     */
    private CommandCallbackAdministrator commandCallbackAdministrator;
    /**
     * Every command leaves through this handler. The two sendAndUpdateAccessPointStatus overloads
     * are the only places that call it.
     */
    private SetTransactionDataHandler sender;
    /**
     * Has no default, so it stays 0 until setPulseOpenWaitTime runs. It is the command expiry for
     * mains-powered pulse opens, and, plus 10000 ms, the time the listener waits.
     */
    private int pulseOpenWaitTime;
    /**
     * Defaults to 10000 ms. It becomes only the expiry date carried by lock and unlock commands,
     * because nothing waits for their response.
     */
    private int lockUnlockWaitTime = 10000;
    /**
     * Used twice by getDateTime: as the command expiry and as the listener wait. Both therefore
     * count the same number of milliseconds from the moment of sending.
     */
    private int getDateWaitTime = 10000;
    private DoorEventInterface doorEventInterface;
    /**
     * Supplies prebuilt follow-up commands: the attribute read, the wake-up config items after an
     * upgrade, and the reader version fetch.
     */
    private AccessPointReInitCommandsManager reInitCommands;
    private DoorRepository doorRepository;
    /**
     * Used only by the bulk-import upgrade, which turns its command list into queue messages
     * instead of sending the commands.
     */
    private CommandQueueMessageConverter<AccessPointCommand, CommandQueueMessage> commandQueueMessageConverter;
    private static final Logger LOGGER = LogManager.getLogger(AccessPointCommandServiceImpl.class);
    /**
     * Named loggers keep reader firmware traffic (READERLOGGER) and radio firmware and certificate
     * traffic (RADIOLOGGER) apart from the class logger.
     */
    private static final Logger READERLOGGER = LogManager.getLogger("readerLogger");
    private static final Logger RADIOLOGGER = LogManager.getLogger("radioLogger");
    /**
     * The radio model names are compared with equals, so they are case-sensitive. A model matching
     * none of them makes upgradeAccessPointRadioFirmware queue nothing.
     */
    private static final String RADIO_MODEL_GS2011 = "GS_2011";
    private static final String RADIO_MODEL_REDPINE = "REDPINE";
    private static final String RADIO_MODEL_GS1500 = "GS_1500";
    private static final String RADIO_MODEL_DPAC = "DPAC";
    private static final String DSR_HOME = "DSR_HOME";

    /**
     * Read once, when the class loads. System.getenv returns null when the variable is not set.
     */
    private static final String DSR_HOME_DIRECTORY = System.getenv(DSR_HOME);

    /**
     * When true, both firmware upgrade methods leave out the trailing wake-up or
     * lock-configuration command. The value is set through setEngineeringScheduleMode.
     */
    private boolean engineeringScheduleMode;

    private ConfigItemDefinitionDAO configItemDefinitionDAO;
    private static final int SHOW_INDICATOR_FOR_MIFARE_PLUS = 1;
    private final static Byte FORCESENTINEL = (byte) 2;

    private final static Byte S37BITADDSENTINEL = (byte) 2;

    private static final Byte S37BITADDSENTINEL_FOR_BLE = 1;
    private static final String ZERO_C = "0";
    /**
     * The branch text is matched with contains on the whole version string. The branch number is
     * compared with the integer parsed from characters 4 and 5 of the target version.
     */
    private static final String REDPINE_FIRMWARE_VERSION_BRANCH = "p10";
    private static final int REDPINE_FIRMWARE_VERSION_BRANCH_NUMBER = 10;
    /**
     * Threshold compared with the integer in characters 11 to 14 of the firmware version. Versions
     * below it do not get config items 212 and 213.
     */
    private static final int FIRMWARE_SUPPORTS_NW_CERT_VALIDATION_AND_ANONY_IDENTITY = 2458;


    /**
     * The DAO is used only to look up config item definitions 212 and 213 when a network
     * configuration is applied.
     */
    public void setConfigItemDefinitionDAO(ConfigItemDefinitionDAO configItemDefinitionDAO) {
        this.configItemDefinitionDAO = configItemDefinitionDAO;
    }

    /**
     * Battery-powered doors take their command expiry from the repository's pulse-open setting,
     * and the method returns right after queuing. Other doors use pulseOpenWaitTime as the expiry
     * and block for that plus 10 s. Example: with pulseOpenWaitTime 5000, the command expires 5000
     * ms from now and the listener waits up to 15000 ms.
     */
    @Override
    public void pulseOpen(String doorId, Long millis, boolean isBatteryPowered) throws CommandTimeoutException {
        // The callback exists before the command is built, so that its id can travel inside the
        // command. The listener is bound to that same callback.
        CommandCallback commandCallback = commandCallbackAdministrator.createDsrEvent();
        CommandCallbackListener<Void> listener = commandCallbackAdministrator.createDsrEventListener(commandCallback);
        Date timeout = null;
        if(isBatteryPowered){
            timeout=createTimeoutDate(doorRepository.getDoorOtherConfigsSettingsPulseOpen());
        }else{
            timeout=createTimeoutDate(pulseOpenWaitTime);
        }
        // The LongDto carries the door id and the requested open duration in milliseconds.
        AccessPointCommand<LongDto> command =
                new AccessPointCommand<LongDto>(doorId,
                        CommandType.PULSE_OPEN,
                        DsrUidGenerator.NO_UUID,
                        false,
                        new LongDto(doorId, millis),
                        timeout,
                        commandCallback.id(),
                        false);
        sendAndUpdateAccessPointStatus(doorId, command);
        // Only mains-powered doors wait for a result. Battery-powered doors are never confirmed
        // here.
        if(!isBatteryPowered){
        // waitForCommand returns false when no response arrives within the window. That case is
        // reported as a CommandTimeoutException, and the message quotes pulseOpenWaitTime without
        // the extra 10 s.
        if (!listener.waitForCommand(pulseOpenWaitTime+10000L)) {
            throw new CommandTimeoutException("Timeout pulse opening, waited for " + pulseOpenWaitTime + " ms");
        }

        CommandResult<Void> response = listener.getResponse();

        // A response that does arrive but carries any code other than SUCCESS is turned into a
        // DoorUnrecoverableErrorCommunicationException that names the code.
        if (response.getCode() != CommandResponseCode.SUCCESS) {
            throw new DoorUnrecoverableErrorCommunicationException("Pulse open door " + doorId + " failed. Code: " + response.getCode());
        }
        }
    }

    @Override
    public void unlock(String doorId) {
        // The expiry is lockUnlockWaitTime from now. No callback is registered, so the method
        // returns without knowing whether the door unlocked.
        Date timeout = createTimeoutDate(lockUnlockWaitTime);
        AccessPointCommand command =
                new AccessPointCommand(doorId,
                        CommandType.UNLOCK,
                        DsrUidGenerator.NO_UUID,
                        false,
                        null,
                        timeout);
        sendAndUpdateAccessPointStatus(doorId, command);
    }

    @Override
    public void lock(String doorId) {
        // Mirrors unlock: the command carries an expiry of lockUnlockWaitTime from now and no
        // payload, and no response is awaited.
        Date timeout = createTimeoutDate(lockUnlockWaitTime);
        AccessPointCommand command =
                new AccessPointCommand(doorId,
                        CommandType.LOCK,
                        DsrUidGenerator.NO_UUID,
                        false,
                        null,
                        timeout);
        sendAndUpdateAccessPointStatus(doorId, command);
    }

    @Override
    public void deviceSpecificCommand(String doorId, DeviceSpecificCommand deviceSpecificCommand) {

        // Nothing is queued when the filter returns false, and filterConfigItems always returns
        // false for cylinder or MSF offline doors. The door is fetched by id, and its serial
        // number and firmware feed the filter.
        if (filterConfigItems(deviceSpecificCommand, doorRepository.getDoorById(doorId))) {
            DeviceSpecificCommandDto deviceSpecificCommandDto = new DeviceSpecificCommandDto(doorId, deviceSpecificCommand);

            AccessPointCommand<DeviceSpecificCommandDto> command =
                    new AccessPointCommand<DeviceSpecificCommandDto>(doorId,
                            CommandType.DEVICE_SPECIFIC,
                            DsrUidGenerator.NO_UUID,
                            false,
                            deviceSpecificCommandDto);
                    
            // A SYSTEMCONFIG command still passes through the filter but is never queued here.
            // Only a debug line is written, asking for a reload of that door.
            if (!"SYSTEMCONFIG".equals(deviceSpecificCommand.getCommandName())) {
                sendAndUpdateAccessPointStatus(doorId, command);
            }
            else{
                LOGGER.debug("System Config Change. Reload should be called for door: "+doorId);
            }
        }
    }

    /**
     * Builds the parameter map the filter chain reads and picks the chain by command name.
     * SETCONFIG uses the config item filters; any other name, SYSTEMCONFIG included, uses the
     * system config item filters. The chain's result decides whether the caller sends the command.
     */
    private boolean filterConfigItems(DeviceSpecificCommand deviceSpecificCommand, Door door) {
        // CONFIG message is not supported for cylinder or MSF Offline doors
        if (door.isNotCylinder() && door.isNotMsfOffline()) {
            // The EnumMap keys are the chain's filter parameters: serial number, firmware version
            // attribute and the door itself.
            EnumMap<DoorConfigFilterChain.FilterParamters, Object> map = new EnumMap<>(DoorConfigFilterChain.FilterParamters.class);
            map.put(DoorConfigFilterChain.FilterParamters.DEVICE_SERIAL_NUMBER, door.getSerialNumber());
            map.put(DoorConfigFilterChain.FilterParamters.DEVICE_FIRMWARE_VERSION, door.getAttribute(AccessPointAttribute.FIRMWARE_VERSION));
            map.put(DoorConfigFilterChain.FilterParamters.DOOR, door);
            DoorConfigFilterChain chain = "SETCONFIG".equals(deviceSpecificCommand.getCommandName())? DoorConfigFilterChainImpl.getConfigItemFilters() : DoorConfigFilterChainImpl.getSystemConfigItemFilters();
            boolean filtered = chain.doFilter(deviceSpecificCommand, map);
            // Logging runs after doFilter, so the logged items are the ones this call filtered.
            chain.logFilteredItems(LOGGER, door);
            return filtered;
        }
        return false;
    }

    /**
     * Handles each access point on its own. A failed check skips that access point with continue,
     * and the credential-controller upgrade and the main upgrade are decided independently. Only
     * UnknownIdentityException and AccessPointNotConfirmedException are caught per access point.
     * Any other exception, such as a NumberFormatException from parsing a version, ends the whole
     * loop.
     */
    @Override
    public void upgradeAccessPointFirmware(List<String> accessPointIds, String targetFirmwareVersion, String ccFirmwareVersion) {
        LOGGER.info("upgradeAccessPointFirmware started");
        // Every command queued by this method is marked as OTA.
        boolean otaCommand = true;
        for (String accessPointId : accessPointIds) {
            try {
                // The current version may be null. FIRMWARE.isDowngradeApplicable decides first
                // whether moving to the target is allowed at all.
                String currentFirmwareVersion = doorEventInterface.getAccessPoint(accessPointId).getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
                if (!FIRMWARE.isDowngradeApplicable(targetFirmwareVersion, currentFirmwareVersion)) {
                    LOGGER.error("ACCESS_POINT_ID : " + accessPointId + " | Firmware downgrade from " + currentFirmwareVersion + " to "
                                    + targetFirmwareVersion + " not applicable.");
                    continue;
                }
                // A null status becomes "", which counts as blank below and so allows an upgrade.
                String newFirmwareUpgradeStatus = doorEventInterface.getAccessPoint(accessPointId).getFirmwareUpgradeStatus() != null
                                ? doorEventInterface.getAccessPoint(accessPointId).getFirmwareUpgradeStatus().toString() : "";
                String newCCFirmwareUpgradeStatus = doorEventInterface.getAccessPoint(accessPointId).getCredentialCtrlFirmwareUpgradeStatus() != null
                                ? doorEventInterface.getAccessPoint(accessPointId).getCredentialCtrlFirmwareUpgradeStatus().toString() : "";
                // The main upgrade may start only when there is no status or the status is
                // SUCCESS, COMPLETED or FAILED, compared ignoring case. Any other status, such as
                // INITIATED, blocks it. The credential-controller check below accepts SUCCESS and
                // FAILED but not COMPLETED.
                boolean needToDisplayLock = StringUtils.isBlank(newFirmwareUpgradeStatus) || newFirmwareUpgradeStatus.equalsIgnoreCase("SUCCESS")
                                || newFirmwareUpgradeStatus.equalsIgnoreCase("COMPLETED") || newFirmwareUpgradeStatus.equalsIgnoreCase("FAILED");
                boolean needToDisplayCCLock = StringUtils.isBlank(newCCFirmwareUpgradeStatus) || newCCFirmwareUpgradeStatus.equalsIgnoreCase("SUCCESS")
                                || newCCFirmwareUpgradeStatus.equalsIgnoreCase("FAILED");
                LOGGER.info("currentFirmwareVersion : {} targetFirmwareVersion {} ", currentFirmwareVersion, targetFirmwareVersion);
                // The branch rules apply only when both versions are non-blank. Example: if the
                // target's characters 4 and 5 are "09", the branch is 9, which is below 10, so a
                // unit whose current version contains "p10" is skipped. A target shorter than 6
                // characters or with non-digits there throws here.
                if (StringUtils.isNotBlank(currentFirmwareVersion) && StringUtils.isNotBlank(targetFirmwareVersion)) {
                    int targetFirmwareBranch = Integer.parseInt(targetFirmwareVersion.substring(4, 6));
                    if (currentFirmwareVersion.contains(REDPINE_FIRMWARE_VERSION_BRANCH) && targetFirmwareBranch < REDPINE_FIRMWARE_VERSION_BRANCH_NUMBER) {
                        LOGGER.info("Redpine unit cant be upgraded to any version less than " + REDPINE_FIRMWARE_VERSION_BRANCH + ".");
                        continue;
                    }
                    // The second rule is the reverse direction: a current version without the
                    // branch text may not move to a target that contains it.
                    if (!currentFirmwareVersion.contains(REDPINE_FIRMWARE_VERSION_BRANCH)
                            && targetFirmwareVersion.contains(REDPINE_FIRMWARE_VERSION_BRANCH)) {
                        LOGGER.info("Gainspan unit cant be upgraded to " + REDPINE_FIRMWARE_VERSION_BRANCH);
                        continue;
                    }
                }
                String internalSerialNumber = doorEventInterface.getAccessPoint(accessPointId).getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
                // The family is parsed only from a current version at least 15 characters long;
                // otherwise it is 0. Because the credential-controller branch needs a family of 7
                // or more, short or null versions never start that upgrade.
                int family = currentFirmwareVersion != null && currentFirmwareVersion.length() >= 15
                                ? Integer.parseInt(currentFirmwareVersion.substring(4, 6)) : 0;
                // Short-circuit order means humanInterfaceCredentialControllerCheck runs only
                // after the family, the status and an actual ccFirmwareVersion other than "NA"
                // (ignoring case) have all passed.
                if (family >= 7 && needToDisplayCCLock && StringUtils.isNotBlank(ccFirmwareVersion) && !"NA".equalsIgnoreCase(ccFirmwareVersion)
                                && humanInterfaceCredentialControllerCheck(internalSerialNumber, currentFirmwareVersion)) {
                    EnumMap<AccessPointAttribute, String> attributeMap = new EnumMap<>(AccessPointAttribute.class);
                    // The in-progress CC version is stored with a fixed prefix. Example:
                    // ccFirmwareVersion "1234" is stored as "v00.01.00.1234".
                    attributeMap.put(AccessPointAttribute.CC_FIRMWARE_VERSION_INPROGRESS, "v00.01.00." + ccFirmwareVersion);
                    doorEventInterface.updateDoorAttributes(accessPointId, attributeMap);
                    doorEventInterface.updateCCFirmwareUpgradeStatusForAccessPoint(accessPointId, FirmwareUpgradeStatus.INITIATED);
                    // The CC upgrade command carries both the target and the CC version. A
                    // READ_ATTRIBUTES command for the CC firmware, hardware and serial number is
                    // queued right after it, in the same INIT phase.
                    AccessPointCommand command = new AccessPointCommand(accessPointId, CommandType.UPGRADE_CC_FIRMWARE, DsrUidGenerator.NO_UUID, targetFirmwareVersion,
                                    ccFirmwareVersion);
                    command.setOta(otaCommand);
                    sendAndUpdateAccessPointStatus(accessPointId, command, Phase.INIT);
                    ArrayList<AccessPointAttribute> attributesToRead = new ArrayList<AccessPointAttribute>(Arrays.asList(AccessPointAttribute.CC_FIRMWARE_VERSION,
                                    AccessPointAttribute.CC_HARDWARE_VERSION, AccessPointAttribute.CC_SERIAL_NUMBER));
                    ArrayListDto<AccessPointAttribute> arrayListDto = new ArrayListDto(accessPointId, attributesToRead);
                    command = new AccessPointCommand(accessPointId, CommandType.READ_ATTRIBUTES, DsrUidGenerator.NO_UUID, false, arrayListDto);
                    command.setOta(otaCommand);
                    sendAndUpdateAccessPointStatus(accessPointId, command, Phase.INIT);
                }

                // Skipped when the target equals the current version ignoring case, or when
                // another upgrade status blocks it.
                if (needToDisplayLock && !targetFirmwareVersion.equalsIgnoreCase(currentFirmwareVersion)) {

                    boolean isProxDesTableApplicable = false;
                    EnumMap<AccessPointAttribute, String> attributeMap = new EnumMap<>(AccessPointAttribute.class);
                    // FIRMWARE_VERSION_INPROGRESS is written before any upgrade command is queued.
                    attributeMap.put(AccessPointAttribute.FIRMWARE_VERSION_INPROGRESS, targetFirmwareVersion);
                    doorEventInterface.updateDoorAttributes(accessPointId, attributeMap);
                    String serialNumber = doorEventInterface.getAccessPoint(accessPointId).getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);

                    // The prox table is saved before the upgrade and reapplied after it only for
                    // CURRENT-type versions at least 15 characters long whose characters 11 to 14
                    // give 1943 or more. Example: "2001" gives 2001, so the upgrade is placed
                    // between GET_PROX_TABLE and SET_PROX_TABLE, while "1900" skips both.
                    if (StringUtils.isNotEmpty(currentFirmwareVersion)
                                    && SerialNumber.FirmwareVersionType.CURRENT == FIRMWARE.findFirmwareVersionType(currentFirmwareVersion)
                                    && currentFirmwareVersion.length() >= 15) {
                        Integer family2 = Integer.parseInt(currentFirmwareVersion.substring(4, 6));

                        int version = Integer.parseInt(currentFirmwareVersion.substring(11, 15));
                        if (version >= 1943) {
                            isProxDesTableApplicable = true;
                            AccessPointCommand command = new AccessPointCommand(accessPointId, CommandType.GET_PROX_TABLE, DsrUidGenerator.NO_UUID);
                            command.setOta(otaCommand);
                            sendAndUpdateAccessPointStatus(accessPointId, command, Phase.INIT);
                        }
                    }
                    // The queue order for one access point is GET_PROX_TABLE (optional),
                    // UPGRADE_FIRMWARE, SET_PROX_TABLE (optional), then the read-attributes
                    // command, all in Phase.INIT. The status is set to INITIATED just before
                    // UPGRADE_FIRMWARE is queued.
                    doorEventInterface.updateFirmwareUpgradeStatusForAccessPoint(accessPointId, FirmwareUpgradeStatus.INITIATED);
                    AccessPointCommand command = new AccessPointCommand(accessPointId, CommandType.UPGRADE_FIRMWARE, DsrUidGenerator.NO_UUID, targetFirmwareVersion);
                    command.setOta(otaCommand);
                    sendAndUpdateAccessPointStatus(accessPointId, command, Phase.INIT);

                    if (isProxDesTableApplicable) {
                        AccessPointCommand reApplyProxDescTable = new AccessPointCommand(accessPointId, CommandType.SET_PROX_TABLE, DsrUidGenerator.NO_UUID);
                        reApplyProxDescTable.setOta(otaCommand);
                        sendAndUpdateAccessPointStatus(accessPointId, reApplyProxDescTable, Phase.INIT);
                    }

                    // The read-attributes command from the manager is queued after the upgrade and
                    // after the optional table reapply.
                    AccessPointCommand readInitAttributeCommand = reInitCommands.getReadAttributesCommand(accessPointId, false, false);
                    readInitAttributeCommand.setOta(true);
                    sendAndUpdateAccessPointStatus(accessPointId, readInitAttributeCommand, Phase.INIT);
                }
                // Runs for every access point that reaches this point, including ones where
                // neither upgrade branch queued anything, unless engineering schedule mode is on.
                if (!isEngineeringScheduleMode()) {
                    AccessPointCommand lockConfigurationCommand = reInitCommands.getWakeUpConfigItemsAfterFwUpgrade(accessPointId);
                    lockConfigurationCommand.setOta(true);
                    sendAndUpdateAccessPointStatus(accessPointId, lockConfigurationCommand, Phase.INIT);
                }

            } catch (UnknownIdentityException | AccessPointNotConfirmedException e) {
                LOGGER.warn(e);
            }
        }
    }

    @Override
    public void upgradeAccessPointFirmware(ImportedDoor door, Set<AccessPointConfigItem> doorConfigItems, String targetFirmwareVersion, long messageIndex, String ccFirmwareVersion) {
        LOGGER.info("upgradeAccessPointFirmware for bulk import started");
        List<AccessPointCommand> commands = new ArrayList<AccessPointCommand>();
        boolean otaCommand = true;
        String accessPointId = door.getId();
        try {
            String currentFirmwareVersion = door.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
            // Uses the import-utility variant of the downgrade check instead of
            // isDowngradeApplicable.
            if (!FIRMWARE.isDowngradeApplicableForImportUtility(targetFirmwareVersion, currentFirmwareVersion)) {
                LOGGER.error("ACCESS_POINT_ID : " + accessPointId + " | Firmware downgrade from " + currentFirmwareVersion + " to "
                                + targetFirmwareVersion + " not applicable.");
                return;
            }
            String newFirmwareUpgradeStatus = door.getFirmwareUpgradeStatus() != null ? door.getFirmwareUpgradeStatus().toString() : "";
            String newCCFirmwareUpgradeStatus = door.getCredentialCtrlFirmwareUpgradeStatus() != null ? door.getCredentialCtrlFirmwareUpgradeStatus().toString() : "";
            boolean needToDisplayLock = StringUtils.isBlank(newFirmwareUpgradeStatus) || newFirmwareUpgradeStatus.equalsIgnoreCase("SUCCESS")
                            || newFirmwareUpgradeStatus.equalsIgnoreCase("COMPLETED") || newFirmwareUpgradeStatus.equalsIgnoreCase("FAILED");
            boolean needToDisplayCCLock = StringUtils.isBlank(newCCFirmwareUpgradeStatus) || newCCFirmwareUpgradeStatus.equalsIgnoreCase("SUCCESS")
                            || newCCFirmwareUpgradeStatus.equalsIgnoreCase("FAILED");
            LOGGER.info("currentFirmwareVersion : {} targetFirmwareVersion {} ", currentFirmwareVersion, targetFirmwareVersion);
            // Same branch rules as the list-based method, with the same parsing of characters 4
            // and 5 of the target, but here a rule ends the whole call.
            if (StringUtils.isNotBlank(currentFirmwareVersion) && StringUtils.isNotBlank(targetFirmwareVersion)) {
                int targetFirmwareBranch = Integer.parseInt(targetFirmwareVersion.substring(4, 6));
                if (currentFirmwareVersion.contains(REDPINE_FIRMWARE_VERSION_BRANCH) && targetFirmwareBranch < REDPINE_FIRMWARE_VERSION_BRANCH_NUMBER) {
                    LOGGER.info("Redpine unit cant be upgraded to any version less than " + REDPINE_FIRMWARE_VERSION_BRANCH + ".");
                    return;
                }
                if (!currentFirmwareVersion.contains(REDPINE_FIRMWARE_VERSION_BRANCH)
                                && targetFirmwareVersion.contains(REDPINE_FIRMWARE_VERSION_BRANCH)) {
                    LOGGER.info("Gainspan unit cant be upgraded to " + REDPINE_FIRMWARE_VERSION_BRANCH);
                    return;
                }
            }
            // Unlike the list-based method, there is no family or human-interface check. "NA" is
            // compared with contentEquals, so only the exact uppercase text is excluded.
            if (needToDisplayCCLock && StringUtils.isNotBlank(ccFirmwareVersion) && !ccFirmwareVersion.contentEquals("NA")) {
                // The CC in-progress version and status are written onto the imported door, using
                // the same "v00.01.00." prefix.
                door.attributes().put(AccessPointAttribute.CC_FIRMWARE_VERSION_INPROGRESS, "v00.01.00." + ccFirmwareVersion);
                door.setCredentialCtrlFirmwareUpgradeStatus(FirmwareUpgradeStatus.INITIATED);
                AccessPointCommand command = new AccessPointCommand(accessPointId, CommandType.UPGRADE_CC_FIRMWARE, DsrUidGenerator.NO_UUID, targetFirmwareVersion, ccFirmwareVersion);
                command.setOta(otaCommand);
                commands.add(command);

                ArrayList<AccessPointAttribute> attributesToRead = new ArrayList<AccessPointAttribute>(Arrays.asList(AccessPointAttribute.CC_FIRMWARE_VERSION,
                                AccessPointAttribute.CC_HARDWARE_VERSION, AccessPointAttribute.CC_SERIAL_NUMBER));
                ArrayListDto<AccessPointAttribute> arrayListDto = new ArrayListDto(accessPointId, attributesToRead);
                AccessPointCommand commandReadAttribute = new AccessPointCommand(accessPointId, CommandType.READ_ATTRIBUTES, DsrUidGenerator.NO_UUID, false, arrayListDto);
                commandReadAttribute.setOta(otaCommand);
                commands.add(commandReadAttribute);
            }

            // The door's in-progress version and status are set, and commands are appended to the
            // list in the same order the list-based method queues them.
            if (needToDisplayLock && !targetFirmwareVersion.equalsIgnoreCase(currentFirmwareVersion)) {
                boolean isProxDesTableApplicable = false;
                door.getDoorAttributes().put(AccessPointAttribute.FIRMWARE_VERSION_INPROGRESS, targetFirmwareVersion);
                String serialNumber = door.getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);

                if (StringUtils.isNotEmpty(currentFirmwareVersion)
                                && SerialNumber.FirmwareVersionType.CURRENT == FIRMWARE.findFirmwareVersionType(currentFirmwareVersion)
                                && currentFirmwareVersion.length() >= 15) {
                    int version = Integer.parseInt(currentFirmwareVersion.substring(11, 15));
                    if (version >= 1943) {
                        isProxDesTableApplicable = true;
                        AccessPointCommand command = new AccessPointCommand(accessPointId, CommandType.GET_PROX_TABLE, DsrUidGenerator.NO_UUID);
                        command.setOta(otaCommand);
                        commands.add(command);
                    }
                }
                door.setFirmwareUpgradeStatus(FirmwareUpgradeStatus.INITIATED);
                AccessPointCommand command = new AccessPointCommand(accessPointId, CommandType.UPGRADE_FIRMWARE, DsrUidGenerator.NO_UUID, targetFirmwareVersion);
                command.setOta(otaCommand);
                commands.add(command);

                if (isProxDesTableApplicable) {
                    AccessPointCommand reApplyProxDescTable = new AccessPointCommand(accessPointId, CommandType.SET_PROX_TABLE, DsrUidGenerator.NO_UUID);
                    reApplyProxDescTable.setOta(otaCommand);
                    commands.add(reApplyProxDescTable);
                }

                AccessPointCommand readInitAttributeCommand = reInitCommands.getReadAttributesCommand(accessPointId, false, false);
                readInitAttributeCommand.setOta(otaCommand);
                commands.add(readInitAttributeCommand);
            }
            // Instead of the manager's wake-up command, this variant queues SET_LOCK_CONFIGURATION
            // carrying the caller's doorConfigItems, again unless engineering schedule mode is on.
            if (!isEngineeringScheduleMode()) {
                AccessPointDeviceSpecificCommandsDto deviceSpecificCommandsDto = new AccessPointDeviceSpecificCommandsDto();
                deviceSpecificCommandsDto.setAccessPointConfigItems(doorConfigItems);
                AccessPointCommand deviceSpecificCommand = new AccessPointCommand(door.getId(), CommandType.SET_LOCK_CONFIGURATION, DsrUidGenerator.NO_UUID, false,
                                deviceSpecificCommandsDto);
                deviceSpecificCommand.setOta(otaCommand);
                commands.add(deviceSpecificCommand);
            }
            // Every collected command is converted with Phase.INIT and messageIndex and stored on
            // the door in one step. If nothing qualified, an empty list is converted.
            door.updateCommandQueueMessages(commandQueueMessageConverter.toMessage(commands, Phase.INIT, messageIndex));
        } catch (UnknownIdentityException | AccessPointNotConfirmedException e) {
            LOGGER.warn(e);
        }
    }

    @Override
    public void upgradeAccessPointRadioFirmware(List<String> accessPointIds, String radioModel, String radioFirmware, String serverPort, String networkSSID,
                    String networkProfileName) {
        boolean otaCommand = true;
        if (radioModel.equals(RADIO_MODEL_GS2011) || radioModel.equals(RADIO_MODEL_REDPINE)) {
            for (String accessPointId : accessPointIds) {
                try {
                    RADIOLOGGER.info("RadioFirmwareUpgrade: Request received for upgrading radio firmware for accessPointId: " + accessPointId + " for firmware : "
                                    + radioFirmware);
                    doorEventInterface.updateRadioFirmwareUpgradeStatusForAccessPoint(accessPointId, RadioFirmwareUpgradeStatus.INITIATED);
                    RadioFirmwareUpgradeDto radioFirmwareUpgradeDto = new RadioFirmwareUpgradeDto(accessPointId, radioFirmware, serverPort, networkSSID);
                    // One UUID per access point links the upgrade command and its log fetch, and
                    // it appears in both log lines.
                    UUID requestId = UUID.randomUUID();
                    RADIOLOGGER.info("RadioFirmwareUpgrade: Adding UPGRADE_RADIO_FIRMWARE command for accessPointId: " + accessPointId + " for firmware : "
                                    + radioFirmware + " and request id: " + requestId);
                    AccessPointCommand<RadioFirmwareUpgradeDto> radioFirmwareUpgradeCommand = new AccessPointCommand<RadioFirmwareUpgradeDto>(accessPointId,
                                    CommandType.UPGRADE_RADIO_FIRMWARE, requestId, false,
                                    radioFirmwareUpgradeDto);
                    radioFirmwareUpgradeCommand.setOta(otaCommand);
                    sendAndUpdateAccessPointStatus(accessPointId, radioFirmwareUpgradeCommand, Phase.SENDEXPECT);

                    RADIOLOGGER.info("RadioFirmwareUpgrade: Adding FETCH_RADIO_LOGS command for accessPointId: " + accessPointId + " for firmware : "
                                    + radioFirmware + " and request id: " + requestId);
                    AccessPointCommand<RadioFirmwareUpgradeDto> fetchRadioFirmwareUpgradeCommand = new AccessPointCommand<RadioFirmwareUpgradeDto>(accessPointId,
                                    CommandType.FETCH_RADIO_LOGS, requestId, false,
                                    radioFirmwareUpgradeDto);
                    fetchRadioFirmwareUpgradeCommand.setOta(otaCommand);
                    sendAndUpdateAccessPointStatus(accessPointId, fetchRadioFirmwareUpgradeCommand, Phase.SENDEXPECT);
                } catch (UnknownIdentityException | AccessPointNotConfirmedException e) {
                    RADIOLOGGER.warn(e);
                }
            }
        }
        else if (radioModel.equals(RADIO_MODEL_GS1500)) {
            // The network profile is looked up once by name and shared by all access points in
            // this branch.
            NetworkProfile networkProfile = doorEventInterface.getNetworkConfigurationByName(networkProfileName);
            for (String accessPointId : accessPointIds) {
                try {
                    RADIOLOGGER.info("RadioFirmwareUpgrade: Request received for upgrading radio firmware for accessPointId: " + accessPointId + " for firmware : "
                                    + radioFirmware);
                    doorEventInterface.updateRadioFirmwareUpgradeStatusForAccessPoint(accessPointId, RadioFirmwareUpgradeStatus.INITIATED);
                    // This branch takes the SSID from the looked-up profile and attaches the whole
                    // profile, so the networkSSID parameter is not used here.
                    RadioFirmwareUpgradeDto radioFirmwareUpgradeDto = new RadioFirmwareUpgradeDto(accessPointId, radioFirmware, serverPort, networkProfile.getSsid());
                    radioFirmwareUpgradeDto.setNetworkProfile(networkProfile);
                    UUID requestId = UUID.randomUUID();
                    RADIOLOGGER.info("RadioFirmwareUpgrade: Adding UPGRADE_RADIO_FIRMWARE command for accessPointId: " + accessPointId + " for firmware : "
                                    + radioFirmware + " and request id: " + requestId);
                    AccessPointCommand<RadioFirmwareUpgradeDto> radioFirmwareUpgradeCommand = new AccessPointCommand<RadioFirmwareUpgradeDto>(accessPointId,
                                    CommandType.UPGRADE_RADIO_FIRMWARE, requestId, false,
                                    radioFirmwareUpgradeDto);
                    radioFirmwareUpgradeCommand.setOta(otaCommand);
                    sendAndUpdateAccessPointStatus(accessPointId, radioFirmwareUpgradeCommand, Phase.SENDEXPECT);

                    RADIOLOGGER.info("RadioFirmwareUpgrade: Adding FETCH_RADIO_LOGS command for accessPointId: " + accessPointId + " for firmware : "
                                    + radioFirmware + " and request id: " + requestId);
                    AccessPointCommand<RadioFirmwareUpgradeDto> fetchRadioFirmwareUpgradeCommand = new AccessPointCommand<RadioFirmwareUpgradeDto>(accessPointId,
                                    CommandType.FETCH_RADIO_LOGS, requestId, false,
                                    radioFirmwareUpgradeDto);
                    fetchRadioFirmwareUpgradeCommand.setOta(otaCommand);
                    sendAndUpdateAccessPointStatus(accessPointId, fetchRadioFirmwareUpgradeCommand, Phase.SENDEXPECT);
                } catch (UnknownIdentityException | AccessPointNotConfirmedException e) {
                    RADIOLOGGER.warn(e);
                }
            }
        }
    }

    @Override
    public void updateAccessPointRadioCertificate(List<String> accessPointIds, List<RadioCertificateUpdateDetail> radioCertificateUpdateList) {
        for (String accessPointId : accessPointIds) {
            try {

                // StringUtils.join uses each detail's toString, separated by ", ". The text is
                // only for the log lines.
                String certificateDetailString = StringUtils.join(radioCertificateUpdateList, ", ");
                RADIOLOGGER.info("RadioCertificateUpdate: Request received for updating radio certificate for accessPointId: " + accessPointId
                                + " with following details :" + certificateDetailString);
                Door door = doorRepository.getDoorById(accessPointId);

                // Saving before queuing means the INITIATED records exist by the time the update
                // command enters the queue.
                persistCertificateUpdateList(accessPointId, radioCertificateUpdateList, door);

                RadioCertificateUpdateDto radioCertificateUpdateDto = new RadioCertificateUpdateDto(accessPointId, radioCertificateUpdateList);
                UUID requestId = UUID.randomUUID();
                RADIOLOGGER.info("RadioCertificateUpdate: Adding UPDATE_RADIO_CERTIFICATE command for accessPointId: " + accessPointId
                                + " with following details :" + certificateDetailString + " and request id: " + requestId);

                AccessPointCommand<RadioCertificateUpdateDto> radioCertificateUpdateCommand = new AccessPointCommand<RadioCertificateUpdateDto>(accessPointId, CommandType.UPDATE_RADIO_CERTIFICATE, requestId,
                                false, radioCertificateUpdateDto);
                sendAndUpdateAccessPointStatus(accessPointId, radioCertificateUpdateCommand, Phase.SENDEXPECT);

                RADIOLOGGER.info("RadioCertificateUpdate: Adding FETCH_RADIO_LOGS command for accessPointId: " + accessPointId
                                + " with following details :" + certificateDetailString + " and request id: " + requestId);
                AccessPointCommand<RadioCertificateUpdateDto> fetchRadioFirmwareUpgradeCommand = new AccessPointCommand<RadioCertificateUpdateDto>(accessPointId, CommandType.FETCH_RADIO_LOGS,
                                requestId, false, radioCertificateUpdateDto);
                sendAndUpdateAccessPointStatus(accessPointId, fetchRadioFirmwareUpgradeCommand, Phase.SENDEXPECT);

            } catch (UnknownIdentityException e) {
                RADIOLOGGER.warn(e);
            }
            catch (AccessPointNotConfirmedException e) {
                RADIOLOGGER.warn(e);
            }
        }

    }

    /**
     * Builds one INITIATED RadioCertificateUpdate per detail, tied to the door, file and alias.
     * The set drops entries whose equals matches, and the whole set is saved in one repository
     * call.
     */
    private void persistCertificateUpdateList(String accessPoint, List<RadioCertificateUpdateDetail> radioCertificateUpdateList, Door door) {
        Set<RadioCertificateUpdate> radioCertificateDetails = new HashSet<RadioCertificateUpdate>();
        for (RadioCertificateUpdateDetail radioCertificateUpdateDetail : radioCertificateUpdateList) {
            RadioCertificateUpdate radioCertificateUpdate = RadioCertificateUpdate.createRadioCertificateUpdate(door, radioCertificateUpdateDetail.getCertificateFile(),
                            radioCertificateUpdateDetail.getAliasInRadio(), RadioCertificateUpdateStatus.INITIATED);
            radioCertificateDetails.add(radioCertificateUpdate);
        }
        doorRepository.saveRadioCertificateUpdateDetails(accessPoint,radioCertificateDetails);
        return;

    }

    @Override
    public void sendAndUpdateAccessPointStatus(String doorId, AccessPointCommand command) {
        // The command is handed to the sender first, and only then is the door's queue verified.
        // The overload below does the same with an explicit phase.
        sender.sendMessage(command);
        doorEventInterface.verifyQueue(doorId);
    }

    @Override
    public void sendAndUpdateAccessPointStatus(String doorId, AccessPointCommand command, Phase phase) {
        sender.sendMessage(command, phase);
        doorEventInterface.verifyQueue(doorId);
    }

    @Override
    public void sendAndUpdateAccessPointStatusList(List<AccessPointCommand> commands, Phase phase) {
        // Each command goes to its own access point id, so one list may cover several doors.
        // verifyQueue runs once per command, and an empty list does nothing.
        commands.forEach(cmd -> sendAndUpdateAccessPointStatus(cmd.getAccessPointId(), cmd, phase));
    }

    @Override
    public void setDateTime(String doorId, Date date) {
        // A null date is rejected before anything is queued.
        if (date == null) {
            throw new UnknownValueException("null", "Not allowed to set null date to access point.");
        }
        // The date travels as epoch milliseconds in a LongDto. No response is awaited.
        LongDto longDto = new LongDto(doorId, date.getTime());
        AccessPointCommand<LongDto> command =
                new AccessPointCommand(doorId,
                        CommandType.SET_TIME,
                        DsrUidGenerator.NO_UUID,
                        false,
                        longDto);
        sendAndUpdateAccessPointStatus(doorId, command);
    }

    @Override
    public Date getDateTime(String doorId) throws CommandTimeoutException {
        CommandCallback commandCallback = commandCallbackAdministrator.createDsrEvent();
        CommandCallbackListener<Date> listener = commandCallbackAdministrator.createDsrEventListener(commandCallback);

        Date timeout = createTimeoutDate(getDateWaitTime);
        AccessPointCommand<BaseDto> command =
                new AccessPointCommand(doorId,
                        CommandType.GET_TIME,
                        DsrUidGenerator.NO_UUID,
                        false,
                        new BaseDto(doorId),
                        timeout,
                        commandCallback.id());
        sendAndUpdateAccessPointStatus(doorId, command);

        if (!listener.waitForCommand(getDateWaitTime)) {
            throw new CommandTimeoutException("Timeout fetching time, waited for " + getDateWaitTime + " ms");
        }

        CommandResult<Date> response = listener.getResponse();

        if (response.getCode() != CommandResponseCode.SUCCESS) {
            throw new CommandTimeoutException("Timeout fetching time, waited for " + getDateWaitTime + " ms");
        }

        return response.getResult();
    }

    @Override
    public void reset(String doorId) {
        // RESET carries neither payload nor expiry, and the method does not wait for a result.
        AccessPointCommand command =
                new AccessPointCommand(doorId,
                        CommandType.RESET,
                        DsrUidGenerator.NO_UUID,
                        false);
        sendAndUpdateAccessPointStatus(doorId, command);
    }

    /**
     * The expiry is the current wall-clock time plus timeOut ms; an int wait time is widened to
     * long. Example: now = 1000000 and timeOut = 10000 give 1010000.
     */
    private Date createTimeoutDate(long timeOut) {
        long currentTimeStamp = new Date().getTime();
        return new Date(currentTimeStamp + timeOut);
    }

    public void setCommandCallbackAdministrator(CommandCallbackAdministrator commandCallbackAdministrator) {
        this.commandCallbackAdministrator = commandCallbackAdministrator;
    }

    /**
     * Must be called before any mains-powered pulseOpen, or the expiry and the wait both start
     * from 0.
     */
    public void setPulseOpenWaitTime(int pulseOpenWaitTime) {
        this.pulseOpenWaitTime = pulseOpenWaitTime;
    }

    /**
     * Overrides the 10000 ms default used for lock and unlock expiries.
     */
    public void setLockUnlockWaitTime(int lockUnlockWaitTime) {
        this.lockUnlockWaitTime = lockUnlockWaitTime;
    }

    /**
     * Overrides the 10000 ms default that getDateTime uses both as expiry and as wait.
     */
    public void setGetDateWaitTime(int getDateWaitTime) {
        this.getDateWaitTime = getDateWaitTime;
    }

    public void setSender(SetTransactionDataHandler sender) {
        this.sender = sender;
    }

    public void setDoorEventInterface(DoorEventInterface doorEventInterface) {
        this.doorEventInterface = doorEventInterface;
    }

    public void setReInitCommands(AccessPointReInitCommandsManager reInitCommands) {
        this.reInitCommands = reInitCommands;
    }

    public void setDoorRepository(DoorRepository doorRepository) {
        this.doorRepository = doorRepository;
    }

    public void setCommandQueueMessageConverter(CommandQueueMessageConverter<AccessPointCommand, CommandQueueMessage> commandQueueMessageConverter) {
        this.commandQueueMessageConverter = commandQueueMessageConverter;
    }


    @Override
    public void turnOnOffActivityIndicator(List<String> accessPointIds, String indicatorValue) {
        for (String accessPointId : accessPointIds) {
            try {
                String currentFirmwareVersion = doorEventInterface.getAccessPoint(accessPointId).getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
                String serialNumber = doorEventInterface.getAccessPoint(accessPointId).getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
                if (SerialNumber.FirmwareVersionType.CURRENT == FIRMWARE.findFirmwareVersionType(currentFirmwareVersion) && FIRMWARE.isFirmwareApplicableForOnOffActivityIndicator(currentFirmwareVersion, serialNumber)) {
                    boolean indicatorOnOff = Boolean.parseBoolean(indicatorValue);
                    ReaderProxDescriptor pdtTable = doorEventInterface.getProxDescriptorListForAccessPoint(accessPointId);
                    pdtTable = SargentProxDescriptorParser.turnOnOffActivityIndicator(pdtTable, indicatorOnOff);
                    doorEventInterface.updateProxDescriptorListForAccessPoint(pdtTable);
                    AccessPointCommand reApplyProxDescTable = new AccessPointCommand(accessPointId, CommandType.SET_PROX_TABLE, DsrUidGenerator.NO_UUID);
                    sendAndUpdateAccessPointStatus(accessPointId, reApplyProxDescTable);
                }
            } catch (UnknownIdentityException | AccessPointNotConfirmedException | FirmwareException e) {
                // A FirmwareException from the firmware checks is caught alongside the identity
                // errors, and only its message is logged.
                LOGGER.warn(e.getMessage());
            }
        }
    }

    @Override
    public void processNvramImageOnSelectedAccessPoints(List<String> accessPointIds, String filePath) {
        for (String accessPointId : accessPointIds) {
            try {
                try {
                    List<CommandType> listCommandType = new ArrayList<CommandType>();
                    listCommandType.add(CommandType.NVRAM_IMAGE_BACKUP);
                    if (!doorEventInterface.isAlreadyCommandExists(accessPointId, listCommandType, null, null)) {
                        NvramImageBackupDto nvramImageBackupDto = new NvramImageBackupDto(accessPointId, filePath, null);
                        // The backup command carries the file path in its NvramImageBackupDto and
                        // is queued without a phase.
                        AccessPointCommand reApplyProxDescTable = new AccessPointCommand(accessPointId, CommandType.NVRAM_IMAGE_BACKUP, DsrUidGenerator.NO_UUID, false, nvramImageBackupDto);
                        sendAndUpdateAccessPointStatus(accessPointId, reApplyProxDescTable);
                    }
                } catch (UnknownIdentityException e) {
                    LOGGER.warn(e.getMessage());
                }
                catch (Exception ex) {
                    LOGGER.warn(ex.getMessage());
                }
            } finally {
                // Do nothing.
            }
        }
    }

    @Override
    public void setNetworkConfigurationForSelectedAccessPoints(List<String> accessPointIds, NetworkConfigurationDetailDto networkConfigDto) {
        for (String accessPointId : accessPointIds) {
            try {
                NetworkConfigurationDetailDto radioDetailDto = new NetworkConfigurationDetailDto(accessPointId, networkConfigDto.getNetworkProfile(),
                                networkConfigDto.getNetworkConfiguration());
                List<CommandType> listCommandType = new ArrayList<CommandType>();
                listCommandType.add(CommandType.NETWORK_CONFIGURATION);
                if (!doorEventInterface.isAlreadyCommandExists(accessPointId, listCommandType, null, null)) {
                    // Store config items 212 and 213 when the device supports them
                    if(isCertValidationAndAnonyIdSupported(accessPointId,radioDetailDto)) {
                        Set<AccessPointConfigItem> doorConfigItems = new HashSet<AccessPointConfigItem>();
                        // The two flags are stored as text "1" or "0". Example: validateServerCert
                        // true and useAnonIdentity false give "1" for item 212 and "0" for item
                        // 213.
                        int certValidationValue = radioDetailDto.getNetworkProfile().isValidateServerCert() ? 1 : 0;
                        int anonyModeValue = radioDetailDto.getNetworkProfile().isUseAnonIdentity() ? 1 : 0;
                        doorConfigItems.add(new AccessPointConfigItem(accessPointId, configItemDefinitionDAO.getConfigItemDefinitionByCode(212), "" + certValidationValue));
                        doorConfigItems.add(new AccessPointConfigItem(accessPointId, configItemDefinitionDAO.getConfigItemDefinitionByCode(213), "" + anonyModeValue));
                        // The config items are stored before the network command is queued.
                        doorRepository.updateDoorConfigItems(accessPointId, doorConfigItems);
                    }
                    AccessPointCommand networkConfigurationUpdate = new AccessPointCommand(accessPointId,CommandType.NETWORK_CONFIGURATION,DsrUidGenerator.NO_UUID,false,radioDetailDto);
                    sendAndUpdateAccessPointStatus(accessPointId, networkConfigurationUpdate, Phase.INIT);
                }
            }catch (Exception e) {
                LOGGER.error("NetworkConfiguration: Getting error while applying nertworkConfiguration for accesspointId: "+accessPointId+", cause:" +e.getMessage(),e);
            }
        }
    }

    @Override
    public boolean isEngineeringScheduleMode() {
        return engineeringScheduleMode;
    }

    @Override
    public void setEngineeringScheduleMode(boolean engineeringScheduleMode) {
        this.engineeringScheduleMode = engineeringScheduleMode;
    }

    @Override
    public void upgradeAccessPointDpacRadioFirmware(List<String> accessPointIds, String radioModelDpac, String targetControllerFirmware, String dpacControllerFirmware,
                    DpacFirmwareDetails dpacFirmwareDetails) {
        String targetControllerFirmwareTemp = null;
        String dpacControllerFirmwareTemp = null;
        for (String accessPointId : accessPointIds) {
            try {
                // Resetting the temporary versions at the top of each pass keeps the suffix chosen
                // for one access point from carrying over to the next.
                targetControllerFirmwareTemp = null;
                dpacControllerFirmwareTemp = null;
                Door door = doorRepository.getDoorById(accessPointId);
                String currentFirmwareVersion = door.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
                LOGGER.error("CurrentFirmwareVersion "+currentFirmwareVersion);
                // A current version containing "_hx" makes both controller versions get the same
                // suffix. Example: "X" becomes "X_hx"; otherwise both are passed on unchanged.
                if(currentFirmwareVersion.indexOf("_hx")!=-1) {
                    LOGGER.error("When inside hx locks ");
                    targetControllerFirmwareTemp = targetControllerFirmware+"_hx";
                    dpacControllerFirmwareTemp = dpacControllerFirmware+"_hx";
                    LOGGER.error("targetControllerFirmware "+targetControllerFirmware);
                    LOGGER.error("dpacControllerFirmware "+dpacControllerFirmware);
                }
                else {
                    LOGGER.error("When inside non hx locks ");
                    targetControllerFirmwareTemp = targetControllerFirmware;
                    dpacControllerFirmwareTemp = dpacControllerFirmware;
                    LOGGER.error("targetControllerFirmware "+targetControllerFirmware);
                    LOGGER.error("dpacControllerFirmware "+dpacControllerFirmware);
                }
                LOGGER.error("TargetControllerFirmwareTemp "+targetControllerFirmwareTemp);
                LOGGER.error("Special ControllerFirmwareTemp "+dpacControllerFirmwareTemp);
                RADIOLOGGER.info("DpacRadioFirmwareUpgrade: Request received for upgrading dpac radio firmware for accessPointId: " + accessPointId);
                doorEventInterface.updateRadioFirmwareUpgradeStatusForAccessPoint(accessPointId, RadioFirmwareUpgradeStatus.INITIATED);
                doorEventInterface.updateFirmwareUpgradeStatusForAccessPoint(accessPointId, FirmwareUpgradeStatus.INITIATED);

                EnumMap<AccessPointAttribute, String> attributeMap = new EnumMap<>(AccessPointAttribute.class);
                // The in-progress version recorded is the DPAC controller version, including any
                // suffix.
                attributeMap.put(AccessPointAttribute.FIRMWARE_VERSION_INPROGRESS, dpacControllerFirmwareTemp);
                doorEventInterface.updateDoorAttributes(accessPointId, attributeMap);

                UUID requestId = UUID.randomUUID();
                RADIOLOGGER.info("DpacRadioFirmwareUpgrade: Adding DPAC_FIRMWARE_UPGRADE command for accessPointId: " + accessPointId + " and request id: " + requestId);
                DpacRadioFirmwareUpgradeDto upgradeDto = new DpacRadioFirmwareUpgradeDto(accessPointId, dpacFirmwareDetails,dpacControllerFirmwareTemp,targetControllerFirmwareTemp);
                AccessPointCommand<DpacRadioFirmwareUpgradeDto> radioFirmwareUpgradeCommand = new AccessPointCommand<DpacRadioFirmwareUpgradeDto>(accessPointId,
                        CommandType.DPAC_FIRMWARE_UPGRADE, requestId, false, upgradeDto);
                // The read-attributes and wake-up commands are queued after the upgrade command.
                sendAndUpdateAccessPointStatus(accessPointId, radioFirmwareUpgradeCommand, Phase.EMERGENCY);

                sendAndUpdateAccessPointStatus(accessPointId, reInitCommands.getReadAttributesCommand(accessPointId, false, false));
                AccessPointCommand lockConfigurationCommand = reInitCommands.getWakeUpConfigItemsAfterFwUpgrade(accessPointId);
                sendAndUpdateAccessPointStatus(accessPointId, lockConfigurationCommand);
            } catch (UnknownIdentityException | AccessPointNotConfirmedException e) {
                RADIOLOGGER.warn(e);
            }
        }
    }

    @Override
    public void upgradeAccessPointReaderFirmware(List<Pair<ReaderFirmwareInfo, ReaderFirmwareUpgradeConfig>> readerFirmwareUpgradeConfig) {
        READERLOGGER.info("readerFirmwareUpgradeConfig: "+JsonUtil.toIndentedJson(readerFirmwareUpgradeConfig, "Unable to deserialize"));
        if (readerFirmwareUpgradeConfig == null) {
            return;
        }

        for (Pair<ReaderFirmwareInfo, ReaderFirmwareUpgradeConfig> accessPointDetails : readerFirmwareUpgradeConfig) {

            if (accessPointDetails == null
                            || accessPointDetails.getLeft() == null
                            || accessPointDetails.getRight() == null
                            || accessPointDetails.getRight().getReaderFirmwareUpgradeExecutions() == null
                            || accessPointDetails.getRight().getReaderFirmwareUpgradeExecutions().getReaderFirmwareUpgradeExecution() == null
                            || accessPointDetails.getRight().getReaderFirmwareUpgradeExecutions().getReaderFirmwareUpgradeExecution().isEmpty()) {
                String msg = "NULL alert: Either a required object is null, or a list is empty: "+JsonUtil.toIndentedJson(accessPointDetails, "Unable to deserialize");
                LOGGER.warn(msg);
                READERLOGGER.warn(msg);
                continue;
            }

            try {
                String accessPointId = accessPointDetails.getLeft().getAccessPointId();
                ReaderFirmwareInfo readerFirmwareInfo = accessPointDetails.getLeft();
                ReaderFirmwareUpgradeConfig upgradeConfig = accessPointDetails.getRight();
                ReaderFirmwareUpgradeDto readerFirmwareUpgradeDto = new ReaderFirmwareUpgradeDto(readerFirmwareInfo, upgradeConfig);

                String firmwareVersion = doorEventInterface.getAccessPoint(accessPointId).getDoorFirmware();
                doorEventInterface.updateReaderFirmwareStatusForAccessPoint(accessPointId, ReaderFirmwareUpgradeStatus.INITIATED);
                UUID requestId = UUID.randomUUID();
                AccessPointCommand<ReaderFirmwareUpgradeDto> command =
                                new AccessPointCommand<ReaderFirmwareUpgradeDto>(accessPointId, CommandType.READER_HID_FIRMWARE_UPGRADE, requestId, false, readerFirmwareUpgradeDto);
                // The detail status is cleared just before the upgrade command is queued.
                doorEventInterface.updateReaderFirmwareDetailsStatusForAccessPoint(command.getAccessPointId(), "");
                sendAndUpdateAccessPointStatus(accessPointId, command, Phase.SENDEXPECT);
                // The version read is added only when no READER_HID_READ_ATTRIBUTES command
                // already exists in Phase.SENDEXPECT. Only the first command of the list the
                // manager returns is queued, so that list must not be empty.
                if (!doorEventInterface.isAlreadyCommandExists(accessPointId, Arrays.asList(CommandType.READER_HID_READ_ATTRIBUTES), Phase.SENDEXPECT, null)) {
                    List<AccessPointCommand> accessPointCommand = reInitCommands.getFetchAndReadReaderVersionCommand(accessPointId, false, true);
                    sendAndUpdateAccessPointStatus(accessPointId, accessPointCommand.get(0), Phase.SENDEXPECT);
                }
            } catch (UnknownIdentityException | AccessPointNotConfirmedException e) {
                LOGGER.warn(e);
                READERLOGGER.warn(e);
            }
        }
    }

    /**
     * DES_FIRE_MOBILE looks for the DESFire EV1 PACS record; any other card type looks for the
     * SEOS application record. A found DESFire record is moved to the end, while a found SEOS
     * record stays in place. A missing record is created with the current list size as its slot
     * and appended. Slots are then renumbered, and the rebuilt table is saved, applied and read
     * back.
     */
    private void updtePDTBasedOnCardType(String accessPointId, String firmware, ReaderCardType readerCardType) {

        ReaderProxDescriptor existingProxDescriptorTable = doorEventInterface.getProxDescriptorListForAccessPoint(accessPointId);

        List<ProxDescriptorTableRecord> convertedTableRecordList = SargentProxDescriptorParser.getDescriptorMap(existingProxDescriptorTable);
        ProxDescriptorTableRecord requiredDes = null;
        for(int i=0;i<convertedTableRecordList.size();i++) {
            if(ReaderCardType.DES_FIRE_MOBILE.equals(readerCardType)) {
                if(ProxReaderCardType.PROXREADERCARDTYPE_MIFARE_DESFIRE_EV1.equals(convertedTableRecordList.get(i).getCardType()) && ProxReaderCardDataType.PROXREADERCARDDATATYPE_PACS.equals(convertedTableRecordList.get(i).getCardDataType())) {
                    requiredDes = convertedTableRecordList.get(i);
                    break;
                }
            }
            else {
                if(ProxReaderCardType.PROXREADERCARDTYPE_SEOS_H1030_X.equals(convertedTableRecordList.get(i).getCardType()) && ProxReaderCardDataType.PROXREADERCARDDATATYPE_APPLICATION.equals(convertedTableRecordList.get(i).getCardDataType())) {
                    requiredDes = convertedTableRecordList.get(i);
                    break;
                }
            }
        }
        if(requiredDes!=null) {
            //modify the slot position
            if(ReaderCardType.DES_FIRE_MOBILE.equals(readerCardType)) {
                // remove(Object) takes out the first element equal to the found record, and add
                // appends it, which puts it last.
                convertedTableRecordList.remove(requiredDes);
                convertedTableRecordList.add(requiredDes);
            }
        }
        else {
            //create a new record
            if(ReaderCardType.DES_FIRE_MOBILE.equals(readerCardType)) {
                // The current size is the slot of a record appended at the end. Example: with 3
                // records, the new record gets slot 3.
                requiredDes = SargentProxDescriptorParser.getDesfireCardEV1_PAC(convertedTableRecordList.size());
            }
            else {
                requiredDes = SargentProxDescriptorParser.getSeosCardApplication(convertedTableRecordList.size());;
            }
            convertedTableRecordList.add(requiredDes);
        }
        //Once done, reorder the descriptors and set slotnumber
        for(int i=0;i<convertedTableRecordList.size();i++) {
            convertedTableRecordList.get(i).setSlotNumber(i);
        }
        // now call update and do the necessary
        AccessPointProxDescriptorDetails updatedProxDescriptorTable = null;
        // On a FirmwareException the stack trace is printed, and updatedProxDescriptorTable stays
        // null when it is passed on.
        try {
            updatedProxDescriptorTable = SargentProxDescriptorParser.parseProxDescriptorTable(convertedTableRecordList, firmware, false);
        } catch (FirmwareException e) {
            e.printStackTrace();
        }
        ReaderProxDescriptor updatedProxDescriptor = SargentProxDescriptorParser.convertToReaderProxDescriptor(updatedProxDescriptorTable);

        // The rebuilt table is formed from records alone, so these three flags are copied from the
        // existing table to keep the activity indicator, BLE and twist-and-go settings.
        updatedProxDescriptor.setActivityindicator(existingProxDescriptorTable.isActivityindicator());
        updatedProxDescriptor.setBlesupported(existingProxDescriptorTable.isBlesupported());
        updatedProxDescriptor.setTwistandgo(existingProxDescriptorTable.isTwistandgo());
        if (updatedProxDescriptor != null) {
            updatedProxDescriptor.setId(accessPointId);
            doorEventInterface.updateProxDescriptorListForAccessPoint(updatedProxDescriptor);
            // SET_PROX_TABLE is queued before GET_PROX_TABLE, so the table read back comes after
            // the one just applied. Both are marked OTA and sent in Phase.INIT.
            AccessPointCommand reApplyProxDescTable = new AccessPointCommand(accessPointId, CommandType.SET_PROX_TABLE, DsrUidGenerator.NO_UUID);
            reApplyProxDescTable.setOta(true);
            sendAndUpdateAccessPointStatus(accessPointId, reApplyProxDescTable, Phase.INIT);
            // reread prox description table
            AccessPointCommand command = new AccessPointCommand(accessPointId, CommandType.GET_PROX_TABLE, DsrUidGenerator.NO_UUID);
            command.setOta(true);
            sendAndUpdateAccessPointStatus(accessPointId, command, Phase.INIT);
        }
    }

    /**
     * Checks whether server certificate validation and anonymous identity (config items 212 and 213) can be set on the access point.
     *
     * @param accessPointId * Access point Id
     * @param radioDetailDto * network configuration to be applied
     * @return true if config items 212 and 213 are supported for this access point and configuration
     */
    private boolean isCertValidationAndAnonyIdSupported(String accessPointId, NetworkConfigurationDetailDto radioDetailDto) {
        boolean isValid = false;
        String firmwareVersion;
        try {
            WirelessSecurityDisplayType securityType = radioDetailDto.getNetworkProfile().getSecurityType();
            // Only when all SSIDs are changed in WPA or WPA2 Enterprise PEAP mode.
            if (NetworkConfigurationsToBeChanged.SSID_ALL.equals(radioDetailDto.getNetworkConfiguration())
                            && (WirelessSecurityDisplayType.WPA_2_ENTERPRISE_PEAP == securityType || WirelessSecurityDisplayType.WPA_ENTERPRISE_PEAP == securityType)) {
                String internalSerialNumber = doorEventInterface.getAccessPoint(accessPointId).getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
                // Only devices whose serial number has G or H as 12th symbol
                if (internalSerialNumber != null && internalSerialNumber.length() >= 12
                                && (internalSerialNumber.charAt(11) == 'G' || internalSerialNumber.charAt(11) == 'H')) {
                    firmwareVersion = doorEventInterface.getAccessPoint(accessPointId).getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
                    // Characters 11 to 14 are parsed as an integer. Below 2458 gives false, and
                    // 2458 or more gives true. An empty or null firmware version also gives true.
                    // Example: "2400" gives false, and "2458" gives true.
                    if (StringUtils.isNotEmpty(firmwareVersion)
                                    && Integer.parseInt(firmwareVersion.substring(11, 15)) < FIRMWARE_SUPPORTS_NW_CERT_VALIDATION_AND_ANONY_IDENTITY) {
                        isValid = false;
                    }
                    else {
                        isValid = true;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("NetworkConfiguration: Not able to do validation of 212 & 213 config item for accesspointId " + accessPointId + ", cause:" + e.getMessage(),
                            e);
        }
        // Stays false unless every condition above was met.
        return isValid;
    }

    @Override
    public void upgradeAccessPointReaderFile(List<Pair<ReaderFirmwareInfo, ReaderFirmwareUpgradeExecution>> readerFirmwareUpgradeExecution) {

    }

    /**
     * This method returns true if the specified serial number or the controller firmware version support Credential controller firmware upgrade.
     *
     * @param serialNumber * serial number
     * @param firmwareVersion * Controller firmware version
     * @return returns true if the specified serial number or the controller firmware version support Credential controller firmware upgrade.
     */
    @Override
    public boolean humanInterfaceCredentialControllerCheck(String serialNumber, String firmwareVersion) {

        // The controller build number is checked first. Only when it is below the FirmwareVersion
        // threshold does the serial-number check decide. The firmware version must be non-null and
        // at least 15 characters long, or getControllerFwVersion throws.
        if (getControllerFwVersion(firmwareVersion) >= FirmwareVersion.getFirmwareSupportsHardwareOptionsMfg()) {

            return true;

        }
        return HumanInterface.islockHumanInterfaceCredentialControllerType(serialNumber);
    }

    /**
     * substring(11, 15) covers characters 11 to 14, because the end index is exclusive. Example:
     * if those four characters are "2001", the result is 2001. Non-digits throw
     * NumberFormatException, and a string shorter than 15 characters throws
     * StringIndexOutOfBoundsException.
     */
    public static int getControllerFwVersion(String firmware) {
        return Integer.parseInt(firmware.substring(11, 15));
    }

}
