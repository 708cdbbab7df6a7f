/*
 * Facade that door modules receive through DoorModule.setDoorEventInterface and call to report
 * their locks. The router also uses it to administer access points, queue commands and track
 * firmware and reader status. Many methods mirror a DoorRepository method of the same name but use
 * higher-level types, such as AccessPointCommand instead of CommandQueueMessage, or take extra
 * data such as a session id on connect. Nearly every method is keyed by an access point id string.
 * The only checked exception is UnknownIdentityException, declared on connect and disconnect.
 */
package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.exception.UnknownIdentityException;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.model.dto.ModifySerialNumberDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.external.AccessPointImportBean;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.AccessPointReloadReason;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.BulkImportStatus;
import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorOrigin;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.FirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.LogSerialNumber;
import com.assaabloy.shared.dsr.model.internal.NetworkProfile;
import com.assaabloy.shared.dsr.model.internal.RadioFirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.ReaderFirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.model.internal.log.AlarmLogEntry;
import com.assaabloy.shared.dsr.model.internal.radiocertupdate.RadioCertificateUpdateStatus;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.support.model.parameter.GetDsrStatusResponse;
import com.assaabloy.stg.commons.collections.Pair;

import java.util.List;
import java.util.Map;

/**
 * Entry point for everything a door module reports about its locks, and the router's own
 * administration of access points. The implementation is the bean "doorEventInterface".
 */
public interface DoorEventInterface {

    // Set by the module mapper at start-up.

    void setModuleMapper(DoorModuleMapper moduleMapper);

    // Called by door modules to report a lock: registration, connection, attributes, alarms, history
    // and logs.

    Door registerDoorUnlessKnown(String doorTypeId, String doorSerial, DoorOrigin doorOrigin);

    /**
     * sessionId is a boxed Long and comes before the door id, whereas
     * DoorRepository.setDoorConnected takes only the id; callers of both connect and disconnect
     * must handle UnknownIdentityException.
     */
    void setDoorConnected(Long sessionId, String doorId) throws UnknownIdentityException;

    void setDoorDisconnected(String doorId) throws UnknownIdentityException;

    void updateIpAddress(String accessPointId, String ipAddress);

    /**
     * This overload carries notifyUpdatedCallback; the two-argument form below leaves that choice
     * to the implementation.
     */
    void updateDoorAttributes(String accessPointId, Map<AccessPointAttribute, String> attributes, boolean notifyUpdatedCallback);

    void updateDoorAttributes(String accessPointId, Map<AccessPointAttribute, String> attributes);

    /**
     * Takes the (hard limit, soft limit) pairs per system config code in exactly the shape
     * DoorAgent.readAccessPointInfo returns.
     */
    void updateDoorSystemConfig(String accessPointId, Map<Integer, Pair<String, String>> attributes);

    void addAlarmLogEntryToAccessPoint(String accessPointId, AlarmLogEntry alarmLogEntry);

    /**
     * Battery voltage and RSSI are each taken as a String, not a number.
     */
    void addOrUpdateBatteryHistory(String accessPointId, String voltage);

    void addOrUpdateRSSIHistory(String accessPointId, String rssiValue);

    /**
     * saveLogs and sendEvent each come in two forms, with and without an explicit access point id
     * beside the DsrEventMessage.
     */
    void saveLogs(DsrEventMessage dsrEventMessage, String accessPointId);

    void saveLogs(DsrEventMessage dsrEventMessage);

    void sendEvent(DsrEventMessage dsrMessage, String accessPointId);

    void sendEvent(DsrEventMessage dsrEventMessage);

    void setTimeOfLastHouseKeeping(String accessPointId);

    // Access point administration.

    void confirmAccessPoint(String accessPointId);

    void unconfirmAccessPoint(String accessPointId);

    /**
     * Returns a boolean and takes both the new and the old serial number plus a DoorType;
     * DoorRepository.replaceAccessPoint takes only the new serial.
     */
    boolean replaceAccessPoint(String accessPointId, String newSerial, DoorType doorType, String oldSerialNumber);

    /**
     * Unlike DoorRepository.updateAccessPoint, this method also takes a DoorType; the repository
     * has a separate updateDoorType for that.
     */
    void updateAccessPoint(String accessPointId, String serialNumber, boolean updateActulaSerialNumber, DoorType doorType);

    void updateDoorDescription(String accessPointId, Map<AccessPointAttribute, String> attributes);

    /**
     * unregisterDoor acts on one access point, while unregisterAllConfirmedDoor acts on every
     * confirmed one at once.
     */
    void unregisterDoor(String accessPointId);

    void unregisterAllConfirmedDoor();

    void removeAccessPointQueueMessagesAndListeners(String accessPointId);

