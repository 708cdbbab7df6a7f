// Stand-in for one lock (battery or powered) served by the simulated door module: what the lock keeps
// in its memory. It holds what the router sent it (users, schedules, authorizations, modes, config,
// keys, prox table, firmware, network settings), its clock, door state and attributes, and its access log.
package com.assaabloy.shared.dsr.stubs.simulated;

import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.NetworkProfile;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogEntryBuilder;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.model.internal.log.LogOrigin;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.modules.DoorRestState;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.util.HumanInterface;
import com.assaabloy.stg.commons.collections.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps all of the lock's state behind the instance monitor, since every accessor is synchronized;
 * connectMonitor is a separate object that is handed out and that none of this class's own methods
 * lock on. Collection getters return fresh copies, and the prox descriptor is copied field by
 * field on the way in and out, so the lock's state changes only through the package-private
 * setters. The clock is stored as an offset from system time, so after setDateTime the value from
 * getDateTime keeps advancing with real time, and log records are stamped with that clock.
 * uploadFirmware only marks a reboot as pending: the new version appears in the attributes once
 * reboot runs, which also closes the reader tunnel and ends any open-door window. The log keeps
 * the newest 1000 records and drops the oldest first.
 */
public class SimulatedLock {

    private static final int MAX_LOGS = 1000;

    private static final class LogRecord {
        private final Date time;
        private final LogFamily family;
        private final LogCode code;
        private final Map<String, String> data;

        private LogRecord(Date time, LogFamily family, LogCode code, Map<String, String> data) {
            this.time = time;
            this.family = family;
            this.code = code;
            this.data = data;
        }
    }

    private final Object connectMonitor = new Object();
    private String serialNumber;
    private String doorId;
    private Long sessionId;
    private boolean failing;
    private boolean offline;
    private boolean rebootPending;
    private String pendingFirmware;
    private long clockOffset;
    private boolean daylightSavingSet;
    private DoorRestState restState = DoorRestState.DOORSTATE_CLOSED_LOCKED;
    private long openUntil;
    private Credential presentedCredential;
    private Boolean lastDecisionGranted;
    private boolean readerTunnelOpen;
    private boolean radioAesEnabled;
    private EndpointParam endpointParam;
    private EndpointParam radioEndpointParam;
    private ReaderProxDescriptor proxDescriptor;
    private NetworkProfile networkProfile;
    private boolean nistPiv;

    private final Map<AccessPointAttribute, String> attributes = new EnumMap<>(AccessPointAttribute.class);
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Schedule> schedules = new LinkedHashMap<>();
    private final Map<String, AuthorizationDto> authorizations = new LinkedHashMap<>();
    private final Map<String, AccessPointModeDto> accessPointModes = new LinkedHashMap<>();
    private final Map<Integer, String> configItems = new LinkedHashMap<>();
    private final Map<Integer, String> filters = new LinkedHashMap<>();
    private final Map<Integer, Integer> alarms = new LinkedHashMap<>();
    private final Map<Integer, String> systemConfig = new LinkedHashMap<>();
    private final Map<Integer, String> systemConfigLimits = new LinkedHashMap<>();
    private final Map<String, DeviceSpecificCommand> deviceSpecificCommands = new LinkedHashMap<>();
    private final Map<String, String> radioCertificates = new LinkedHashMap<>();
    private final List<String> readerFirmwareFiles = new ArrayList<>();
    private final List<String[]> readerDescriptors = new ArrayList<>();
    private final List<String> nvramBackups = new ArrayList<>();
    private final List<LogRecord> logs = new ArrayList<>();

