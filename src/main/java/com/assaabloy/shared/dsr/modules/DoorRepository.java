/*
 * Storage contract for access points. It covers registration and confirmation, connection and sync
 * state, attributes, endpoint parameters, per-door configuration, firmware and reader status,
 * histories and bulk import. Lookups declare no exception, except getDoorById and
 * getDoorTypeByDoorId, which throw UnknownIdentityException. Config items, filters, alarms and
 * system configs follow one pattern: a getter by access point id, a bulk variant that takes an
 * ImportedDoor plus defaults, and a getter of the defaults themselves.
 */
package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.exception.UnknownIdentityException;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.AccessPointReloadReason;
import com.assaabloy.shared.dsr.model.internal.BulkImportStatus;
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
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointAlarm;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointFilters;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.model.internal.config.AlarmDefinition;
import com.assaabloy.shared.dsr.model.internal.config.DefaultConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.DefaultFilter;
import com.assaabloy.shared.dsr.model.internal.config.SystemConfigDefinition;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.model.internal.log.AlarmLogEntry;
import com.assaabloy.shared.dsr.model.internal.radiocertupdate.RadioCertificateUpdate;
import com.assaabloy.shared.dsr.model.internal.radiocertupdate.RadioCertificateUpdateStatus;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.stg.commons.collections.Pair;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Persistent state of the access points (doors), their types and per-door configuration, as the
 * router and the door modules read and change it.
 */
public interface DoorRepository {

    Door getDoorById(String northboundIdentifier) throws UnknownIdentityException;

    DoorType getDoorTypeByDoorTypeId(String doorTypeId);

    DoorType getDoorTypeByDoorId(String northboundIdentifier) throws UnknownIdentityException;

    /**
     * Takes the same type id, serial and origin as DoorEventInterface.registerDoorUnlessKnown and
     * returns a Door; getDoorByDoorTypeIdAndSerialNumber looks a door up by the same type id and
     * serial pair.
     */
    Door registerDoor(String doorTypeId, String serialNumber, DoorOrigin doorOrigin);

    /**
     * Confirm, unconfirm and the status update return a boolean rather than declaring an
     * exception.
     */
    boolean confirmAccessPoint(String accessPointId);

    boolean unconfirmAccessPoint(String accessPointId);

    boolean updateDoorStatus(String accessPointId, SynchronizationStatus status, String statusDescription);

    void resetDoorUpgradeStatus(String accessPointId);

    Door getDoorByDoorTypeIdAndSerialNumber(String doorTypeId, String serialNumber);

    /**
     * Connection state is set by access point id alone; the session id that
     * DoorEventInterface.setDoorConnected receives has no place in this call.
     */
    void setDoorConnected(String accessPointId);

    void setDoorDisconnected(String accessPointId);

    void updateAttributes(String accessPointId, Map<AccessPointAttribute, String> attributeStringMap);

    /**
     * Takes only the new serial number, whereas DoorEventInterface.replaceAccessPoint also takes
     * the old serial and a DoorType.
     */
    boolean replaceAccessPoint(String accessPointId, String serialNumber);

    void removeDoor(String accessPointId);

    void setTimeOfLastHouseKeepingForDoor(String accessPointId);

    /**
     * Returns a boolean, unlike DoorEventInterface.addAlarmLogEntryToAccessPoint, which returns
     * nothing.
     */
    boolean addAlarmLogEntry(String accessPointId, AlarmLogEntry alarmLogEntry);

    SynchronizationStatus getSyncStatus(String accessPointId);

    /**
     * Ids (Strings) of the access points due for housekeeping: at most maxNumberOfAccessPoints of
     * those not housekept for repeatInterval milliseconds. Raw, so that callers may take it as a
     * Collection or List of String.
     */
    @SuppressWarnings("rawtypes")
    Collection getAccessPointsTriggeredForHouseKeeping(long repeatInterval, int maxNumberOfAccessPoints);

    /**
     * listDoors filters by a door type id string, while listAllDoors does not filter.
     */
    List<Door> listDoors(String doorTypeId);

    List<Door> listAllDoors();

    List<Door> getDoorList(String searchTerm);

    List<Door> getAccessPointsList(String searchTerm, String sortBy, String sortOrder, int offset, int maxResults, List<String> filterList);

    /**
     * A lookup by access point id that declares no exception, unlike getDoorById.
     */
    Door getLoadedDoor(String accessPointId);