    void removeAllAccessPointQueueMessagesAndListeners();

    /**
     * Endpoint parameters are set per access point and cleared either for one id or for all at
     * once.
     */
    void setAccessPointEndpointParams(String accessPointId, EndpointParam endpointParam);

    void clearAccessPointEndpointParams(String accessPointId);

    void clearAllAccesspointEndpointParams();

    /**
     * Takes the whole list of import beans in one call; the bulk flag and the long status id apply
     * to the batch, not to each bean.
     */
    void addAndConfirmMultipleAccessPoint(List<AccessPointImportBean> accessPointImportBeanList, boolean isBulkDataImportProcess, long dbStatusId);

    /**
     * There are two background import starters, the regular one and the bulk one. Neither takes
     * arguments, so both get their input from elsewhere.
     */
    void startImportAccessPointBackgroundProcess();

    void startImportAccessPointBackgroundProcessForBulkFunctionality();

    /**
     * The list uses the raw type AccessPointCommand, so command payload types are not checked
     * here. DoorRepository.addBulkProvisioningCommands takes CommandQueueMessage instead.
     */
    void addBulkProvisioningCommands(List<AccessPointCommand> commands);

    /**
     * Has the same signature as DoorRepository.updateBulkImportStatus and returns a
     * BulkImportStatus; the two flags are passed through with the status.
     */
    BulkImportStatus updateBulkImportStatus(BulkImportStatus bulkImportStatus, boolean updateRetryCount, boolean updateCount);

    // Synchronization status and command queue.

    void resetDoorStatus(String accessPointId);

    /**
     * changeDoorStatus returns a boolean, while setDoorOutOfSynch returns nothing and also takes
     * the command type that failed.
     */
    boolean changeDoorStatus(String accessPointId, SynchronizationStatus status, String statusDescription);

    void setDoorOutOfSynch(String accessPointId, CommandType failingCommandType, SynchronizationStatus status, String statusDescription);

    /**
     * Single-door and multi-door forms of the queue check.
     */
    void verifyQueue(String accessPointId);

    void verifyQueueForBulkDoor(List<String> doorIds);

    void notifyListener();

    void detachAllQueueListner();

    /**
     * Takes a list of command types and a Phase. housekeeping is a boxed Boolean, so it accepts
     * null where a primitive would not.
     */
    boolean isAlreadyCommandExists(String accessPointId, List<CommandType> command, Phase phase, Boolean housekeeping);

    /**
     * A getter and setter pair over one flag per access point; DoorRepository keeps methods of the
     * same names.
     */
    boolean isAccessPointEligibleForSendExpectCommands(String accessPointId);

    void setAccessPointEligibleForSendExpectCommands(String accessPointId, boolean eligible);

    /**
     * Takes the door id and a Phase, the same Phase type that isAlreadyCommandExists filters by.
     */
    void cleanHouseKeepingForAccessPoint(String doorId, Phase phase);

    // Queries.

    List<Door> listAccessPoints();

    /**
     * The lists by type take the door type as an id string, not as a DoorType.
     */
    List<Door> listAccessPointByDoorType(String doorTypeId);

    List<Door> listOnlineAccessPoints();

    List<Door> listOnlineAccessPointsByDoorType(String doorTypeId);

    List<Door> fetchAccessPointList(String searchTerm);

    /**
     * Paged, sorted listing: offset and maxResults pick the page, sortBy and sortOrder are plain
     * strings, and filterList is a list of strings. DoorRepository.getAccessPointsList has the
     * identical parameter list.
     */
    List<Door> getAccessPointsList(String searchTerm, String sortBy, String sortOrder, int offset, int maxResults, List<String> filterList);

    /**
     * Ids of confirmed access points, either all of them or for one door type string.
     */
    List<String> listAllConfirmAccessPointIds();

    List<String> listAllConfirmAccessPointIdsByDoorType(String doorType);

    List<String> getDisabledAccessPointIds();

    int countAllConfirmAccessPoints();

    /**
     * Each of these four lookups returns a single Door and declares no exception, unlike
     * DoorRepository.getDoorById.
     */
    Door getAccessPoint(String accessPointId);

    Door findDoorById(String doorId);

    Door getDoorByIpAddress(String accessPointId);

    Door getAccessPointBySerialNumber(String newSerialNumber);

    /**
     * These checks return primitive booleans for a door id.
     */
    boolean isAccessPointOnline(String doorId);

    boolean isAccessPointBatteryPowered(String doorId);

    boolean isAccessPointConfirmed(String doorId);

    boolean isAccessPointMedecoCylinder(String doorId);

    boolean isAccessPointMsfOffline(String doorId);

