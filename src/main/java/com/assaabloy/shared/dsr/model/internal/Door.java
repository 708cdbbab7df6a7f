/*
 * Holds everything the router keeps per door: identity and type, serial numbers, connection flags,
 * synchronization and firmware upgrade status with their times, limits, the latest alarm, reported
 * attributes and configuration sets. Doors are built through createDoor, from an id alone or with
 * a type. The type decides isBatteryPowered, isCylinder and isMsfOffline, all of which are false
 * without a type. The configuration update methods only add to their sets and updateAttributes
 * merges, so nothing here removes stale entries, and the getters return the live collections.
 */
package com.assaabloy.shared.dsr.model.internal;

import com.assaabloy.shared.dsr.model.internal.config.AccessPointAlarm;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointFilters;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.model.internal.log.AlarmLogEntry;
import com.assaabloy.shared.dsr.model.internal.radiocertupdate.RadioCertificateUpdate;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A door (access point): a lock known to the router, with its type, serial numbers, connection and
 * synchronization state, reported attributes and per-door configuration. The configuration sets
 * and the attribute map are edited in place, so they stay the instances the persistence layer
 * tracks. Doors are equal when their ids are, so a door made from an id alone matches a loaded one.
 */
public class Door extends PersistenceBase {

    private static final long serialVersionUID = 1L;

    private DoorType doorType;
    private String serialNumber;
    /**
     * Kept apart from serialNumber; the two may differ, and nothing here keeps them in step.
     */
    private String actualSerialNumber;
    private String ipAddress;
    private DoorOrigin doorOrigin;

    /**
     * The primitive flags all start false on a new door.
     */
    private boolean confirmed;
    private boolean connected;
    private boolean online;
    private boolean workerCreated;
    private boolean radioInitialized;

    /**
     * Starts as UNKNOWN rather than null, so synchStatus() returns null only if null is set
     * explicitly.
     */
    private SynchronizationStatus synchStatus = SynchronizationStatus.UNKNOWN;
    private String statusDescription;
    private Date lastSyncTime;
    private Date timeOfLastCommunicationError;
    /**
     * A Calendar, unlike the other times here; wasLastSeen turns it into a Date.
     */
    private Calendar timeOfLastHouseKeeping;

    /**
     * Lock, credential controller, radio and reader firmware each have their own status and time
     * of last upgrade; the reader also has a detailed status text.
     */
    private FirmwareUpgradeStatus firmwareUpgradeStatus;
    private Date timeOfLastFirmwareUpgrade;
    private FirmwareUpgradeStatus credentialCtrlFirmwareUpgradeStatus;
    private Date timeOfLastcredentialCtrlFirmwareUpgrade;
    private RadioFirmwareUpgradeStatus radioFirmwareUpgradeStatus;
    private Date timeOfLastRadioFirmwareUpgrade;
    private ReaderFirmwareUpgradeStatus readerFirmwareUpgradeStatus;
    private String readerFirmwareUpgradeDetailedStatus;
    private Date timeOfLastReaderFirmwareUpgrade;

    /**
     * Held as text and only read here.
     */
    private String userLimit;
    private String timeZoneLimit;

    /**
     * Only the latest alarm is kept; addAlarm overwrites it.
     */
    private AlarmLogEntry lastAlarm;

    /**
     * An EnumMap, so iteration follows the declaration order of AccessPointAttribute and null keys
     * are rejected.
     */
    private Map<AccessPointAttribute, String> doorAttributes = new EnumMap<>(AccessPointAttribute.class);
    /**
     * Set-based, so an item equal to one already present is not added again; what counts as equal
     * depends on each item type's own equals.
     */
    private Set<AccessPointConfigItem> doorConfigItems = new HashSet<>();
    private Set<AccessPointFilters> doorFiltersConfig = new HashSet<>();
    private Set<AccessPointAlarm> doorAlarmsConfig = new HashSet<>();
    private Set<AccessPointSystemConfig> doorSystemConfig = new HashSet<>();
    private Set<RadioCertificateUpdate> doorRadioCertificateUpdates = new HashSet<>();

    /**
     * Leaves the id and type null; synchStatus still starts as UNKNOWN and the collections start
     * empty.
     */
    protected Door() {
    }

    /**
     * Private, so doors are made only through the createDoor factories.
     */
    private Door(String id, DoorType doorType) {
        super(id);
        this.doorType = doorType;
    }

    /**
     * A door known by its id only, to stand for a stored door (equality is by id).
     */
    public static Door createDoor(String id) {
        // The type is null, so isBatteryPowered, isCylinder and isMsfOffline all return false for
        // such a door.
        return new Door(id, null);
    }

    public static Door createDoor(String id, DoorType doorType) {
        return new Door(id, doorType);
    }

    public DoorType getDoorType() {
        return doorType;
    }

    public void setDoorType(DoorType doorType) {
        this.doorType = doorType;
    }