    List<DoorType> getAllDoorTypes();

    /**
     * Takes the Door object itself rather than its id, together with the current and the next
     * endpoint parameters and a Date.
     */
    void updateAccessPointEndpoint(Door accessPoint, EndpointParam endpointParam, EndpointParam nextEndpointParam, Date date);

    /**
     * Endpoint parameters are cleared per access point or for all at once, as in
     * DoorEventInterface.
     */
    void clearAccesspointEndpointParams(String accessPointId);

    void clearAllAccesspointEndpointParams();

    /**
     * Disabled and confirmed ids come back as plain String lists, and the confirmed ones can also
     * be listed by a door type string.
     */
    List<String> getDisabledDoorIds();

    List<String> getConfirmDoorIds();

    List<String> getConfirmDoorIdsByDoorType(String doorType);

    void updateIpAddress(String accessPointId, String ipAddress);

    void updateLastSyncTime(String accessPointId);

    /**
     * Config items are passed per access point as a whole Set.
     */
    void updateDoorConfigItems(String accessPointId, Set<AccessPointConfigItem> doorConfigItems);

    List<DefaultConfigItem> getDefaultConfigItemsByDoorType(DoorType doorType);

    /**
     * selectedItemsOnly is a list of Integer item codes; the filter and alarm getters take the
     * same parameter.
     */
    Set<AccessPointConfigItem> getDoorConfigItems(String accessPointId, List<Integer> selectedItemsOnly);

    /**
     * The bulk variant works from an ImportedDoor and a list of defaults passed in, not from an
     * access point id.
     */
    Set<AccessPointConfigItem> getDoorConfigItemsForBulkFunctionality(ImportedDoor door, List<DefaultConfigItem> defaultConfigItems);

    Set<AccessPointFilters> getDoorFiltersSettings(String accessPointId, List<Integer> selectedItemsOnly);

    Set<AccessPointFilters> getDoorDefaultFiltersSettings(ImportedDoor door, List<DefaultFilter> defaultFilterItems);

    List<DefaultFilter> getDoorDefaultFilters();

    /**
     * Filters can also be read and written one at a time; the getter selects by an Integer target.
     */
    AccessPointFilters getDoorFiltersSettingByTarget(String accessPointId, Integer target);

    void updateDoorFiltersSetting(String accessPointId, AccessPointFilters filter);

    void updateDoorAlarmsConfig(String accessPointId, Set<AccessPointAlarm> accessPointAlarms);

    Set<AccessPointAlarm> getDoorAlarmsSettings(String accessPointId, List<Integer> selectedItemsOnly);

    Set<AccessPointAlarm> getDoorAlarmsSettingsForBulkFunctionality(ImportedDoor door, List<AlarmDefinition> defaultAlarmDefinitions);

    List<AlarmDefinition> getDefaultDoorAlarmsSettings();

    /**
     * The system config getter has no selectedItemsOnly parameter, unlike the getters for config
     * items, filters and alarms.
     */
    Set<AccessPointSystemConfig> getDoorSystemConfigsSettings(String accessPointId);

    Set<AccessPointSystemConfig> getDoorSystemConfigsSettingsForBulkFunctionality(ImportedDoor door, List<SystemConfigDefinition> defaultSystemConfigDefinition);

    List<SystemConfigDefinition> getDefaultSystemConfigDefinition();

    /**
     * Takes no door id, so it gives one long value for all doors.
     */
    long getDoorOtherConfigsSettingsPulseOpen();

    void updateFirmwareUpgradeStatus(String doorId, FirmwareUpgradeStatus status);

    void updateRadioFirmwareUpgradeStatus(String doorId, RadioFirmwareUpgradeStatus status);

    /**
     * Unlike DoorEventInterface.updateAccessPoint, takes no DoorType; updateDoorType changes the
     * type separately.
     */
    void updateAccessPoint(String doorId, String serialNumber, boolean updateActulaSerialNumber);

    void updateRadioFirmwareVersion(String doorId, String radioFirmwareVersion);

    void updateDoorType(String accessPointId, DoorType doorType);

    /**
     * System config is written in two forms: a Set of AccessPointSystemConfig, or the code-keyed
     * (hard limit, soft limit) map that DoorAgent.readAccessPointInfo returns.
     */
    void updateDoorSystemConfigItems(String accessPointId, Set<AccessPointSystemConfig> doorConfigItemsNew);

