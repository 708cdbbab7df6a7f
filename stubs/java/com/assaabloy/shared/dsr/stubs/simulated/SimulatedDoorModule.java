// Stand-in for a real lock module (the door module that talks to battery and powered locks over the
// network): it serves the lock types SxPx_Batteries and SxPx_Powered with simulated locks, listed in
// simulated-locks.properties. Its locks register, connect, report and disconnect through the
// DoorEventInterface as real locks do; public methods let tests or a caller drive them by hand
// (connect, disconnect, offline/failing switches, credentials, alarms, attributes, log entries).
package com.assaabloy.shared.dsr.stubs.simulated;

import com.assaabloy.shared.dsr.exception.DoorModuleInitializationException;
import com.assaabloy.shared.dsr.exception.DoorTimeoutCommunicationException;
import com.assaabloy.shared.dsr.exception.DoorUnavailableCommunicationException;
import com.assaabloy.shared.dsr.exception.UnknownIdentityException;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorOrigin;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.FirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.log.AlarmLogEntry;
import com.assaabloy.shared.dsr.model.internal.log.AlarmLogEntryBuilder;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.model.internal.log.LogOrigin;
import com.assaabloy.shared.dsr.modules.AccessRequestInterface;
import com.assaabloy.shared.dsr.modules.CommunicationEndpointInterface;
import com.assaabloy.shared.dsr.modules.ControllerAgent;
import com.assaabloy.shared.dsr.modules.ControllerAgentFactory;
import com.assaabloy.shared.dsr.modules.DoorAgent;
import com.assaabloy.shared.dsr.modules.DoorAgentFactory;
import com.assaabloy.shared.dsr.modules.DoorCapabilities;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.modules.DoorModule;
import com.assaabloy.shared.dsr.sargent.S2Door;
import com.assaabloy.shared.dsr.sargent.SargentDoorAgentRepository;
import com.assaabloy.shared.dsr.sargent.UserService;
import com.assaabloy.shared.dsr.sargent.dao.S2DoorDAO;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.util.DsrProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimulatedDoorModule implements DoorModule {

    private static final Logger LOGGER = LogManager.getLogger(SimulatedDoorModule.class);

    static final Collection<DoorType> DOOR_TYPES = Collections.unmodifiableList(Arrays.asList(
            new DoorType(null, "SxPx_Batteries", "SxPx Batteries"), new DoorType(null, "SxPx_Powered", "SxPx Powered")));
    private static final long START_STOP_TIMEOUT_MS = 60000L;
    private static final String DEFAULT_FIRMWARE = "3_0p07_cx_v3504";
    private static final String DEFAULT_RADIO_FIRMWARE = "2.5.1";

    private final List<SimulatedLock> locks = new CopyOnWriteArrayList<>();
    private final AtomicLong sessions = new AtomicLong();
    private final Factory factory = new Factory();

    private DoorEventInterface doorEventInterface;
    private AccessRequestInterface accessRequestInterface;
    private SargentDoorAgentRepository sargentDoorAgentRepository;
    private S2DoorDAO s2DoorDAO;
    private UserService userService;
    private String locksResource = "simulated-locks.properties";
    private Long reconnectDelayMs;
    private Long batteryWakeUpMs;
    private volatile ScheduledExecutorService scheduler;

    // Wiring

    @Override
    public void setDoorEventInterface(DoorEventInterface doorEventInterface) {
        this.doorEventInterface = doorEventInterface;
    }

    @Override
    public void setAccessControlInterface(AccessRequestInterface accessRequestInterface) {
        this.accessRequestInterface = accessRequestInterface;
    }

    @Override
    public void setCommunicationEndpointInterface(CommunicationEndpointInterface communicationEndpointInterface) {
        // The simulated locks talk in clear text: no keys are looked up.
    }

    @Override
    public void setProperties(DsrProperties properties) {
        // Nothing of the router's settings concerns the simulated locks.
    }

    public void setSargentDoorAgentRepository(SargentDoorAgentRepository sargentDoorAgentRepository) {
        this.sargentDoorAgentRepository = sargentDoorAgentRepository;
    }

    public void setS2DoorDAO(S2DoorDAO s2DoorDAO) {
        this.s2DoorDAO = s2DoorDAO;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /** Classpath resource listing the locks (default simulated-locks.properties). */
    public void setLocksResource(String locksResource) {
        this.locksResource = locksResource;
    }

    /** Delay before a lock whose session ended (or that restarted) connects again; negative: never. */
    public void setReconnectDelayMs(long reconnectDelayMs) {
        this.reconnectDelayMs = reconnectDelayMs;
    }

    /** Delay before a battery lock sent to sleep wakes up and connects; zero or negative: only by hand. */
    public void setBatteryWakeUpMs(long batteryWakeUpMs) {
        this.batteryWakeUpMs = batteryWakeUpMs;
    }

    long getReconnectDelayMs() {
        return reconnectDelayMs;
    }

    long getBatteryWakeUpMs() {
        return batteryWakeUpMs > 0 ? batteryWakeUpMs : -1L;
    }

    DoorEventInterface getDoorEventInterface() {
        return doorEventInterface;
    }

    // Life cycle

    /**
     * Reads the lock list: simulated.locks (serial numbers), simulated.firmware.version,
     * simulated.radio.firmware.version, simulated.lock.SERIAL.firmware.version per lock, and the
     * delays simulated.reconnect.delay.ms and simulated.battery.wakeup.ms.
     */
    @Override
    public boolean init() throws DoorModuleInitializationException {
        Properties settings = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(locksResource)) {
            if (in == null) {
                throw new DoorModuleInitializationException("No classpath resource " + locksResource);
            }
            settings.load(in);
        } catch (IOException e) {
            throw new DoorModuleInitializationException("Cannot read " + locksResource, e);
        }
        if (reconnectDelayMs == null) {
            reconnectDelayMs = Long.parseLong(settings.getProperty("simulated.reconnect.delay.ms", "1000").trim());
        }
        if (batteryWakeUpMs == null) {
            batteryWakeUpMs = Long.parseLong(settings.getProperty("simulated.battery.wakeup.ms", "0").trim());
        }
        String firmware = settings.getProperty("simulated.firmware.version", DEFAULT_FIRMWARE).trim();
        String radioFirmware = settings.getProperty("simulated.radio.firmware.version", DEFAULT_RADIO_FIRMWARE).trim();
        locks.clear();
        for (String serial : settings.getProperty("simulated.locks", "").split(",")) {
            serial = serial.trim();
            if (serial.isEmpty()) {
                continue;
            }
            if (!new SerialNumber(serial).isValid()) {
                throw new DoorModuleInitializationException("Invalid lock serial number " + serial + " in " + locksResource);
            }
            String lockFirmware = settings.getProperty("simulated.lock." + serial + ".firmware.version", firmware).trim();
            locks.add(new SimulatedLock(serial, lockFirmware, radioFirmware));
        }
        LOGGER.info("Simulated door module serves {} locks", locks.size());
        return true;
    }

    /**
     * Registers and connects every lock. This runs on a thread of its own, outside the caller's
     * transaction, so that each report is committed as it would be from a lock's connection. It does
     * not wait: the router starts its modules while its context is still being built, and the locks
     * connect as soon as the router can take them, as real locks would.
     */
    @Override
    public void start() {
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "simulated-locks");
            thread.setDaemon(true);
            return thread;
        });
        new Thread(() -> {
            for (SimulatedLock lock : locks) {
                try {
                    connect(lock);
                } catch (RuntimeException e) {
                    LOGGER.error("Simulated lock " + lock.getSerialNumber() + " failed to connect", e);
                }
            }
        }, "simulated-locks-start").start();
    }

    @Override
    public void stop() {
        ScheduledExecutorService running = scheduler;
        scheduler = null;
        if (running != null) {
            running.shutdownNow();
        }
        runDetached("simulated-locks-stop", () -> {
            for (SimulatedLock lock : locks) {
                try {
                    disconnect(lock, null);
                } catch (RuntimeException e) {
                    LOGGER.warn("Simulated lock " + lock.getSerialNumber() + " failed to disconnect", e);
                }
            }
        });
    }

    private static void runDetached(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.start();
        try {
            thread.join(START_STOP_TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public Collection<DoorAgentFactory> getDoorAgentFactories() {
        return Collections.<DoorAgentFactory>singletonList(factory);
    }

    @Override
    public Collection<ControllerAgentFactory> getControllerAgentFactories() {
        return Collections.<ControllerAgentFactory>singletonList(factory);
    }

    @Override
    public DoorCapabilities getDoorCapabilities(DoorType doorType) {
        return () -> new ArrayList<>(Arrays.asList(CredentialFormat.values()));
    }

    @Override
    public String getModuleName() {
        return "Simulated locks";
    }

    @Override
    public String getModuleVersion() {
        return "1.0";
    }

    @Override
    public String getModuleBuildNumber() {
        return "1";
    }

    @Override
    public String getModuleDescription() {
        return "Stand-in for the lock module: simulated battery and powered locks";
    }

    // Driving the locks by hand

    public List<SimulatedLock> getLocks() {
        return new ArrayList<>(locks);
    }

    /** The lock with this serial number; IllegalArgumentException when the module has none. */
    public SimulatedLock getLock(String serialNumber) {
        for (SimulatedLock lock : locks) {
            if (lock.getSerialNumber().equals(serialNumber)) {
                return lock;
            }
        }
        throw new IllegalArgumentException("No simulated lock " + serialNumber);
    }

    /** The lock registered under this door id, or null. */
    public SimulatedLock getLockByDoorId(String doorId) {
        for (SimulatedLock lock : locks) {
            if (doorId != null && doorId.equals(lock.getDoorId())) {
                return lock;
            }
        }
        return null;
    }

    /** The lock wakes up: it registers unless known, reports its attributes and connects. */
    public void connect(String serialNumber) {
        connect(getLock(serialNumber));
    }

    /** The lock's connection ends. */
    public void disconnect(String serialNumber) {
        disconnect(getLock(serialNumber), null);
    }

    /** An offline lock disconnects now and stays away until switched back, when it connects again. */
    public void setOffline(String serialNumber, boolean offline) {
        SimulatedLock lock = getLock(serialNumber);
        lock.setOffline(offline);
        if (offline) {
            disconnect(lock, null);
        } else {
            connect(lock);
        }
    }

    /**
     * A failing lock stays connected but answers no command: every agent call throws
     * DoorTimeoutCommunicationException, which the router counts as a communication failure.
     */
    public void setFailing(String serialNumber, boolean failing) {
        getLock(serialNumber).setFailing(failing);
    }

    /**
     * Presents a credential at the lock, which asks the router for access (waking up first if it
     * sleeps); returns whether the router had the lock grant it.
     */
    public boolean presentCredential(String serialNumber, Credential credential) {
        SimulatedLock lock = getLock(serialNumber);
        if (!lock.isConnected()) {
            connect(lock);
        }
        lock.setLastDecisionGranted(null);
        lock.setPresentedCredential(credential);
        try {
            accessRequestInterface.requestAccess(lock.getDoorId(), credential);
        } finally {
            lock.setPresentedCredential(null);
        }
        return Boolean.TRUE.equals(lock.getLastDecisionGranted());
    }

    /** The lock raises an alarm: stored on the access point, sent as an event, kept in the lock's log. */
    public void reportAlarm(String serialNumber, LogCode code, String message) {
        SimulatedLock lock = getLock(serialNumber);
        String doorId = requireDoorId(lock);
        AlarmLogEntry alarm = new AlarmLogEntryBuilder(LogFamily.ALARM, code, LogOrigin.accessPointOrigin(doorId), lock.getDateTime())
                .addStringData("logCodeStr", message).getAlarmLogEntry();
        doorEventInterface.addAlarmLogEntryToAccessPoint(doorId, alarm);
        doorEventInterface.sendEvent(new DsrEventMessage<>(alarm), doorId);
        lock.addLog(LogFamily.ALARM, code, Collections.singletonMap("logCodeStr", message));
    }

    /** Sets an attribute on the lock, which reports it at once when connected (else when it connects). */
    public void setAttribute(String serialNumber, AccessPointAttribute attribute, String value) {
        SimulatedLock lock = getLock(serialNumber);
        lock.putAttribute(attribute, value);
        if (lock.isConnected()) {
            report(lock, attribute);
            reportHistory(lock, attribute);
        }
    }

    /** Adds an entry to the lock's access log, returned by the next log read. */
    public void addLogEntry(String serialNumber, LogCode code, Map<String, String> data) {
        getLock(serialNumber).addLog(LogFamily.GENERAL, code, data == null ? Collections.<String, String>emptyMap() : data);
    }

    // Sessions

    void connect(SimulatedLock lock) {
        synchronized (lock.connectMonitor()) {
            if (lock.isConnected()) {
                return;
            }
            if (lock.isOffline()) {
                throw new DoorUnavailableCommunicationException("Simulated lock " + lock.getSerialNumber() + " is offline");
            }
            boolean newFirmware = lock.reboot();
            String doorId = resolveDoorId(lock);
            Long session = sessions.incrementAndGet();
            sargentDoorAgentRepository.addClientId(session);
            lock.setSessionId(session);
            try {
                doorEventInterface.updateDoorAttributes(doorId, lock.getAttributes());
                reportHistory(lock, AccessPointAttribute.BATTERY_LEVEL);
                reportHistory(lock, AccessPointAttribute.NETWORK_RSSI);
                if (newFirmware) {
                    reportFirmwareUpgraded(doorId);
                }
                if (userService != null) {
                    for (UserDto user : userService.takeUsers(doorId, true)) {
                        lock.putUser(user.getId(), user.getUser());
                    }
                }
                doorEventInterface.setDoorConnected(session, doorId);
            } catch (RuntimeException e) {
                lock.setSessionId(null);
                sargentDoorAgentRepository.removeClientId(session);
                throw e;
            }
            LOGGER.info("Simulated lock {} connected as access point {} (session {})", lock.getSerialNumber(), doorId, session);
        }
    }

    private void reportFirmwareUpgraded(String doorId) {
        try {
            doorEventInterface.updateFirmwareUpgradeStatusForAccessPoint(doorId, FirmwareUpgradeStatus.SUCCESS);
        } catch (RuntimeException e) {
            LOGGER.warn("Firmware upgrade of access point " + doorId + " not recorded", e);
        }
    }

    /**
     * Ends the lock's session (only the given one, when not null) and tells the router.
     */
    void disconnect(SimulatedLock lock, Long onlySession) {
        synchronized (lock.connectMonitor()) {
            Long session = lock.getSessionId();
            if (session == null || (onlySession != null && !onlySession.equals(session))) {
                return;
            }
            lock.setSessionId(null);
            sargentDoorAgentRepository.removeClientId(session);
            if (lock.getDoorId() != null) {
                doorEventInterface.setDoorDisconnected(lock.getDoorId());
            }
            LOGGER.info("Simulated lock {} disconnected (session {})", lock.getSerialNumber(), session);
        }
    }

    /**
     * The router ended the lock's session: the lock drops the connection (on the module's own
     * thread, as a closing socket would be noticed) and connects again after reconnectAfterMs
     * (negative: it stays away until connected by hand).
     */
    void endSession(SimulatedLock lock, long reconnectAfterMs) {
        Long session = lock.getSessionId();
        ScheduledExecutorService running = scheduler;
        if (session == null || running == null) {
            return;
        }
        running.execute(() -> {
            try {
                disconnect(lock, session);
            } catch (RuntimeException e) {
                LOGGER.warn("Simulated lock " + lock.getSerialNumber() + " failed to disconnect", e);
            }
            if (reconnectAfterMs >= 0) {
                running.schedule(() -> reconnect(lock), reconnectAfterMs, TimeUnit.MILLISECONDS);
            }
        });
    }

    private void reconnect(SimulatedLock lock) {
        if (lock.isOffline() || lock.isConnected()) {
            return;
        }
        try {
            connect(lock);
        } catch (RuntimeException e) {
            LOGGER.warn("Simulated lock " + lock.getSerialNumber() + " failed to reconnect", e);
        }
    }

    /**
     * The lock's access point: the one it had, else the one its S2Door record names, else the one
     * the router finds or registers for its type and serial number.
     */
    private String resolveDoorId(SimulatedLock lock) {
        String doorId = lock.getDoorId();
        if (!doorExists(doorId)) {
            S2Door record = s2DoorDAO == null ? null : (S2Door) s2DoorDAO.getUniqueByEqRestriction("serialnumber", lock.getSerialNumber());
            doorId = record == null || !doorExists(record.getMiddlewareDoorId()) ? null : record.getMiddlewareDoorId();
        }
        if (doorId == null) {
            String doorTypeId = new SerialNumber(lock.getSerialNumber()).getDoorType().getDoorTypeId();
            Door door = doorEventInterface.registerDoorUnlessKnown(doorTypeId, lock.getSerialNumber(), DoorOrigin.UNKNOWN);
            doorId = door.getId();
        }
        lock.setDoorId(doorId);
        if (s2DoorDAO != null) {
            s2DoorDAO.save(new S2Door(doorId, lock.getSerialNumber()));
        }
        return doorId;
    }

    private boolean doorExists(String doorId) {
        if (doorId == null) {
            return false;
        }
        try {
            return doorEventInterface.findDoorById(doorId) != null;
        } catch (UnknownIdentityException e) {
            return false;
        }
    }

    private static String requireDoorId(SimulatedLock lock) {
        if (lock.getDoorId() == null) {
            throw new IllegalStateException("Simulated lock " + lock.getSerialNumber() + " has not registered yet");
        }
        return lock.getDoorId();
    }

    /** Reports the lock's current values of these attributes. */
    void report(SimulatedLock lock, AccessPointAttribute... attributes) {
        Map<AccessPointAttribute, String> values = new EnumMap<>(AccessPointAttribute.class);
        for (AccessPointAttribute attribute : attributes) {
            String value = lock.getAttribute(attribute);
            if (value != null) {
                values.put(attribute, value);
            }
        }
        if (!values.isEmpty()) {
            doorEventInterface.updateDoorAttributes(requireDoorId(lock), values);
        }
    }

    private void reportHistory(SimulatedLock lock, AccessPointAttribute attribute) {
        String value = lock.getAttribute(attribute);
        if (value == null) {
            return;
        }
        if (attribute == AccessPointAttribute.BATTERY_LEVEL) {
            doorEventInterface.addOrUpdateBatteryHistory(requireDoorId(lock), value);
        } else if (attribute == AccessPointAttribute.NETWORK_RSSI) {
            doorEventInterface.addOrUpdateRSSIHistory(requireDoorId(lock), value);
        }
    }

    /**
     * The lock, when it can be talked to: DoorUnavailableCommunicationException when it is not
     * connected (or unknown to this module), DoorTimeoutCommunicationException when it is failing.
     */
    static SimulatedLock reachable(SimulatedLock lock, String accessPointId) {
        if (lock == null || !lock.isConnected()) {
            throw new DoorUnavailableCommunicationException("Simulated lock of access point " + accessPointId + " is not connected");
        }
        if (lock.isFailing()) {
            throw new DoorTimeoutCommunicationException("Simulated lock of access point " + accessPointId + " does not answer");
        }
        return lock;
    }

    /** The door and controller agent factory of both lock types. */
    private final class Factory implements DoorAgentFactory, ControllerAgentFactory {

        @Override
        public Collection<DoorType> getDoorTypes() {
            return DOOR_TYPES;
        }

        @Override
        public DoorAgent getDoorAgent(String accessPointId, DoorType doorType) {
            return new SimulatedDoorAgent(SimulatedDoorModule.this, getLockByDoorId(accessPointId), accessPointId);
        }

        @Override
        public ControllerAgent getControllerAgent(DoorType doorType, String accessPointId) {
            return new SimulatedControllerAgent(getLockByDoorId(accessPointId), accessPointId, userService);
        }

        /** Agents are made per call and hold nothing, so there is nothing to forget. */
        @Override
        public void purgeAccessPointCompletely(String accessPointId) {
            LOGGER.debug("Simulated door module: nothing kept for access point {}", accessPointId);
        }

        @Override
        public void purgeAllAccessPointCompletely() {
            LOGGER.debug("Simulated door module: nothing kept for access points");
        }
    }
}
