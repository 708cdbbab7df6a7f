/*
 * Turns housekeeping, key-roll, status and maintenance requests for access points into lists of
 * AccessPointCommand and sends each list through one QueueClient, tagged with a Phase (INIT,
 * STATUS, CLEANUP or EMERGENCY). Most command lists come from AccessPointReInitCommandsManager.
 * DoorRepository supplies the access points that are due and the door attributes.
 * CommandQueueMessageRepository is checked before some batches are queued, so work already pending
 * is not queued twice, and it also purges messages. Bulk import is the exception: it converts
 * commands into CommandQueueMessage objects and attaches them to the imported door instead of
 * sending them, so setCommandQueueMessageConverter must be called before getBulkImportCommands.
 */
package com.assaabloy.shared.dsr.chaosrouter.scheduler;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only collaborators and no per-call state, so every method depends only on its arguments
 * and the repositories it queries.
 */
public class HouseKeeperImpl implements HouseKeeper {

    private static final Logger LOGGER = LogManager.getLogger(HouseKeeperImpl.class);

    /**
     * Every outgoing batch goes through this client; the Phase passed with it picks the queue
     * stage the commands wait in.
     */
    private QueueClient<AccessPointCommand> queueClient;

    private DoorRepository doorRepository;

    private CommandQueueMessageRepository commandQueueMessageRepository;

    private AccessPointReInitCommandsManager reInitCommandsManager;

    /**
     * Assigned only by the setter, not the constructor, and read only by getBulkImportCommands.
     */
    private CommandQueueMessageConverter<AccessPointCommand, CommandQueueMessage> commandQueueMessageConverter;

    public HouseKeeperImpl(QueueClient<AccessPointCommand> queueClient,
                            CommandQueueMessageRepository commandQueueMessageRepository,
                            DoorRepository doorRepository,
                            AccessPointReInitCommandsManager reInitCommandsManager) {

        this.queueClient = queueClient;
        this.commandQueueMessageRepository = commandQueueMessageRepository;
        this.doorRepository = doorRepository;
        this.reInitCommandsManager = reInitCommandsManager;
    }

    @Override
    public void enqueHouseKeepingForAccessPoints(final long repeatInterval, final int maxNumberOfAccessPoints){

        // The repository picks the access points that are due for housekeeping and returns at most
        // maxNumberOfAccessPoints of them; each one then goes through the single-access-point
        // method, so its duplicate checks apply to each one separately.
        Collection<String> allAccessPoints = (List<String>) doorRepository.getAccessPointsTriggeredForHouseKeeping(repeatInterval, maxNumberOfAccessPoints);
        // loop through id's
        for (String ap : allAccessPoints) {
            // should not be double
            enqueHouseKeepingForAccessPoint(ap);
        }
    }

    @Override
    public void enqueHouseKeepingForAccessPoints(List<String> accessPointIds){
        // loop through id's
        for (String ap : accessPointIds) {
            // should not be double
            enqueHouseKeepingForAccessPoint(ap);
        }
    }

    /**
     * Has two independent guards. The first block runs only when no housekeeping is already
     * scheduled for this access point. The GET_NEW_LOGS check that follows runs either way, so
     * logs are still requested for an access point whose housekeeping is already pending, unless a
     * GET_NEW_LOGS is itself already waiting in INIT.
     */
    @Override
    public void enqueHouseKeepingForAccessPoint(String accessPointId) {
        if (!commandQueueMessageRepository.isAccessPointScheduledForHouseKeeping(accessPointId)){
            List<AccessPointCommand> houskeepingCommands = reInitCommandsManager.getHouskeepingCommands(accessPointId);
            sendInitMessage(houskeepingCommands);
            // When the door's reader SAM revision attribute is blank (null, empty or whitespace,
            // as StringUtils.isBlank defines it), a second INIT batch from
            // getFetchAndReadReaderVersionCommand is queued after the housekeeping batch.
            Door door = doorRepository.getDoorById(accessPointId);
            String sam = door.getAttribute(AccessPointAttribute.READER_SAM_REVISION);
            if(StringUtils.isBlank(sam)){
                List<AccessPointCommand> HidCommands = reInitCommandsManager.getFetchAndReadReaderVersionCommand(accessPointId,true, false);
                sendInitMessage(HidCommands);
            }

            // Send AP command in status queue
            List<AccessPointCommand> statusCommands = new ArrayList<AccessPointCommand>();
            // The integrity check is added first, so it comes before the manager's status commands
            // in the single STATUS batch.
            statusCommands.add(new AccessPointCommand(accessPointId, CommandType.PERFORM_INTEGRITY_CHECK, DsrUidGenerator.NO_UUID, true));
            statusCommands.addAll(reInitCommandsManager.getStatusCommands(accessPointId, true));
            sendStatusMessage(statusCommands);
        }
        // A one-element list of command types, matched against messages already pending in INIT
        // for this access point.
        List<CommandType> getNewLogscommand = new ArrayList<>(Arrays.asList(CommandType.GET_NEW_LOGS));
        if(!commandQueueMessageRepository.isAlreadyCommandExists(accessPointId, getNewLogscommand, Phase.INIT, true)){
            List<AccessPointCommand> houskeepingCommands = new ArrayList<AccessPointCommand>();
            houskeepingCommands.addAll(reInitCommandsManager.getNewLogs(accessPointId, true));
            sendInitMessage(houskeepingCommands);
        }
    }