    SimulatedLock(String serialNumber, String firmwareVersion, String radioFirmwareVersion) {
        this.serialNumber = serialNumber;
        SerialNumber serial = new SerialNumber(serialNumber);
        attributes.put(AccessPointAttribute.SERIAL_NUMBER, serialNumber);
        attributes.put(AccessPointAttribute.SERIAL_NUMBER_INTERNAL, serialNumber);
        attributes.put(AccessPointAttribute.FIRMWARE_VERSION, firmwareVersion);
        attributes.put(AccessPointAttribute.FIRMWARE_TAMPERED, "FALSE");
        attributes.put(AccessPointAttribute.TAMPERED, "FALSE");
        attributes.put(AccessPointAttribute.DOOR_STATE, "CLOSED");
        attributes.put(AccessPointAttribute.LOCK_STATE, "LOCKED");
        if (serial.getPower() == SerialNumber.Power.BATTERIES) {
            attributes.put(AccessPointAttribute.BATTERY_LEVEL, "9.0");
        } else {
            attributes.put(AccessPointAttribute.DC_VOLTAGE, "24.0");
        }
        if (serial.getNetwork() == SerialNumber.Network.WIFI) {
            attributes.put(AccessPointAttribute.RADIO_FIRMWARE_VERSION, radioFirmwareVersion);
            attributes.put(AccessPointAttribute.NETWORK_RSSI, "-55");
            attributes.put(AccessPointAttribute.NETWORK_SSID, "simulated");
        }
        if (HumanInterface.islockHumanInterfaceCredentialControllerType(serialNumber)) {
            attributes.put(AccessPointAttribute.CC_FIRMWARE_VERSION, "v00.01.00.100");
            attributes.put(AccessPointAttribute.CC_HARDWARE_VERSION, "1");
            attributes.put(AccessPointAttribute.CC_SERIAL_NUMBER, "CC" + serialNumber.substring(2, 9));
        }
        if (HumanInterface.islockHumanInterfaceMulticlassType(serialNumber)) {
            attributes.put(AccessPointAttribute.READER_CORE_FIRMWARE_ID, "CORE-1.0");
            attributes.put(AccessPointAttribute.READER_SAM_FIRMWARE_ID, "SAM-1.0");
            attributes.put(AccessPointAttribute.READER_IS_BLE, "TRUE");
        }
    }

    Object connectMonitor() {
        return connectMonitor;
    }

    // Identity and session

    public synchronized String getSerialNumber() {
        return serialNumber;
    }