    void updateDoorSystemConfig(String accessPointId, Map<Integer, Pair<String, String>> attributes);

    /**
     * Saves a Set of certificate updates per access point; each update's status is then set by its
     * alias in the radio.
     */
    void saveRadioCertificateUpdateDetails(String accessPointId, Set<RadioCertificateUpdate> certUpdates);

    void updateRadioCertificateStatus(String accessPointId, String certificateAliasInRadio, RadioCertificateUpdateStatus radioCertifcateUpdateStatus);

    boolean isRadioFirmwareVersionAttributeApplicable(String accessPointId);

    boolean isAccessPointEligibleForSendExpectCommands(String accessPointId);

    void setAccessPointEligibleForSendExpectCommands(String accessPointId, boolean eligible);

    /**
     * Looks up defaults by a list of Integer codes, either per access point as
     * AccessPointConfigItem or per DoorType as DefaultConfigItem for bulk doors.
     */
    Set<AccessPointConfigItem> getDoorDefaultConfigItemsByCode(String accessPointId, List<Integer> codeList);

    List<DefaultConfigItem> getDoorDefaultConfigItemsByCodeForBulkDoor(DoorType doorType, List<Integer> codeList);

    void saveSerialNumberLog(LogSerialNumber logSerialNumber);

    void clearLogSerialNumberData(String accessPointId);

    void resetAccessPointSystemConfig(String accessPointId);

    void clearReaderProxDescriptorData(String accessPointId);

    void updateProxDescriptorListForAccessPoint(ReaderProxDescriptor readerProxDescriptor);

    ReaderProxDescriptor getProxDescriptorListForAccessPoint(String accessPointId);

    void addOrUpdateBatteryHistory(String accessPointId, String voltage);

    void addOrUpdateRSSIHistory(String accessPointId, String rssiValue);

    /**
     * Worker attachment is recorded per access point, and detachAllWorkerInDB acts on all access
     * points at once.
     */
    void attatchWorkerInDB(String accessPointId);

    void detachWorkerInDB(String accessPointId);

    Door getDoorByIpAddress(String ipAddress);

    void detachAllWorkerInDB();

    void clearAllReaderProxDescriptorData();

    void unregisterAllConfirmedDoor();

    /**
     * Returns an int count, as DoorEventInterface.countAllConfirmAccessPoints does.
     */
    int countConfirmDoors();

    /**
     * Takes new doors and updated doors as two separate lists in one call.
     */
    void registerBulkDoors(List<Door> newDoors, List<Door> updatedDoorsList);

    /**
     * Returns a map with String keys and String values pairing serial numbers and door ids.
     */
    Map<String, String> getSerialNumberAndDoorId();

    /**
     * A batch lookup by a list of ids, returning Door objects or ImportedDoor objects; the
     * ImportedDoor form is what the bulk config getters take.
     */
    List<Door> getConfirmDoorByIds(List<String> accessPointIdList);

    List<ImportedDoor> getConfirmImportedDoorByIds(List<String> accessPointIdList);

    void purseAllS2Door();

    /**
     * Writes back a list of ImportedDoor objects.
     */
    void updateImportedDoors(List<ImportedDoor> importedDoorsList);

    void updateReloadReason(String accessPointId, AccessPointReloadReason reloadReason);

    /**
     * Takes CommandQueueMessage objects, whereas DoorEventInterface.addBulkProvisioningCommands
     * takes AccessPointCommand.
     */
    void addBulkProvisioningCommands(List<CommandQueueMessage> commandQueueMessages);

    BulkImportStatus updateBulkImportStatus(BulkImportStatus bulkImportStatus, boolean updateRetryCount, boolean updateCount);

    void removeAttribute(String accessPointId);

    NetworkProfile getNetworkConfigurationByName(String profileName);

    /**
     * Reader firmware has an enum status and a separate detailed status held as a String, which is
     * read back as a single String.
     */
    void updateReaderFirmwareUpgradeStatus(String doorId, ReaderFirmwareUpgradeStatus status);

    void updateReaderFirmwareUpgradeDeatiledStatus(String doorId, String status);

    String getReaderFirmwareUpgradeDeatiledStatus(String doorId);

    /**
     * CC firmware status uses the same FirmwareUpgradeStatus type as updateFirmwareUpgradeStatus
     * but has its own setter.
     */
    void updateCCFirmwareUpgradeStatus(String doorId, FirmwareUpgradeStatus status);
}