    @Override
    public void enqueRollKeyForAccessPoint(final long repeatInterval, final int maxNumberOfAccessPoints){
        // Uses the same due-for-housekeeping query and limit as the housekeeping job to choose
        // which access points get a key roll.
        Collection<String> allAccessPoints = (List<String>) doorRepository.getAccessPointsTriggeredForHouseKeeping(repeatInterval, maxNumberOfAccessPoints);

        allAccessPoints.forEach(
                accessPointId -> {
                    LOGGER.debug("Auto Roll Key Schedule Job called for lock "+accessPointId);
                    List<CommandType> listCommandType=new ArrayList<>();
                    listCommandType.add(CommandType.ROLL_KEY);
                    // ROLL_KEY is queued in INIT only when none is already pending for the access
                    // point. This check passes null as its last argument, where the GET_NEW_LOGS
                    // check passes true.
                    if(!commandQueueMessageRepository.isAlreadyCommandExists(accessPointId, listCommandType, Phase.INIT, null)) {
                        sendInitMessage(Arrays.asList(new AccessPointCommand(accessPointId, CommandType.ROLL_KEY, DsrUidGenerator.NO_UUID,true)));
                    }
                }
        );
    }


    @Override
    public void confirmAccessPoint(String accessPointId) {
        // No pending-message check is made here, so each call queues a fresh confirm batch in INIT
        // and a status batch in STATUS.
        List<AccessPointCommand> commands = reInitCommandsManager.confirmAccessPointCommands(accessPointId, true, true);
        sendInitMessage(commands);
        sendStatusMessage(reInitCommandsManager.getStatusCommands(accessPointId, false));
    }

    @Override
    public void queueUpSetTime(String accessPointId){
        // The SET_TIME command carries a LongDto with value 0 for this access point.
        LongDto longDto = new LongDto(accessPointId, 0l);
        List<AccessPointCommand> accessPointCommands = new ArrayList<>(1);
        accessPointCommands.add(new AccessPointCommand(accessPointId, CommandType.SET_TIME, DsrUidGenerator.NO_UUID, false, longDto));
        sendInitMessage(accessPointCommands);
    }

    /**
     * Removes only this access point's pending messages in the given phase; messages in other
     * phases stay queued.
     */
    @Override
    public void cleanHouseKeepingForAccessPoint(String accessPointId, Phase phase){
        // remove pending command in queue
        commandQueueMessageRepository.purgeQueueMessagesWithPhase(accessPointId, phase);
    }

    @Override
    public void enqueDisconnectForAccessPoint(String accessPointId){
        List<AccessPointCommand> accessPointCommands = new ArrayList<>(1);
        // DISCONNECT goes to the CLEANUP phase rather than INIT.
        accessPointCommands.add(new AccessPointCommand(accessPointId, CommandType.DISCONNECT, DsrUidGenerator.NO_UUID,true));
        sendCleanupMessage(accessPointCommands);
    }

    @Override
    public void enqueStatusForAccessPoint(String accessPointId){
        // get all status for this door
        sendStatusMessage(reInitCommandsManager.getStatusCommands(accessPointId, false));
    }