    synchronized void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        attributes.put(AccessPointAttribute.SERIAL_NUMBER, serialNumber);
        attributes.put(AccessPointAttribute.SERIAL_NUMBER_INTERNAL, serialNumber);
    }

    public synchronized boolean isBatteryPowered() {
        return new SerialNumber(serialNumber).getPower() == SerialNumber.Power.BATTERIES;
    }

    public synchronized String getDoorId() {
        return doorId;
    }

    synchronized void setDoorId(String doorId) {
        this.doorId = doorId;
    }

    synchronized Long getSessionId() {
        return sessionId;
    }

    synchronized void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public synchronized boolean isConnected() {
        return sessionId != null;
    }

    public synchronized boolean isFailing() {
        return failing;
    }

    synchronized void setFailing(boolean failing) {
        this.failing = failing;
    }

    public synchronized boolean isOffline() {
        return offline;
    }

    synchronized void setOffline(boolean offline) {
        this.offline = offline;
    }

    synchronized void setRebootPending() {
        this.rebootPending = true;
    }

    synchronized boolean isRebootPending() {
        return rebootPending;
    }

    /**
     * Restarts the lock: a firmware image uploaded before takes effect, the door locks again.
     * Returns true when a new firmware version now runs.
     */
    synchronized boolean reboot() {
        if (!rebootPending) {
            return false;
        }
        rebootPending = false;
        readerTunnelOpen = false;
        openUntil = 0;
        if (pendingFirmware != null) {
            attributes.put(AccessPointAttribute.FIRMWARE_VERSION, pendingFirmware);
            pendingFirmware = null;
            return true;
        }
        return false;
    }

    synchronized void uploadFirmware(String firmwareVersion) {
        pendingFirmware = firmwareVersion;
        rebootPending = true;
    }

    // Attributes

    public synchronized Map<AccessPointAttribute, String> getAttributes() {
        return new EnumMap<>(attributes);
    }

    public synchronized String getAttribute(AccessPointAttribute attribute) {
        return attributes.get(attribute);
    }

    synchronized void putAttribute(AccessPointAttribute attribute, String value) {
        attributes.put(attribute, value);
    }

    /**
     * The requested attributes the lock has a value for.
     */
    synchronized Map<AccessPointAttribute, String> readAttributes(List<AccessPointAttribute> requested) {
        Map<AccessPointAttribute, String> result = new EnumMap<>(AccessPointAttribute.class);
        for (AccessPointAttribute attribute : requested) {
            String value = attributes.get(attribute);
            if (value != null) {
                result.put(attribute, value);
            }
        }
        return result;
    }

    public synchronized String getFirmwareVersion() {
        return attributes.get(AccessPointAttribute.FIRMWARE_VERSION);
    }

    // Clock and door

    public synchronized Date getDateTime() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    synchronized void setDateTime(Date date) {
        clockOffset = date.getTime() - System.currentTimeMillis();
    }

    public synchronized boolean isDaylightSavingSet() {
        return daylightSavingSet;
    }

    synchronized void setDaylightSavingSet() {
        daylightSavingSet = true;
    }

    public synchronized DoorRestState getDoorRestState() {
        return restState;
    }

    synchronized void setDoorRestState(DoorRestState restState) {
        this.restState = restState;
        attributes.put(AccessPointAttribute.LOCK_STATE, restState == DoorRestState.DOORSTATE_CLOSED_UNLOCKED ? "UNLOCKED" : "LOCKED");
    }

    /**
     * True while a grant keeps the door open.
     */
    public synchronized boolean isOpen() {
        return System.currentTimeMillis() < openUntil;
    }

    synchronized void open(long milliseconds) {
        openUntil = System.currentTimeMillis() + milliseconds;
    }

    synchronized void setPresentedCredential(Credential credential) {
        this.presentedCredential = credential;
    }

    synchronized Credential takePresentedCredential() {
        Credential credential = presentedCredential;
        presentedCredential = null;
        return credential;
    }

    /**
     * True after a grant, false after a deny, null before either.
     */
    public synchronized Boolean getLastDecisionGranted() {
        return lastDecisionGranted;
    }

    synchronized void setLastDecisionGranted(Boolean granted) {
        this.lastDecisionGranted = granted;
    }

    // Provisioning data

    public synchronized Map<String, User> getUsers() {
        return new LinkedHashMap<>(users);
    }

    synchronized void putUser(String userId, User user) {
        users.put(userId, user);
    }

    synchronized void removeUser(String userId) {
        users.remove(userId);
    }

    /**
     * The id of the user holding this credential (same format and value), or null.
     */
    synchronized String findUserId(Credential credential) {
        for (Map.Entry<String, User> entry : users.entrySet()) {
            User user = entry.getValue();
            if (user == null || user.getCredentials() == null) {
                continue;
            }
            for (Credential held : user.getCredentials()) {
                if (held.getFormat() == credential.getFormat()
                        && Objects.equals(held.getCredentialValueAsString(), credential.getCredentialValueAsString())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * True when an authorization held by the lock gives this user limited (one-time) use.
     */
    synchronized boolean isLimitedUse(String userId) {
        for (AuthorizationDto authorization : authorizations.values()) {
            if (authorization.getUserIds() != null && authorization.getUserIds().contains(userId)
                    && authorization.getAuthorizationTypes() != null
                    && authorization.getAuthorizationTypes().contains(AuthorizationType.LIMITED_USE)) {
                return true;
            }
        }
        return false;
    }

    public synchronized Map<String, Schedule> getSchedules() {
        return new LinkedHashMap<>(schedules);
    }

    synchronized void putSchedule(Schedule schedule) {
        schedules.put(schedule.getId(), schedule);
    }

    synchronized void removeSchedule(String scheduleId) {
        schedules.remove(scheduleId);
    }

    public synchronized Map<String, AuthorizationDto> getAuthorizations() {
        return new LinkedHashMap<>(authorizations);
    }

    synchronized void putAuthorization(AuthorizationDto authorization) {
        authorizations.put(authorization.getId(), authorization);
    }

    synchronized void removeAuthorization(String authorizationId) {
        authorizations.remove(authorizationId);
    }

    public synchronized Map<String, AccessPointModeDto> getAccessPointModes() {
        return new LinkedHashMap<>(accessPointModes);
    }

    synchronized void putAccessPointMode(AccessPointModeDto accessPointMode) {
        accessPointModes.put(accessPointMode.getId(), accessPointMode);
    }

    synchronized void removeAccessPointMode(String accessPointModeId) {
        accessPointModes.remove(accessPointModeId);
    }

    /**
     * Empties the provisioning data; a full NVRAM reset also drops the configuration.
     */
    synchronized void clearProvisioningData(boolean fullReset) {
        users.clear();
        schedules.clear();
        authorizations.clear();
        accessPointModes.clear();
        if (fullReset) {
            configItems.clear();
            filters.clear();
            alarms.clear();
            systemConfig.clear();
            systemConfigLimits.clear();
            deviceSpecificCommands.clear();
        }
    }

    // Configuration

    public synchronized Map<Integer, String> getConfigItems() {
        return new LinkedHashMap<>(configItems);
    }

    synchronized void putConfigItem(Integer code, String value) {
        configItems.put(code, value);
    }

    public synchronized Map<Integer, String> getFilters() {
        return new LinkedHashMap<>(filters);
    }

    synchronized void putFilter(Integer target, String bits) {
        filters.put(target, bits);
    }

    public synchronized Map<Integer, Integer> getAlarms() {
        return new LinkedHashMap<>(alarms);
    }

    synchronized void putAlarm(Integer code, int mode) {
        alarms.put(code, mode);
    }

    public synchronized Map<Integer, String> getSystemConfig() {
        return new LinkedHashMap<>(systemConfig);
    }

    /**
     * Sets a system config value and, when given, its limit, as the lock holds them.
     */
    public synchronized void putSystemConfig(Integer code, String value, String limit) {
        systemConfig.put(code, value);
        if (limit != null) {
            systemConfigLimits.put(code, limit);
        }
    }

    /**
     * Per system config code: (hard limit, soft limit = current value).
     */
    synchronized Map<Integer, Pair<String, String>> getSystemConfigLimits() {
        Map<Integer, Pair<String, String>> limits = new LinkedHashMap<>();
        for (Map.Entry<Integer, String> limit : systemConfigLimits.entrySet()) {
            limits.put(limit.getKey(), new Pair<>(limit.getValue(), systemConfig.get(limit.getKey())));
        }
        return limits;
    }

    synchronized String getSystemConfigLimit(Integer code) {
        return systemConfigLimits.get(code);
    }

    public synchronized Map<String, DeviceSpecificCommand> getDeviceSpecificCommands() {
        return new LinkedHashMap<>(deviceSpecificCommands);
    }

    synchronized void putDeviceSpecificCommand(DeviceSpecificCommand command) {
        deviceSpecificCommands.put(command.getCommandName(), command);
    }

    // Keys

    public synchronized EndpointParam getEndpointParam() {
        return endpointParam;
    }

    synchronized void setEndpointParam(EndpointParam endpointParam) {
        this.endpointParam = endpointParam;
    }

    public synchronized boolean isRadioAesEnabled() {
        return radioAesEnabled;
    }

    public synchronized EndpointParam getRadioEndpointParam() {
        return radioEndpointParam;
    }

    synchronized void setRadioAes(boolean enabled, EndpointParam endpointParam) {
        this.radioAesEnabled = enabled;
        this.radioEndpointParam = endpointParam;
    }

    // Reader

    public synchronized ReaderProxDescriptor getProxDescriptor() {
        return copy(proxDescriptor);
    }

    synchronized void setProxDescriptor(ReaderProxDescriptor descriptor) {
        this.proxDescriptor = copy(descriptor);
    }

    public synchronized boolean isReaderTunnelOpen() {
        return readerTunnelOpen;
    }

    synchronized void setReaderTunnelOpen(boolean open) {
        this.readerTunnelOpen = open;
    }

    public synchronized List<String> getReaderFirmwareFiles() {
        return new ArrayList<>(readerFirmwareFiles);
    }

    synchronized void addReaderFirmwareFile(String fileName) {
        readerFirmwareFiles.add(fileName);
    }

    public synchronized List<String[]> getReaderDescriptors() {
        return new ArrayList<>(readerDescriptors);
    }

    public synchronized boolean isNistPiv() {
        return nistPiv;
    }

    synchronized void setReaderDescriptors(List<String[]> descriptors, boolean nistPiv) {
        readerDescriptors.clear();
        if (descriptors != null) {
            readerDescriptors.addAll(descriptors);
        }
        this.nistPiv = nistPiv;
    }

    // Radio and network

    public synchronized NetworkProfile getNetworkProfile() {
        return networkProfile;
    }

    synchronized void setNetworkProfile(NetworkProfile networkProfile) {
        this.networkProfile = networkProfile;
    }

    public synchronized Map<String, String> getRadioCertificates() {
        return new LinkedHashMap<>(radioCertificates);
    }

    synchronized void putRadioCertificate(String alias, String certificateFile) {
        radioCertificates.put(alias, certificateFile);
    }

    public synchronized List<String> getNvramBackups() {
        return new ArrayList<>(nvramBackups);
    }

    synchronized void addNvramBackup(String file) {
        nvramBackups.add(file);
    }

    // Access log

    synchronized void addLog(LogFamily family, LogCode code, Map<String, String> data) {
        logs.add(new LogRecord(getDateTime(), family, code, new LinkedHashMap<>(data)));
        if (logs.size() > MAX_LOGS) {
            logs.remove(0);
        }
    }

    /**
     * Fresh log entries for the records stamped from..to (a null bound is open), by the lock's clock.
     */
    synchronized List<LogEntry> getLogs(Date from, Date to) {
        List<LogEntry> entries = new ArrayList<>();
        for (LogRecord record : logs) {
            if ((from != null && record.time.before(from)) || (to != null && record.time.after(to))) {
                continue;
            }
            LogEntryBuilder builder = new LogEntryBuilder(record.family, record.code, LogOrigin.accessPointOrigin(doorId), record.time);
            record.data.forEach(builder::addStringData);
            entries.add(builder.getLogEntry());
        }
        return entries;
    }

    private static ReaderProxDescriptor copy(ReaderProxDescriptor source) {
        if (source == null) {
            return null;
        }
        ReaderProxDescriptor copy = new ReaderProxDescriptor();
        copy.setId(source.getId());
        copy.setActivityindicator(source.isActivityindicator());
        copy.setBlesupported(source.isBlesupported());
        copy.setTwistandgo(source.isTwistandgo());
        copy.setDescriptor0(source.getDescriptor0());
        copy.setDescriptor1(source.getDescriptor1());
        copy.setDescriptor2(source.getDescriptor2());
        copy.setDescriptor3(source.getDescriptor3());
        copy.setDescriptor4(source.getDescriptor4());
        copy.setDescriptor5(source.getDescriptor5());
        copy.setDescriptor6(source.getDescriptor6());
        copy.setDescriptor7(source.getDescriptor7());
        return copy;
    }
}