    /**
     * Returns the same List<CredentialFormat> type as
     * DoorCapabilities.getSupportedCredentialTypeClasses, but looks it up by a door type id
     * string.
     */
    List<CredentialFormat> getSupportedCredentialTypes(String doorTypeId);

    List<DoorType> getAllDoorTypes();

    /**
     * Has the same element type as the list DoorModuleMapper.getDoorModulesInfo returns.
     */
    List<DoorModuleInfo> getDoorModuleInfo();

    NetworkProfile getNetworkConfigurationByName(String profileName);

    List<UserDto> getUserDtoByUserId(List<String> userIds);

    boolean isDSRInstalledAsOTATool();

    /**
     * Declares no checked exception and returns a GetDsrStatusResponse.
     */
    GetDsrStatusResponse testCallbackServer();

    // Commands, reloads and serial number changes.

    void setTimeInAccessPoint(String accessPointId);

    /**
     * These requests each target one access point and return nothing to the caller.
     */
    void readLogs(String accessPointId);

    void reloadAccessPoint(String accessPointId);

    /**
     * Both reload-and-send variants take a message and a resetFullNvram flag, the same kind of
     * choice that ControllerAgent.clearDoorProvisioningData takes.
     */
    void reloadAndSendIntegrityCheckFailureEvent(String accessPointId, String message, boolean resetFullNvram);

    void reloadAndSendResponseTypePinExitsEvent(String accessPointId, String message, boolean resetFullNvram);

    /**
     * Takes an AccessPointReloadReason, matching DoorRepository.updateReloadReason.
     */
    void updateReloadReason(String accessPointId, AccessPointReloadReason reloadReason);

    void enqueQueryFirmwareVersion(String accessPointId);

    void enqueResetControllerForAccessPoint(String accessPointId);

    void sendCommandForFirmwareUpgradeAutomatically(String accessPointId);

    /**
     * Returns a boolean for the change the DTO describes.
     */
    boolean modifySerialNumber(ModifySerialNumberDto modifySerialNumberDto);

    void updateEnhanceModeStatus(BoardSerialNumber boardSerialNumber);

    /**
     * Takes a LogSerialNumber entry, whereas clearBoardSerialNumberAndHistoryData is keyed by
     * access point id only.
     */
    void saveSerialNumberLog(LogSerialNumber logSerialNumber);

    void clearBoardSerialNumberAndHistoryData(String accessPointId);

    void resetAccessPointSystemConfig(String accessPointId);

    void removeAttribute(String accessPointId);

    /**
     * The only method here keyed by both an access point id and a user id.
     */
    void updateOneTimeAuthUseCount(String accessPointId, String userId);

    // Firmware, radio and reader.

    void updateFirmwareUpgradeStatusForAccessPoint(String accessPointId, FirmwareUpgradeStatus status);

    /**
     * Lock firmware and CC firmware share the FirmwareUpgradeStatus type but have separate
     * setters; radio and reader each have a status type of their own.
     */
    void updateCCFirmwareUpgradeStatusForAccessPoint(String accessPointId, FirmwareUpgradeStatus status);

    void updateRadioFirmwareUpgradeStatusForAccessPoint(String accessPointId, RadioFirmwareUpgradeStatus status);

    /**
     * Stores the radio firmware version string, separately from the radio upgrade status.
     */
    void updateRadioFirmwareUpgradeFirmwareVersionForAccessPoint(String accessPointId, String radioFirmwareVersion);

    boolean isRadioFirmwareVersionAttributeApplicable(String accessPointId);

    /**
     * Status is kept per certificate alias within the radio, not per access point alone.
     */
    void updateRadioCertificateStatus(String accessPointId, String certificateAliasInRadio, RadioCertificateUpdateStatus radioCertifcateUpdateStatus);

    void updateReaderFirmwareStatusForAccessPoint(String accessPointId, ReaderFirmwareUpgradeStatus status);

    void updateReaderFirmwareDetailsStatusForAccessPoint(String accessPointId, String status);

    /**
     * Returns a list of strings, whereas DoorRepository.getReaderFirmwareUpgradeDeatiledStatus
     * returns a single String.
     */
    List<String> getReaderFirmwareDetailsStatusForAccessPoint(String accessPointId);

    void resetDoorUpgradeStatus(String doorId);

    /**
     * Takes only the descriptor, with no access point id, while the getter and the clear take the
     * id.
     */
    void updateProxDescriptorListForAccessPoint(ReaderProxDescriptor readerProxDescriptor);

    ReaderProxDescriptor getProxDescriptorListForAccessPoint(String accessPointId);

    void clearReaderProxDescriptorData(String accessPointId);

    /**
     * Clears the data for every access point at once.
     */
    void clearAllReaderProxDescriptorData();
}