    public boolean isBatteryPowered() {
        // A door without a type counts as not battery powered.
        return getDoorType() != null && getDoorType().isDoorTypeBatteryPowered();
    }

    public boolean isCylinder() {
        return getDoorType() != null && getDoorType().isDoorTypeMedecoCylinder();
    }

    public boolean isNotCylinder() {
        // Also true when the type is unknown, because isCylinder is then false.
        return !isCylinder();
    }

    public boolean isMsfOffline() {
        return getDoorType() != null && getDoorType().isDoorTypeMsfOffline();
    }

    public boolean isNotMsfOffline() {
        // Likewise true for a door with no type.
        return !isMsfOffline();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getActualSerialNumber() {
        return actualSerialNumber;
    }

    public void setActualSerialNumber(String actualSerialNumber) {
        this.actualSerialNumber = actualSerialNumber;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setDoorOrigin(DoorOrigin doorOrigin) {
        this.doorOrigin = doorOrigin;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setWorkerCreated(boolean workerCreated) {
        this.workerCreated = workerCreated;
    }

    public boolean isRadioInitialized() {
        return radioInitialized;
    }

    public void setRadioInitialized(boolean radioInitialized) {
        this.radioInitialized = radioInitialized;
    }

    /**
     * Named without the get prefix, so JavaBeans introspection does not treat it as a readable
     * property; timeOfLastCommunicationError below follows the same pattern.
     */
    public SynchronizationStatus synchStatus() {
        return synchStatus;
    }

    public void setSynchStatus(SynchronizationStatus synchStatus) {
        this.synchStatus = synchStatus;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public Date timeOfLastCommunicationError() {
        return timeOfLastCommunicationError;
    }

    public void setTimeOfLastCommunicationError(Date timeOfLastCommunicationError) {
        this.timeOfLastCommunicationError = timeOfLastCommunicationError;
    }

    public void setTimeOfLastHouseKeeping(Calendar timeOfLastHouseKeeping) {
        this.timeOfLastHouseKeeping = timeOfLastHouseKeeping;
    }

    /**
     * The door was last seen when it was last housekept, which happens on every connection.
     */
    public Date wasLastSeen() {
        // Null until a housekeeping time has been set; otherwise the Calendar's instant as a Date.
        return timeOfLastHouseKeeping == null ? null : timeOfLastHouseKeeping.getTime();
    }

    public FirmwareUpgradeStatus getFirmwareUpgradeStatus() {
        return firmwareUpgradeStatus;
    }

    public void setFirmwareUpgradeStatus(FirmwareUpgradeStatus firmwareUpgradeStatus) {
        this.firmwareUpgradeStatus = firmwareUpgradeStatus;
    }

    public Date getTimeOfLastFirmwareUpgrade() {
        return timeOfLastFirmwareUpgrade;
    }

    public void setTimeOfLastFirmwareUpgrade(Date timeOfLastFirmwareUpgrade) {
        this.timeOfLastFirmwareUpgrade = timeOfLastFirmwareUpgrade;
    }

    public FirmwareUpgradeStatus getCredentialCtrlFirmwareUpgradeStatus() {
        return credentialCtrlFirmwareUpgradeStatus;
    }

    public void setCredentialCtrlFirmwareUpgradeStatus(FirmwareUpgradeStatus credentialCtrlFirmwareUpgradeStatus) {
        this.credentialCtrlFirmwareUpgradeStatus = credentialCtrlFirmwareUpgradeStatus;
    }

    public void setTimeOfLastcredentialCtrlFirmwareUpgrade(Date timeOfLastcredentialCtrlFirmwareUpgrade) {
        this.timeOfLastcredentialCtrlFirmwareUpgrade = timeOfLastcredentialCtrlFirmwareUpgrade;
    }

    public void setRadioFirmwareUpgradeStatus(RadioFirmwareUpgradeStatus radioFirmwareUpgradeStatus) {
        this.radioFirmwareUpgradeStatus = radioFirmwareUpgradeStatus;
    }

    public void setTimeOfLastRadioFirmwareUpgrade(Date timeOfLastRadioFirmwareUpgrade) {
        this.timeOfLastRadioFirmwareUpgrade = timeOfLastRadioFirmwareUpgrade;
    }

    public void setReaderFirmwareUpgradeStatus(ReaderFirmwareUpgradeStatus readerFirmwareUpgradeStatus) {
        this.readerFirmwareUpgradeStatus = readerFirmwareUpgradeStatus;
    }

    public String getReaderFirmwareUpgradeDetailedStatus() {
        return readerFirmwareUpgradeDetailedStatus;
    }

    public void setReaderFirmwareUpgradeDetailedStatus(String readerFirmwareUpgradeDetailedStatus) {
        this.readerFirmwareUpgradeDetailedStatus = readerFirmwareUpgradeDetailedStatus;
    }

    public void setTimeOfLastReaderFirmwareUpgrade(Date timeOfLastReaderFirmwareUpgrade) {
        this.timeOfLastReaderFirmwareUpgrade = timeOfLastReaderFirmwareUpgrade;
    }

    public String getUserLimit() {
        return userLimit;
    }

    public String getTimeZoneLimit() {
        return timeZoneLimit;
    }

    /**
     * The lock controller's firmware version, as last reported.
     */
    public String getDoorFirmware() {
        // Null when the door has not reported that attribute.
        return getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
    }

    public AlarmLogEntry getLastAlarm() {
        return lastAlarm;
    }

    /**
     * Records an alarm reported by the door; the door keeps the latest one.
     */
    public void addAlarm(AlarmLogEntry alarm) {
        // Replaces any earlier alarm without comparing times, so the last one added wins even if
        // it is older.
        this.lastAlarm = alarm;
    }

    /**
     * The door's attribute map itself; changes to it change the door.
     */
    public Map<AccessPointAttribute, String> getDoorAttributes() {
        return doorAttributes;
    }

    public Map<AccessPointAttribute, String> attributes() {
        // The same live map as getDoorAttributes, under a name that is not a bean getter.
        return doorAttributes;
    }

    public String getAttribute(AccessPointAttribute attribute) {
        // Null for an attribute that was never set.
        return doorAttributes.get(attribute);
    }

    public void setAttribute(AccessPointAttribute attribute, String value) {
        // Overwrites any earlier value; a null attribute throws NullPointerException, because
        // EnumMap rejects null keys.
        doorAttributes.put(attribute, value);
    }

    /**
     * Merges the given attributes into the door's: given keys are set, others are kept. The map
     * may be the door's own (as returned by getDoorAttributes), which then is already merged.
     */
    public void updateAttributes(Map<AccessPointAttribute, String> attributes) {
        // Null is ignored. Given keys overwrite and the rest stay, e.g. a door with {A=1,B=2}
        // merged with {B=3} ends with {A=1,B=3}.
        if (attributes == null || attributes == doorAttributes) {
            return;
        }
        doorAttributes.putAll(attributes);
    }

    public Set<AccessPointConfigItem> getDoorConfigItems() {
        return doorConfigItems;
    }

    public void updateConfigItems(Set<AccessPointConfigItem> configItems) {
        // Only adds: items already present by equals stay as they were, and nothing is removed; a
        // null set throws NullPointerException.
        doorConfigItems.addAll(configItems);
    }

    public Set<AccessPointFilters> getDoorFiltersConfig() {
        return doorFiltersConfig;
    }

    public void updateFiltersConfig(AccessPointFilters filters) {
        // Adds one filter entry; an equal entry already in the set is kept.
        doorFiltersConfig.add(filters);
    }

    public Set<AccessPointAlarm> getDoorAlarmsConfig() {
        return doorAlarmsConfig;
    }

    public void updateAlarmsConfig(Set<AccessPointAlarm> alarms) {
        // Only adds, like updateConfigItems; earlier alarm entries are never removed here.
        doorAlarmsConfig.addAll(alarms);
    }

    public Set<AccessPointSystemConfig> getDoorSystemConfig() {
        return doorSystemConfig;
    }

    /**
     * The door's system configs keyed by their config code.
     */
    public Map<Integer, AccessPointSystemConfig> getDoorSystemConfigAsMap() {
        // Built fresh on each call. If two configs share a code, the one met later in HashSet
        // order wins, so which one is kept has no stable order.
        Map<Integer, AccessPointSystemConfig> configs = new HashMap<>();
        for (AccessPointSystemConfig config : doorSystemConfig) {
            // A config without a system config throws NullPointerException here.
            configs.put(config.getSystemConfig().getConfigCode(), config);
        }
        return configs;
    }

    public void updateSystemConfig(Set<AccessPointSystemConfig> systemConfigs) {
        // Only adds; an equal config already in the set is kept unchanged.
        doorSystemConfig.addAll(systemConfigs);
    }

    public Set<RadioCertificateUpdate> getDoorRadioCertificateUpdates() {
        return doorRadioCertificateUpdates;
    }

    public void updateRadioCertificateUpdates(Set<RadioCertificateUpdate> updates) {
        // Only adds; earlier updates stay in the set.
        doorRadioCertificateUpdates.addAll(updates);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // A door without an id equals only itself, in line with hashCode returning 0 for it.
        if (!(other instanceof Door) || getId() == null) {
            return false;
        }
        // Type, serial numbers and state are ignored, e.g. createDoor("D1") equals a loaded door
        // D1 even when their types differ, which is how Authorization's id-only doors match stored
        // ones in sets.
        return getId().equals(((Door) other).getId());
    }

    @Override
    public int hashCode() {
        return getId() == null ? 0 : getId().hashCode();
    }
}
