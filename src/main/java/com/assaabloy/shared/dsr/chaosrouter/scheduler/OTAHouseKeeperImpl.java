/*
 * Schedules housekeeping work for access points (doors) when the service runs as an OTA tool: it
 * queues INIT and STATUS command batches, starts automatic firmware upgrades, and rewrites the
 * scheduler config items of battery-powered doors. The settings that drive all of this (wake-up
 * periods, target firmware versions, the auto-upgrade flag and engineering mode) are static fields
 * shared by every instance. readScheduleFromOTAConfig refreshes them from otaconfig.xml under
 * DSR_HOME, and the upgrade path re-reads that file before each automatic upgrade. A separate
 * bulk-import path builds queue messages directly on an imported door, giving them consecutive
 * message indexes, instead of sending them through the queue client.
 */
package com.assaabloy.shared.dsr.chaosrouter.scheduler;

import com.assaabloy.shared.dsr.chaosrouter.accesspoint.AccessPointCommandServiceInterface;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.AccessPointReInitCommandsManager;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageConverter;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageRepository;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.QueueClient;
import com.assaabloy.shared.dsr.model.dto.LongDto;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.ImportedDoor;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AlarmDefinition;
import com.assaabloy.shared.dsr.model.internal.config.DefaultConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.DefaultFilter;
import com.assaabloy.shared.dsr.model.internal.config.SystemConfigDefinition;
import com.assaabloy.shared.dsr.model.util.DsrUidGenerator;
import com.assaabloy.shared.dsr.modules.DoorRepository;
import com.assaabloy.shared.dsr.sargent.hid.HidFileUtil;
import com.assaabloy.shared.dsr.sargent.r3.FIRMWARE;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.stg.dsr.file.XMLTransformationException;
import com.assaabloy.stg.dsr.file.XMLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class OTAHouseKeeperImpl implements HouseKeeper {

    private static final Logger LOGGER = LogManager.getLogger(OTAHouseKeeperImpl.class);
    /**
     * Static settings start with the defaults from the static block and are overwritten by
     * readScheduleFromOTAConfig whenever the matching Environment element exists; a missing
     * element keeps the previous value.
     */
    private static Integer wakeUpBefore;
    private static Integer wakeUpAfter;
    /**
     * The three firmware version targets stay null until the config file supplies them.
     */
    private static String sxpxfirmwareVersion;
    private static String wififirmwareVersion;
    private static String ccWififirmwareVersion;
    /**
     * Defaults to false, so no automatic upgrade is queued until the config sets this flag to
     * true.
     */
    private static boolean autoFwUpgradeFlag;
    private static boolean engineeringScheduleMode;

    /**
     * Receives every command batch produced here, each tagged with the Phase chosen by the send
     * helpers.
     */
    private QueueClient<AccessPointCommand> queueClient;
    private DoorRepository doorRepository;
    private CommandQueueMessageRepository commandQueueMessageRepository;

    private AccessPointReInitCommandsManager reInitCommandsManager;
    /**
     * Markers and file suffixes used by getFirmwareFileName; for example, a required version "B"
     * on a non-pfm px lock gives "B_px.bin".
     */
    private static final String PFM_TYPE_FIRMWARE_VERSION = "pfm";
    private static final String IN120_FIRMWARE_FILENAME = "image.bin";
    private static final String HX_TYPE_FIRMWARE_VERSION = "hx";
    private static final String PX_TYPE_FIRMWARE_VERSION = "px";
    private static final String SX_TYPE_FIRMWARE_VERSION = "sx";
    private static final String FIRMWARE_PX_PFM = "_px_pfm.bin";
    private static final String FIRMWARE_SX_PFM = "_sx_pfm.bin";
    private static final String FIRMWARE_PX = "_px.bin";
    private static final String FIRMWARE_SX = "_sx.bin";
    private static final String FIRMWARE_HX_PFM = "_pfm.bin";
    private static final String FIRMWARE_HX = ".bin";
    private static final String NA = "NA";

    /**
     * Door config item codes for scheduler period (116) and scheduler type (114); the list below
     * holds both so repository lookups fetch only these items.
     */
    private static final Integer CONFIGITEM_SCHEDULER_PERIOD = 116;
    private static final Integer CONFIGITEM_SCHEDULER_TYPE = 114;
    private static final List<Integer> WAKE_UP_CONFIG_CODELIST = new ArrayList<>();

    static {
        // Defaults used until the config overrides them: 15 is the period used before an upgrade
        // and 1440 the period written after it.
        OTAHouseKeeperImpl.wakeUpBefore = 15;
        OTAHouseKeeperImpl.wakeUpAfter = 1440;
        WAKE_UP_CONFIG_CODELIST.add(CONFIGITEM_SCHEDULER_TYPE);
        WAKE_UP_CONFIG_CODELIST.add(CONFIGITEM_SCHEDULER_PERIOD);
    }

    private static final String ENVIRONMENT_TAG = "Environment";
    private static final String VALUE = "value";
    /**
     * Only the "value" attribute of each Environment element is requested.
     */
    private static final List<String> MD_ATTRIBUTES = Arrays.asList(VALUE);
    private static final String SIMPLE = "1";
    private static final String DSR_HOME = "DSR_HOME";
    /**
     * Read once at class load; System.getenv returns null when the variable is not set.
     */
    private static final String DSR_HOME_DIRECTORY = System.getenv(DSR_HOME);
    public static final String CREDENTIAL_CONTROLLER_FILE_PREFIX = "dpimage_v";
    private static final String FILE_SEPRATOR = "\\";
    /**
     * 9 is the length of CREDENTIAL_CONTROLLER_FILE_PREFIX, so a name that begins with the prefix
     * yields the text that follows it.
     */
    public static final int CREDENTIAL_CONTROLLER_VERSION_START_INDEX = 9;

    private static final String DSR_FIRMWARE_ROOT_LOCATION_IN120 = "dsr.firmware.root.location.in120";

    private AccessPointCommandServiceInterface accessPointCommandService;
    /**
     * Set through the setter rather than the constructor, and needed before getBulkImportCommands
     * runs.
     */
    private CommandQueueMessageConverter<AccessPointCommand, CommandQueueMessage> commandQueueMessageConverter;

    /**
     * Only a dsrType of "OTA" (any case) loads the config eagerly and passes engineering mode to
     * the command service; any other type leaves the static defaults in place.
     */
    public OTAHouseKeeperImpl(QueueClient<AccessPointCommand> queueClient,
            CommandQueueMessageRepository commandQueueMessageRepository, DoorRepository doorRepository,
            AccessPointReInitCommandsManager reInitCommandsManager, String dsrType,
            AccessPointCommandServiceInterface accessPointCommandService) {
        this.queueClient = queueClient;
        this.commandQueueMessageRepository = commandQueueMessageRepository;
        this.doorRepository = doorRepository;
        this.reInitCommandsManager = reInitCommandsManager;
        this.accessPointCommandService = accessPointCommandService;
        if ("OTA".equalsIgnoreCase(dsrType)) {
            LOGGER.warn(" OTAHouseKeeperImpl is initiated, DSR installed as OTA Tool !!");
            readScheduleFromOTAConfig();
            accessPointCommandService.setEngineeringScheduleMode(engineeringScheduleMode);
        }
    }

    @Override
    public void enqueHouseKeepingForAccessPoints(long repeatInterval, int maxNumberOfAccessPoints) {
        // The repository chooses the due access points, limited by the given interval and maximum;
        // each is then handled one at a time.
        Collection<String> allAccessPoints = doorRepository
                .getAccessPointsTriggeredForHouseKeeping(repeatInterval, maxNumberOfAccessPoints);
        for (String ap : allAccessPoints) {
            enqueHouseKeepingForAccessPoint(ap);
        }
    }

    @Override
    public void enqueHouseKeepingForAccessPoints(List<String> accessPointIds) {
        for (String ap : accessPointIds) {
            enqueHouseKeepingForAccessPoint(ap);
        }
    }

    @Override
    public void enqueHouseKeepingForAccessPoint(String accessPointId) {

        // An access point that already has housekeeping queued is skipped entirely, so repeated
        // triggers do not stack duplicate batches.
        if (!commandQueueMessageRepository.isAccessPointScheduledForHouseKeeping(accessPointId)) {
            // INIT commands are sent before the STATUS commands, and the current engineering mode
            // shapes which housekeeping commands are built.
            List<AccessPointCommand> houskeepingCommands = reInitCommandsManager
                    .getOTAHouskeepingCommands(accessPointId, engineeringScheduleMode);
            sendInitMessage(houskeepingCommands);

            List<AccessPointCommand> statusCommands = new ArrayList<>();
            // Status commands are requested with the flag set to true here, while
            // confirmAccessPoint and enqueStatusForAccessPoint pass false.
            statusCommands.addAll(reInitCommandsManager.getStatusCommands(accessPointId, true));
            sendStatusMessage(statusCommands);
            // Battery-powered doors are not upgraded here; enqueDisconnectForAccessPoint triggers
            // the automatic upgrade for any door.
            if (!doorRepository.getDoorTypeByDoorId(accessPointId).isDoorTypeBatteryPowered()) {
                // Start firmware upgrade right away for locks that are not battery powered
                enqueueFirmwareUpgradeAutomatically(accessPointId);
            }
        }
    }

    @Override
    public void confirmAccessPoint(String accessPointId) {
        // The wake-up-before period is passed in so the confirm commands use the pre-upgrade
        // schedule.
        List<AccessPointCommand> commands = reInitCommandsManager
                .confirmAccessPointCommandsForOTA(accessPointId, true, wakeUpBefore, engineeringScheduleMode);
        sendInitMessage(commands);

        sendStatusMessage(reInitCommandsManager.getStatusCommands(accessPointId, false));

        // Outside engineering mode, battery-powered doors get scheduler type 1 and the
        // wake-up-after period stored right after confirmation.
        if (!engineeringScheduleMode
                && doorRepository.getDoorTypeByDoorId(accessPointId).isDoorTypeBatteryPowered()) {
            saveCustomeConfigWakeUpScheduleForLater(accessPointId);
        }
    }

    /**
     * Only items the door already has for codes 114 and 116 are loaded, changed in memory and
     * written back as one set; missing items are not created, and if neither exists an empty set
     * is passed to the update.
     */
    private void saveCustomeConfigWakeUpScheduleForLater(String accessPointId) {
        // set DOOR_CONFIG_ITEM Code: 114 (Scheduler type) to 1 (simple operation) and
        // Code: 116 (Scheduler period) to the configured wake-up-after period
        Set<AccessPointConfigItem> doorExisting = doorRepository
                .getDoorDefaultConfigItemsByCode(accessPointId, WAKE_UP_CONFIG_CODELIST);
        for (AccessPointConfigItem accessPointConfigItem : doorExisting) {
            if (accessPointConfigItem.getConfigItem().getCode() == CONFIGITEM_SCHEDULER_TYPE) {
                accessPointConfigItem.setValue(SIMPLE);
            } else if (accessPointConfigItem.getConfigItem().getCode() == CONFIGITEM_SCHEDULER_PERIOD) {
                accessPointConfigItem.setValue(String.valueOf(wakeUpAfter));
            }
        }
        doorRepository.updateDoorConfigItems(accessPointId, doorExisting);
    }

    /**
     * Path resolved on every call as DSR_HOME/ota/otaconfig.xml, so edits to the file are picked
     * up on the next read.
     */
    private static File getOTAConfigFile() {
        return new File(
                System.getenv("DSR_HOME") + File.separator + "ota" + File.separator + "otaconfig.xml");
    }

    @Override
    public void queueUpSetTime(String accessPointId) {
        // SET_TIME carries a LongDto with value 0 and is sent as a single-command INIT batch.
        LongDto longDto = new LongDto(accessPointId, 0L);

        List<AccessPointCommand> accessPointCommands = new ArrayList<AccessPointCommand>(1);

        accessPointCommands.add(new AccessPointCommand(accessPointId, CommandType.SET_TIME,
                DsrUidGenerator.NO_UUID, false, longDto));

        sendInitMessage(accessPointCommands);

    }

    @Override
    public void cleanHouseKeepingForAccessPoint(String accessPointId, Phase phase) {
        // Only the given phase's messages are purged for this access point.
        commandQueueMessageRepository.purgeQueueMessagesWithPhase(accessPointId, phase);
    }

    @Override
    public void enqueDisconnectForAccessPoint(String accessPointId) {

        List<AccessPointCommand> accessPointCommands = new ArrayList<>(1);

        // The upgrade is requested through the command service before the DISCONNECT command is
        // queued in the CLEANUP phase.
        enqueueFirmwareUpgradeAutomatically(accessPointId);

        accessPointCommands.add(new AccessPointCommand(accessPointId, CommandType.DISCONNECT,
                DsrUidGenerator.NO_UUID, true));

        sendCleanupMessage(accessPointCommands);

    }

    private void enqueueFirmwareUpgradeAutomatically(String accessPointId) {
        // The config is re-read first so that changed versions or flags apply without a restart;
        // the upgrade step may then rewrite the wake-up config items.
        readScheduleFromOTAConfig();
        // Post FW upgrade, below method call will again set the CFG
        processUpgradeAccessPointFirmware(accessPointId);
    }

    private void processUpgradeAccessPointFirmware(String accessPointId) {
        // Nothing happens at all while the auto-upgrade flag is false, including the wake-up
        // schedule update below.
        if (!OTAHouseKeeperImpl.autoFwUpgradeFlag) {
            return;
        }
        Door door = doorRepository.getDoorById(accessPointId);

        // Unknown doors and doors with an upgrade status are skipped
        if (door != null && door.getFirmwareUpgradeStatus() == null) {
            // Assigned exactly once in the type branches below.
            final String ccVersion;
            String uploadVer;
            // Battery-powered doors need a battery level strictly above 7.0; a missing level, or
            // exactly 7.0, skips the door. A non-numeric value makes parseDouble throw.
            // Mains-powered doors skip this check.
            String voltage = door.getAttribute(AccessPointAttribute.BATTERY_LEVEL);
            if (door.getDoorType().isDoorTypeBatteryPowered()
                    && (voltage == null || !(Double.parseDouble(voltage) > 7.0))) {
                return;
            }
            String existinFw = door.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
            // Gives null when the lock already runs either configured version; otherwise gives the
            // wifi target for CURRENT firmware and the sx/px target for anything else.
            uploadVer = fetchValidFw(existinFw, wififirmwareVersion, sxpxfirmwareVersion);
            // For legacy locks the expected file name is derived and compared without its
            // extension. For example, a lock on "B_px" with target "B" gives "B_px.bin", then
            // "B_px", which matches, so no upload happens. An hx target on a px lock is also
            // dropped.
            if (SerialNumber.FirmwareVersionType.LEGACY == FIRMWARE.findFirmwareVersionType(existinFw)) {
                boolean isPFMType = (org.apache.commons.lang3.StringUtils.containsIgnoreCase(existinFw,
                        PFM_TYPE_FIRMWARE_VERSION));
                String fileName = getFirmwareFileName(isPFMType, existinFw, sxpxfirmwareVersion);
                String fileNameWithOutExt = FilenameUtils.removeExtension(fileName);
                //check for _hx and couple of exception handling
                if (fileNameWithOutExt.equalsIgnoreCase(existinFw)
                        || (sxpxfirmwareVersion.contains(HX_TYPE_FIRMWARE_VERSION)
                                && existinFw.contains(PX_TYPE_FIRMWARE_VERSION))) {
                    uploadVer = null;
                }
            }
            // The cc version is "NA" for legacy firmware, the configured cc wifi version for
            // CURRENT firmware, and null for any other type.
            SerialNumber.FirmwareVersionType type = FIRMWARE.findFirmwareVersionType(existinFw);
            if (SerialNumber.FirmwareVersionType.LEGACY == type) {
                ccVersion = NA;
            } else if (SerialNumber.FirmwareVersionType.CURRENT == type) {
                ccVersion = ccWififirmwareVersion;
            } else {
                ccVersion = null;
            }
            if (uploadVer != null) {
                accessPointCommandService.upgradeAccessPointFirmware(
                        Arrays.asList(accessPointId), uploadVer, ccVersion);
            }
            // The wake-up schedule is saved even when no upload was queued, as long as the door
            // passed the checks above.
            if (!engineeringScheduleMode && door.getDoorType().isDoorTypeBatteryPowered()) {
                saveCustomeConfigWakeUpScheduleForLater(accessPointId);
            }
        }
    }

    /**
     * Only a CURRENT target is looked up in the DSR_HOME Firmware IN120 folder; every other target
     * gives "NA".
     */
    private String getCCVersionForFirmwareVersion(String targetVersion) {
        String ccVersion = NA;
        if (SerialNumber.FirmwareVersionType.CURRENT == FIRMWARE.findFirmwareVersionType(targetVersion)) {
            ccVersion = findCCFirmwareVersionText(HidFileUtil
                    .getFile(
                            new String[] {
                                    DSR_HOME_DIRECTORY, "Firmware" + FILE_SEPRATOR + "IN120" })
                    .getAbsolutePath(), targetVersion);
        }
        return ccVersion;
    }

    /**
     * Lists the folder rootDirectoryName + separator + fwVersion and takes the first regular file
     * whose name contains the prefix. The text from index 9 up to the last dot is used, so
     * "dpimage_v1.2.bin" gives "1.2". A missing folder gives "NA" because listFiles returns null.
     * A name with no dot, or one too short, throws IndexOutOfBounds, which is caught, and "NA" is
     * kept.
     */
    public static String findCCFirmwareVersionText(String rootDirectoryName, String fwVersion) {
        File rootDirectory = new File(rootDirectoryName + FILE_SEPRATOR + fwVersion);
        String ccFwVersion = NA;
        try {
            File[] files = rootDirectory.listFiles();
            // listFiles has no fixed order, so when several files match, which one wins is not
            // defined.
            for (File file : files == null ? new File[0] : files) {
                if (file.isFile()
                        && org.apache.commons.lang3.StringUtils.isNotBlank(file.getName())
                        && file.getName().contains(CREDENTIAL_CONTROLLER_FILE_PREFIX)) {
                    ccFwVersion = file.getName().substring(CREDENTIAL_CONTROLLER_VERSION_START_INDEX,
                            file.getName().lastIndexOf('.'));
                    break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            LOGGER.debug("No Credential controller fw version found");
        }
        return ccFwVersion;
    }

    /**
     * The order of the checks decides the result. CURRENT locks always get "image.bin". Px locks
     * strip an "_hx" suffix from the target, so "B_hx" with pfm gives "B_px_pfm.bin". Next, an hx
     * target gives "B_hx_pfm.bin" or "B_hx.bin". Sx or hx locks get the "_sx" suffixes. Anything
     * else returns the empty string.
     */
    private String getFirmwareFileName(boolean isPFMType, String lockFirmwareVersion,
            String requiredFirmwareVersion) {
        String fileName = "";
        if (SerialNumber.FirmwareVersionType.CURRENT == FIRMWARE.findFirmwareVersionType(lockFirmwareVersion)) {
            fileName = IN120_FIRMWARE_FILENAME;
        } else if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(lockFirmwareVersion,
                PX_TYPE_FIRMWARE_VERSION)) {
            String requiredVersion = requiredFirmwareVersion.split("_" + HX_TYPE_FIRMWARE_VERSION)[0];
            fileName = requiredVersion + FIRMWARE_PX_PFM;
            if (!isPFMType) {
                fileName = requiredVersion + FIRMWARE_PX;
            }
        } else if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(requiredFirmwareVersion,
                HX_TYPE_FIRMWARE_VERSION)) {
            fileName = requiredFirmwareVersion + FIRMWARE_HX_PFM;
            if (!isPFMType) {
                fileName = requiredFirmwareVersion + FIRMWARE_HX;
            }
        } else if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(lockFirmwareVersion,
                SX_TYPE_FIRMWARE_VERSION)
                || org.apache.commons.lang3.StringUtils.containsIgnoreCase(lockFirmwareVersion,
                        HX_TYPE_FIRMWARE_VERSION)) {
            fileName = requiredFirmwareVersion + FIRMWARE_SX_PFM;
            if (!isPFMType) {
                fileName = requiredFirmwareVersion + FIRMWARE_SX;
            }
        }
        return fileName;
    }

    /**
     * Returns null for a null current version or when it equals either configured version ignoring
     * case; otherwise the target is chosen by the lock's firmware type. The callers pass the
     * static versions, so the comparison and the result use the same values.
     */
    private String fetchValidFw(String existinFw, String newwififw, String newsxpxfw) {
        String uploadVer = null;
        if (existinFw != null) {
            if (!existinFw.equalsIgnoreCase(newwififw) && !existinFw.equalsIgnoreCase(newsxpxfw)) {
                if (SerialNumber.FirmwareVersionType.CURRENT == FIRMWARE.findFirmwareVersionType(existinFw)) {
                    uploadVer = wififirmwareVersion;
                } else {
                    uploadVer = sxpxfirmwareVersion;
                }
            }
        }
        return uploadVer;
    }

    @Override
    public void enqueStatusForAccessPoint(String accessPointId) {
        sendStatusMessage(reInitCommandsManager.getStatusCommands(accessPointId, false));
    }

    /**
     * Each send helper tags the whole batch with a single Phase; these are the only places that
     * choose the phase for the non-bulk paths.
     */
    private void sendInitMessage(List<AccessPointCommand> housekeepingCommands) {
        queueClient.sendMessage(housekeepingCommands, Phase.INIT);
    }

    @SuppressWarnings("unused")
    private void sendConfigurationMessage(List<AccessPointCommand> housekeepingCommands) {
        queueClient.sendMessage(housekeepingCommands, Phase.CONFIGURATION);
    }

    private void sendStatusMessage(List<AccessPointCommand> housekeepingCommands) {
        queueClient.sendMessage(housekeepingCommands, Phase.STATUS);
    }

    private void sendCleanupMessage(List<AccessPointCommand> housekeepingCommands) {
        queueClient.sendMessage(housekeepingCommands, Phase.CLEANUP);
    }

    /**
     * Each Environment element is found by its name attribute, and only its value attribute is
     * read. Integer values must parse, or a NumberFormatException escapes, since only
     * XMLTransformationException is caught. Boolean values are true only for "true" in any case.
     * On a read failure the error is logged and all earlier values stay.
     */
    public static void readScheduleFromOTAConfig() {
        Document configDocument = null;
        try {
            configDocument = XMLUtil.getDocument(getOTAConfigFile());
            Node nodeBefore = XMLUtil.getUniqueElementByTagName(configDocument, ENVIRONMENT_TAG,
                    Collections.singletonMap("name", "schedule.before.firmware.upgrade"));
            Node nodeAfter = XMLUtil.getUniqueElementByTagName(configDocument, ENVIRONMENT_TAG,
                    Collections.singletonMap("name", "schedule.after.firmware.upgrade"));

            Node autoFlagNode = XMLUtil.getUniqueElementByTagName(configDocument, ENVIRONMENT_TAG,
                    Collections.singletonMap("name", "ota.firmware.upgrade.autoflag"));
            Node nodeSxPxFw = XMLUtil.getUniqueElementByTagName(configDocument, ENVIRONMENT_TAG,
                    Collections.singletonMap("name", "ota.firmware.version.sxpx"));
            Node nodeWifi = XMLUtil.getUniqueElementByTagName(configDocument, ENVIRONMENT_TAG,
                    Collections.singletonMap("name", "ota.firmware.version.wifi"));
            Node engineeringScheduleModeNode = XMLUtil.getUniqueElementByTagName(configDocument,
                    ENVIRONMENT_TAG, Collections.singletonMap("name", "engineering.schedule.mode"));
            Node nodeCcWifi = XMLUtil.getUniqueElementByTagName(configDocument, ENVIRONMENT_TAG,
                    Collections.singletonMap("name", "ota.firmware.version.cc.wifi"));
            if (nodeBefore != null) {
                wakeUpBefore = Integer.valueOf(XMLUtil.getAttributes(nodeBefore, MD_ATTRIBUTES).get(VALUE));
            }
            if (nodeAfter != null) {
                wakeUpAfter = Integer.valueOf(XMLUtil.getAttributes(nodeAfter, MD_ATTRIBUTES).get(VALUE));
            }
            if (autoFlagNode != null) {
                autoFwUpgradeFlag =
                        Boolean.valueOf(XMLUtil.getAttributes(autoFlagNode, MD_ATTRIBUTES).get(VALUE));
            }
            if (nodeSxPxFw != null) {
                sxpxfirmwareVersion = XMLUtil.getAttributes(nodeSxPxFw, MD_ATTRIBUTES).get(VALUE);
            }
            if (nodeWifi != null) {
                wififirmwareVersion = XMLUtil.getAttributes(nodeWifi, MD_ATTRIBUTES).get(VALUE);
            }
            if (engineeringScheduleModeNode != null) {
                engineeringScheduleMode = Boolean.valueOf(
                        XMLUtil.getAttributes(engineeringScheduleModeNode, MD_ATTRIBUTES).get(VALUE));
            }
            if (nodeCcWifi != null) {
                ccWififirmwareVersion = XMLUtil.getAttributes(nodeCcWifi, MD_ATTRIBUTES).get(VALUE);
            }
        } catch (XMLTransformationException e) {
            LOGGER.error(
                    "OTAToolHouseKeeperImpl config file not found or exception while reading :{}", e);
        }
    }

    @Override
    public void enqueRollKeyForAccessPoint(long repeatInterval, int maxNumberOfAccessPoints) {
    }

    @Override
    public void enqueueFirmwareUpgradeAutomaticallyWithConfirmCommands(String accessPointId) {
        // Unlike enqueueFirmwareUpgradeAutomatically, this does not re-read the config; it uses
        // the values already held.
        processUpgradeAccessPointFirmware(accessPointId);
    }

    @Override
    public void readScheduleFromOTAConfigFile() {
        readScheduleFromOTAConfig();
    }

    @Override
    public void getBulkImportCommands(ImportedDoor door,
            List<SystemConfigDefinition> defaultSystemConfigDefinitions,
            List<DefaultConfigItem> defaultConfigItems, List<DefaultFilter> defaultFilterItems,
            List<AlarmDefinition> defaultAlarmDefinitions,
            Set<AccessPointConfigItem> accessPointConfigItems,
            Set<AccessPointConfigItem> doorConfigItems, long messageIndex) {
        // Bulk import builds the messages instead of queueing them. INIT messages start at
        // messageIndex and STATUS messages at messageIndex plus the number of INIT commands. The
        // upgrade gets the index after all of them, so with index 100, 5 INIT and 2 STATUS
        // messages, the upgrade starts at 107.
        List<AccessPointCommand> commands = reInitCommandsManager.bulkConfirmAccessPointCommandsForOTA(
                door.getId(), door.getDoorType(), true, accessPointConfigItems);
        List<CommandQueueMessage> commandQueueMessages = new ArrayList<>(
                commandQueueMessageConverter.toMessage(commands, Phase.INIT, messageIndex));
        commandQueueMessages.addAll(commandQueueMessageConverter.toMessage(
                reInitCommandsManager.getStatusCommands(door.getId(), false), Phase.STATUS,
                messageIndex + commands.size()));
        // The messages are attached to the imported door, which is then passed on to the upgrade
        // step.
        door.setCommandQueueMessages(commandQueueMessages);
        processUpgradeAccessPointFirmwareForBulkImport(door, doorConfigItems,
                messageIndex + commandQueueMessages.size());
    }

    /**
     * Follows processUpgradeAccessPointFirmware, but there is no upgrade-status check and no
     * wake-up schedule save, and the door's config items and next message index go to the command
     * service.
     */
    private void processUpgradeAccessPointFirmwareForBulkImport(ImportedDoor door,
            Set<AccessPointConfigItem> doorConfigItems, long messageIndex) {
        if (!OTAHouseKeeperImpl.autoFwUpgradeFlag) {
            return;
        }
        final String ccVersion;
        String uploadVer;
        // DC voltage is read for mains-powered doors, but only battery-powered doors are held to
        // the 7.0 threshold.
        String voltage = door.getDoorType().isDoorTypeBatteryPowered()
                ? door.getAttribute(AccessPointAttribute.BATTERY_LEVEL)
                : door.getAttribute(AccessPointAttribute.DC_VOLTAGE);
        if (door.getDoorType().isDoorTypeBatteryPowered()
                && (voltage == null || !(Double.parseDouble(voltage) > 7.0))) {
            return;
        }
        String existinFw = door.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
        uploadVer = fetchValidFw(existinFw, wififirmwareVersion, sxpxfirmwareVersion);
        if (SerialNumber.FirmwareVersionType.LEGACY == FIRMWARE.findFirmwareVersionType(existinFw)) {
            boolean isPFMType = (org.apache.commons.lang3.StringUtils.containsIgnoreCase(existinFw,
                    PFM_TYPE_FIRMWARE_VERSION));
            String fileName = getFirmwareFileName(isPFMType, existinFw, sxpxfirmwareVersion);
            String fileNameWithOutExt = FilenameUtils.removeExtension(fileName);
            //check for _hx and couple of exception handling
            if (fileNameWithOutExt.equalsIgnoreCase(existinFw) || (sxpxfirmwareVersion
                    .contains(HX_TYPE_FIRMWARE_VERSION) && existinFw.contains(PX_TYPE_FIRMWARE_VERSION))) {
                uploadVer = null;
            }
        }
        SerialNumber.FirmwareVersionType type = FIRMWARE.findFirmwareVersionType(existinFw);
        if (SerialNumber.FirmwareVersionType.LEGACY == type) {
            ccVersion = NA;
        } else if (SerialNumber.FirmwareVersionType.CURRENT == type) {
            ccVersion = ccWififirmwareVersion;
        } else {
            ccVersion = null;
        }
        if (uploadVer != null) {
            accessPointCommandService.upgradeAccessPointFirmware(door, doorConfigItems, uploadVer,
                    messageIndex, ccVersion);
        }
    }

    /**
     * Copies the defaults for one access point. Code 114 becomes "1", and code 116 becomes
     * wakeUpBefore or wakeUpAfter (with the defaults, 15 before an upgrade, 1440 after). Every
     * other code keeps its default value. Items that are equal collapse in the HashSet.
     */
    @Override
    public Set<AccessPointConfigItem> getConfigItemsForFwUpgradeForBulkDoors(String accessPointId,
            List<DefaultConfigItem> defaultConfigItems, boolean isBeforeFwUpgrade) {
        Set<AccessPointConfigItem> accessPointConfigItems = new HashSet<>();
        for (DefaultConfigItem defaultConfigItem : defaultConfigItems) {
            AccessPointConfigItem configItem = null;
            if (defaultConfigItem.getConfigItemInfo()
                    .getCode() == OTAHouseKeeperImpl.CONFIGITEM_SCHEDULER_TYPE) {
                configItem = new AccessPointConfigItem(accessPointId,
                        defaultConfigItem.getConfigItemInfo(), SIMPLE);
            } else if (defaultConfigItem.getConfigItemInfo()
                    .getCode() == OTAHouseKeeperImpl.CONFIGITEM_SCHEDULER_PERIOD) {
                configItem = new AccessPointConfigItem(accessPointId,
                        defaultConfigItem.getConfigItemInfo(),
                        String.valueOf(isBeforeFwUpgrade ? wakeUpBefore : wakeUpAfter));
            } else {
                configItem = new AccessPointConfigItem(accessPointId,
                        defaultConfigItem.getConfigItemInfo(), defaultConfigItem.getValue());
            }
            accessPointConfigItems.add(configItem);
        }
        return accessPointConfigItems;
    }

    @Override
    public List<DefaultConfigItem> getConfigItemsForBulkDoorsByDoorType(DoorType doorType) {
        // Returns the door type's default items restricted to codes 114 and 116.
        return doorRepository.getDoorDefaultConfigItemsByCodeForBulkDoor(doorType,
                WAKE_UP_CONFIG_CODELIST);
    }

    public void setCommandQueueMessageConverter(
            CommandQueueMessageConverter<AccessPointCommand, CommandQueueMessage> commandQueueMessageConverter) {
        this.commandQueueMessageConverter = commandQueueMessageConverter;
    }

    @Override
    public void enqueResetControllerForAccessPoint(String accessPointId) {
        // RESET goes on the EMERGENCY phase, the same phase used for the read-info commands below.
        AccessPointCommand command =
                new AccessPointCommand(accessPointId, CommandType.RESET, DsrUidGenerator.NO_UUID, false);
        sendEmergencyMessage(Arrays.asList(command));
    }
    private void sendEmergencyMessage(List<AccessPointCommand> housekeepingCommands) {
        queueClient.sendMessage(housekeepingCommands, Phase.EMERGENCY);
    }

    @Override
    public void enqueQueryFirmwareVersionForAccessPoint(String accessPointId) {
        queueClient.sendMessage(reInitCommandsManager.getReadInfoCommands(accessPointId),
                Phase.EMERGENCY);
    }
}