    /**
     * Each of these helpers passes its list unchanged to the queue client with one fixed Phase.
     */
    private void sendInitMessage(List<AccessPointCommand> housekeepingCommands) {
        queueClient.sendMessage(housekeepingCommands, Phase.INIT);
    }

    private void sendConfigurationMessage(List<AccessPointCommand> housekeepingCommands) {
        queueClient.sendMessage(housekeepingCommands, Phase.CONFIGURATION);
    }

    private void sendStatusMessage(List<AccessPointCommand> housekeepingCommands) {
        queueClient.sendMessage(housekeepingCommands, Phase.STATUS);
    }

    private void sendCleanupMessage(List<AccessPointCommand> housekeepingCommands) {
        queueClient.sendMessage(housekeepingCommands, Phase.CLEANUP);
    }

    private void sendEmergencyMessage(List<AccessPointCommand> housekeepingCommands) {
        queueClient.sendMessage(housekeepingCommands, Phase.EMERGENCY);
    }

    @Override
    public void enqueueFirmwareUpgradeAutomaticallyWithConfirmCommands(String accessPointId) {
    }
    
    @Override
    public void readScheduleFromOTAConfigFile() {
    }

    @Override
    public void getBulkImportCommands(ImportedDoor door,
                                       List<SystemConfigDefinition> defaultSystemConfigDefinitions,
                                       List<DefaultConfigItem> defaultConfigItems,
                                       List<DefaultFilter> defaultFilterItems,
                                       List<AlarmDefinition> defaultAlarmDefinitions,
                                       Set<AccessPointConfigItem> beforeFwUpgradeConfigItems,
                                       Set<AccessPointConfigItem> afterFwUpgradeConfigItems,
                                       long messageIndex) {
        // Builds the confirm commands for the imported door from the supplied defaults.
        List<AccessPointCommand> commands = reInitCommandsManager.bulkConfirmAccessPointCommands(door, defaultSystemConfigDefinitions, defaultConfigItems, defaultFilterItems, defaultAlarmDefinitions, true, false);

        // Copied into a new ArrayList so that addAll works whatever list type the converter
        // returns. INIT messages are indexed from messageIndex, and the STATUS messages continue
        // after them. For example, with messageIndex 100 and 5 confirm commands, the STATUS batch
        // starts at index 105.
        List<CommandQueueMessage> commandQueueMessages = new ArrayList<>(commandQueueMessageConverter.toMessage(commands, Phase.INIT, messageIndex));
        commandQueueMessages.addAll(
                commandQueueMessageConverter.toMessage(reInitCommandsManager.getStatusCommands(door.getId(), false), Phase.STATUS, messageIndex + commands.size())
        );
        // Nothing is sent to the queue here; the caller gets the messages back through the door
        // object.
        door.setCommandQueueMessages(commandQueueMessages);
    }

    @Override
    public Set<AccessPointConfigItem> getConfigItemsForFwUpgradeForBulkDoors(String accessPointId,
        List<DefaultConfigItem> defaultConfigItems, boolean isBeforeFwUpgrade) {
        return Collections.emptySet();
    }

    @Override
    public List<DefaultConfigItem> getConfigItemsForBulkDoorsByDoorType(DoorType doorType) {
        return Collections.emptyList();

    }

    public void setCommandQueueMessageConverter(CommandQueueMessageConverter<AccessPointCommand, CommandQueueMessage> commandQueueMessageConverter) {
        this.commandQueueMessageConverter = commandQueueMessageConverter;
    }

    @Override
    public void enqueQueryFirmwareVersionForAccessPoint(String accessPointId) {
        // The read-info commands go straight to the EMERGENCY phase.
        queueClient.sendMessage(reInitCommandsManager.getReadInfoCommands(accessPointId), Phase.EMERGENCY);
    }

    @Override
    public void enqueResetControllerForAccessPoint(String accessPointId){
        // RESET is sent in the EMERGENCY phase with its flag set to false, while the housekeeping,
        // roll-key and disconnect commands pass true.
        AccessPointCommand command = new AccessPointCommand(accessPointId, CommandType.RESET, DsrUidGenerator.NO_UUID, false);
        sendEmergencyMessage(Arrays.asList(command));
    }
}
