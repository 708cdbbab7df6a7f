/*
 * Processes queued commands for one access point: process checks the send flag, passes the command
 * to the executor (or builds a timeout result if it has expired) and, once past that check,
 * reports a result to the callback administrator. Failures are sorted by exception type:
 * unrecoverable ones write a communication-error log entry and mark the door out of sync, DPAC
 * firmware exceptions close the session and may clean housekeeping, and all others are logged as
 * recoverable with firmware-specific follow-up. After each processed command, the finally block
 * closes the session or resets it for firmware, radio and credential controller commands,
 * depending on the door's status. killSession and reset both clear okToSend, so later process
 * calls return false without contacting the access point. lastException keeps the most recent
 * failure and is cleared after a successful command.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import com.assaabloy.shared.dsr.chaosrouter.accesspointsender.AccessPointExecutor;
import com.assaabloy.shared.dsr.chaosrouter.commandcallback.CommandCallbackAdministrator;
import com.assaabloy.shared.dsr.chaosrouter.commandcallback.CommandResponseCode;
import com.assaabloy.shared.dsr.chaosrouter.commandcallback.CommandResult;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.AbstractCommandProcessor;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.WorkerPriority;
import com.assaabloy.shared.dsr.exception.AccessPointUnavailableException;
import com.assaabloy.shared.dsr.exception.DoorUnrecoverableErrorCommunicationException;
import com.assaabloy.shared.dsr.exception.DpacFirmwareUpgradeException;
import com.assaabloy.shared.dsr.exception.UnrecoverableDsrRuntimeException;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.FirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.internal.log.BatchOfLogs;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogData;
import com.assaabloy.shared.dsr.model.internal.log.LogDataType;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogEntryBuilder;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.model.internal.log.LogPriority;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.sargent.hid.HidFileUtil;
import com.assaabloy.shared.dsr.sargent.r3.RadioModule;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccessPointCommandCommandProcessor extends AbstractCommandProcessor<AccessPointCommand> {

    private static final Logger LOGGER = LogManager.getLogger(AccessPointCommandCommandProcessor.class);
    private static final Logger CCLOGGER = LogManager.getLogger("ccLogger"); // Credential controller
    private AccessPointExecutor executor;
    private CommandCallbackAdministrator dsrEventAdministrator;
    private DoorEventInterface doorEventInterface;

    /**
     * Gate checked at the start of process; it starts true in the constructor and is set false by
     * killSession and reset, after which process logs an error and returns false without sending.
     * Within this class only setOkToSend can turn it back on.
     */
    private boolean okToSend;
    private WorkerPriority workerPriority = WorkerPriority.LOW;
    /**
     * Most recent failure seen by process, set by both error handlers and cleared to null after a
     * successful handleCommand.
     */
    private Exception lastException;

    public AccessPointCommandCommandProcessor(AccessPointExecutor executor, CommandCallbackAdministrator dsrEventAdministrator,
                                              String accessPointId, DoorEventInterface doorEventInterface, WorkerPriority workerPriority) {

        super(accessPointId);
        this.executor = executor;
        this.dsrEventAdministrator = dsrEventAdministrator;
        this.doorEventInterface = doorEventInterface;
        this.okToSend = true;
        this.workerPriority = workerPriority;
    }

    @Override
    public boolean process(final AccessPointCommand command) {

        // The return value is true only when handleCommand completes without throwing, or when a
        // DPAC firmware exception reports that firmware was sent, matched and was a controller
        // upgrade; every other exception path returns false.
        boolean doCommit = false;
        if (!isOkToSend()) {
            // Note: A message has been received, but cannot be sent to AP as the commandQueued listener has been stopped!
            LOGGER.error("Message received for stopping APCQL: " + command.getAccessPointId() + " Command: " + command.getCommandType());
            return doCommit;
        }

        // Stays null whenever handleCommand throws, because the recoverable-error result is
        // discarded; the finally block then substitutes a FAILURE result.
        CommandResult result = null;

        try {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Message received by listener " + command.getCommandType() + " for " + command.getAccessPointId());
            }

            // An expired command yields a TIMEOUT result without calling the executor, yet it
            // still counts as success here: lastException is cleared and the command commits.
            result = handleCommand(command);

            // remove previous exception when processing was OK
            lastException = null;

            doCommit = true;

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Done with message " + command.getCommandType() + " to " + command.getAccessPointId()
                        + " at " + System.currentTimeMillis());
            }

        } catch (UnrecoverableDsrRuntimeException uDCe) {

            // Unrecoverable runtime errors leave doCommit false and mark the door OUT_OF_SYNC with
            // the access point's error message.
            handleUnrecoverableError(command, uDCe);

        } catch (NullPointerException npe) {

            // A NullPointerException anywhere in handleCommand goes through the same unrecoverable
            // path but ends with OUT_OF_SYNC_INTERNAL and a reload hint instead of an access point
            // message.
            handleUnrecoverableError(command, npe);

        } catch (DpacFirmwareUpgradeException dpacFwUpException) {
            // Example: sent, matched and controller upgrade all true gives a commit with no
            // cleanup; matched alone only logs radio completion; any other combination logs
            // nothing. In every case except the first, housekeeping is cleaned for the INIT phase.
            boolean cleanUpHousekeeping = true; // defaults to true but handled as part of the below if block
            if (dpacFwUpException.isDpacFirmwareSent() && dpacFwUpException.isDpacFirmwareMatched()
                    && dpacFwUpException.isControllerFwUpgrade()) {
                LOGGER.info("DPAC_RADIO (ACCESS_POINT_ID : " + command.getAccessPointId()
                        + " ). Dpac Firmware upgrade is complete along with final controller firmware version.");
                doCommit = true;
                cleanUpHousekeeping = false;
            } else if (dpacFwUpException.isDpacFirmwareMatched()) {
                LOGGER.info("DPAC_RADIO (ACCESS_POINT_ID : " + command.getAccessPointId()
                        + " ). Radio firmware upgrade is complete.");
            }

            try {
                LOGGER.debug("DPAC_RADIO (ACCESS_POINT_ID : " + command.getAccessPointId()
                        + " ). Begin command DPAC_RADIO kill Session ");
                // Closing the session also clears okToSend, so after any DPAC firmware exception
                // this processor stops sending further commands.
                killSession();
                LOGGER.debug("DPAC_RADIO (ACCESS_POINT_ID : " + command.getAccessPointId()
                        + " ). End command DPAC_RADIO kill Session ");
            } catch (AccessPointUnavailableException ex) {
                LOGGER.debug("Session is already closed. AccessPointUnavailableException occured while kill session after controller Firmware upgrade, "
                        + "ignoring exception and continue.");
                // Nothing to do
            }

            if (cleanUpHousekeeping) {
                doorEventInterface.cleanHouseKeepingForAccessPoint(command.getAccessPointId(), Phase.INIT);
            }

        } catch (Exception e) {

            LOGGER.debug("For Door id {} and command {} and exception {} ", command.getAccessPointId(),
                    command.getCommandType(), e.getMessage());
            // The door is looked up after logging, and only UPGRADE_FIRMWARE commands act on its
            // firmware status.
            handleRecoverableError(command, e);
            Door door = doorEventInterface.getAccessPoint(command.getAccessPointId());
            if (CommandType.UPGRADE_FIRMWARE.equals(command.getCommandType())) {
                // UPLOAD_FAILED only closes the session, while INTERMED_FW_UPLOAD_SUCCESS closes
                // it and queues another firmware version query so the upgrade can continue from
                // the intermediate version.
                if (FirmwareUpgradeStatus.UPLOAD_FAILED.equals(door.getFirmwareUpgradeStatus())) {
                    try {
                        killSession();
                    } catch (AccessPointUnavailableException ex) {
                        LOGGER.debug("Session is already closed. AccessPointUnavailableException occured while kill session after controller Firmware upgrade, "
                                + "ignoring exception and continue.");
                        // Nothing to do
                    }
                } else if (FirmwareUpgradeStatus.INTERMED_FW_UPLOAD_SUCCESS.equals(door.getFirmwareUpgradeStatus())) {
                    try {
                        killSession();
                    } catch (AccessPointUnavailableException ex) {
                        LOGGER.debug("Session is already closed. AccessPointUnavailableException occured while kill session after controller Firmware upgrade, "
                                + "ignoring exception and continue.");
                        // Nothing to do
                    }
                    // Enqueue another firmware version query
                    doorEventInterface.enqueQueryFirmwareVersion(door.getId());
                }
            }

        } finally {

            // Guarantees the callback administrator always receives a result object, even after an
            // exception.
            if (result == null) {
                result = CommandResult.createEventResult(CommandResponseCode.FAILURE);
            }

            // The event fires before any session teardown below, so listeners are notified even if
            // the later steps throw.
            triggerCommandEvent(result, command);

            // Runs whether or not processing succeeded; the session is closed here only when the
            // door reports UPLOAD_SUCCESS, which is separate from the failure branches in the
            // catch block.
            if (CommandType.UPGRADE_FIRMWARE.equals(command.getCommandType())) {

                Door door = doorEventInterface.getAccessPoint(command.getAccessPointId());
                if (FirmwareUpgradeStatus.UPLOAD_SUCCESS.equals(door.getFirmwareUpgradeStatus())) {
                    try {
                        killSession();
                    } catch (AccessPointUnavailableException ex) {
                        LOGGER.debug("Session is already closed. AccessPointUnavailableException occured while kill session"
                                + " after controller Firmware upgrade, ignoring exception and continue :{}", ex);
                        // Nothing to do
                    }
                }
            } else if (CommandType.UPGRADE_RADIO_FIRMWARE.equals(command.getCommandType())
                    || CommandType.UPDATE_RADIO_CERTIFICATE.equals(command.getCommandType())) {
                try {
                    Door door = doorEventInterface.getAccessPoint(command.getAccessPointId());
                    // The radio module is picked from the door's internal serial number; REDPINE
                    // modules skip the session close and all other modules close it.
                    RadioModule radioModule = RadioModule.getGainspanModule(door.getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL));
                    if (radioModule == RadioModule.REDPINE) {
                        LOGGER.debug("Kill Session not required for Redpine locks.");
                    } else {
                        LOGGER.debug("Begin command RADIO kill Session ");
                        killSession();
                        LOGGER.debug("End command RADIO kill Session ");
                    }
                } catch (AccessPointUnavailableException ex) {
                    LOGGER.debug("Session is already closed. AccessPointUnavailableException occured while kill session"
                            + " after Radio Firmware upgrade, ignoring exception and continue :{}", ex);
                    // Nothing to do
                }

            } else if (CommandType.UPGRADE_CC_FIRMWARE.equals(command.getCommandType())) {
                Door door = doorEventInterface.getAccessPoint(command.getAccessPointId());
                // A successful credential controller upgrade resets the connection through the
                // executor instead of killing the session; any other status does nothing.
                if (FirmwareUpgradeStatus.SUCCESS.equals(door.getCredentialCtrlFirmwareUpgradeStatus())) {
                    try {
                        CCLOGGER.info(HidFileUtil.log(command.getAccessPointId(), "", "Credential controller Upgrade successful"));
                        reset();
                    } catch (AccessPointUnavailableException ex) {
                        LOGGER.debug("Session is already closed. AccessPointUnavailableException occured while kill session"
                                + " after controller Firmware upgrade, ignoring exception and continue :{}", ex);
                        // Nothing to do
                    }
                }
            }
        }

        // The result has already been reported in finally, so this value only signals whether the
        // command should be committed.
        return doCommit;
    }

    @Override
    public void killSession() {
        // The flag is cleared before the executor call, so even if closing the session throws,
        // this processor no longer sends commands.
        setOkToSend(false);
        executor.killSession(this.getUniqueId());
    }

    private CommandResult handleCommand(final AccessPointCommand command) {

        // An expired command is never sent to the access point.
        if (command.isExpired()) {
            return onMessageExpired(command);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sending message " + command.getCommandType() + " to " + command.getAccessPointId()
                    + " at " + System.currentTimeMillis());
        }
        CommandResult result = executor.callAccessPoint(command);

        return result;
    }

    private CommandResult onMessageExpired(final AccessPointCommand command) {

        // The TIMEOUT result is what triggerCommandEvent reports for an expired command, because
        // process treats this return as a normal result.
        CommandResult commandResult = CommandResult.createEventResult(CommandResponseCode.TIMEOUT);
        LOGGER.info("Expired message ignored: " + command.getCommandType() + " for " + command.getAccessPointId()
                + " at " + System.currentTimeMillis());

        return commandResult;
    }

    private void triggerCommandEvent(CommandResult result, AccessPointCommand command) {
        // A null command is skipped instead of triggering an event without an id.
        if (command != null) {
            dsrEventAdministrator.triggerEvent(command.getDsrEventId(), result);
        }

    }

    /**
     * The FAILURE result returned here is ignored by process, which relies on the null-result
     * fallback in finally.
     */
    private CommandResult handleRecoverableError(AccessPointCommand command, Exception dce) {

        this.lastException = dce;

        LOGGER.warn("Error trace for recoverable error: ", dce);

        // Appends the DTO id only when the command carries a DTO; otherwise it adds nothing to the
        // message.
        String dtoId = command.getDto() != null ? " DTO id: " + command.getDto().getId() : "";

        LOGGER.warn("Recoverable error while handling command for accessPoint " + command.getAccessPointId() + ": Command: "
                + command.getCommandType().name() + dtoId + " RequestId: " + command.getRequestId()
                + " Message:" + dce.getMessage() + " Type:" + dce.getClass().getSimpleName());
        return CommandResult.createEventResult(CommandResponseCode.FAILURE, null);
    }

    private void handleUnrecoverableError(AccessPointCommand command, Exception uIe) {

        this.lastException = uIe;

        // Log4j takes the trailing exception as the throwable to print, since the message has only
        // two placeholders.
        LOGGER.warn("Unrecoverable error for access point: {} and command {} ", command.getAccessPointId(),
                command.getCommandType().name(), uIe);

        // Add log
        LogEntry logEntry = LogEntryBuilder.createDoorLogEntry(command
                .getAccessPointId(), LogFamily.GENERAL, LogCode.COMMUNICATION_ERROR, LogPriority.ERROR, uIe.getMessage());

        // The request id links the log entry to the failing request before the entry is both saved
        // as a single-entry batch and sent as an event.
        logEntry.setRequestId(command.getRequestId());
        logEntry = addLogEntryDataFromError(logEntry, command, uIe);
        doorEventInterface.saveLogs(new DsrEventMessage(BatchOfLogs.singletonBatch(logEntry)), command.getAccessPointId());
        doorEventInterface.sendEvent(new DsrEventMessage(logEntry), command.getAccessPointId());

        // Log some stuff
        String dtoId = command.getDto() != null ? " DTO id: " + command.getDto().getId() : "";

        LOGGER.warn("Unrecoverable error while handling command for accessPoint " + command.getAccessPointId() + ": Command: "
                + command.getCommandType().name() + dtoId + " RequestId: " + command.getRequestId()
                + " Message:" + uIe.getMessage() + " Type:" + uIe.getClass().getSimpleName());

        // Set lock to "Out of synch"
        if (uIe instanceof NullPointerException) {
            // Null pointer failures get OUT_OF_SYNC_INTERNAL with a fixed message telling the user
            // to reload; every other unrecoverable error uses OUT_OF_SYNC with the access point or
            // exception message.
            doorEventInterface.setDoorOutOfSynch(uniqueId, command.getCommandType(), SynchronizationStatus.OUT_OF_SYNC_INTERNAL,
                    " Internal error has occured while processing command " + command.getCommandType().name()
                            + ", Use reload to recover from this state. If unrecoverable, contact DSR support team with DSR logs.");
        } else {
            doorEventInterface.setDoorOutOfSynch(uniqueId, command.getCommandType(), SynchronizationStatus.OUT_OF_SYNC,
                    getAccessPointOrGenericErrorMessage(uIe));
        }
    }

    /**
     * Adds the command type as a DSR_COMMAND_TYPE data tag and, for door communication exceptions
     * only, the access point's own error as LOCAL_ERROR_MESSAGE; the same entry that was passed in
     * is changed and returned.
     */
    private LogEntry addLogEntryDataFromError(LogEntry logEntry, AccessPointCommand command, Exception e) {

        // Add data tag for command type
        LogData logData = new LogData();
        logData.setName("DSR_COMMAND_TYPE");
        LogDataType value = new LogDataType();
        value.setStringValue(command.getCommandType().name());
        logData.setValue(value);
        logEntry.getLogData().add(logData);

        // Add data tag for local error
        if (e instanceof DoorUnrecoverableErrorCommunicationException) {
            DoorUnrecoverableErrorCommunicationException duec = (DoorUnrecoverableErrorCommunicationException) e;
            LogData localLogData = new LogData();
            localLogData.setName("LOCAL_ERROR_MESSAGE");
            LogDataType localErrorValue = new LogDataType();
            localErrorValue.setStringValue(duec.getAccessPointErrorMessage());
            localLogData.setValue(localErrorValue);
            logEntry.getLogData().add(localLogData);
        }

        return logEntry;
    }

    /**
     * @param exception
     *         to inspect message from
     * @return error message from ap if such exists, otherwise generic message
     */
    private String getAccessPointOrGenericErrorMessage(Exception exception) {

        // The access point's message is preferred; for any other exception the plain message is
        // used, which may be null.
        if (exception instanceof DoorUnrecoverableErrorCommunicationException) {
            final DoorUnrecoverableErrorCommunicationException duec = (DoorUnrecoverableErrorCommunicationException) exception;
            return duec.getAccessPointErrorMessage();
        }

        // Generic error message if no ap error message was found
        return exception.getMessage();
    }

    @Override
    public WorkerPriority getWorkerPriority() {
        return workerPriority;
    }

    @Override
    public boolean isOkToSend() {
        return okToSend;
    }

    @Override
    public void setOkToSend(boolean okToSend) {
        this.okToSend = okToSend;
    }

    @Override
    public Exception getLastException() {
        return lastException;
    }

    @Override
    public void processCallbackLater() {
        // Hands the deferred callback to the executor under this processor's unique id.
        executor.sendCallbackLater(this.getUniqueId());
    }

    @Override
    public void reset() {
        // Like killSession, this clears okToSend first, so no further commands are sent after a
        // reset until the flag is turned back on.
        this.setOkToSend(false);
        executor.reset(this.getUniqueId());
    }
}
