// Stand-in for the door agent of a real lock module: it carries out door commands on a simulated
// lock (SimulatedLock) instead of talking to a lock over the network, and reports back through the
// DoorEventInterface what a lock would report (new attributes, firmware versions, upgrade states).
package com.assaabloy.shared.dsr.stubs.simulated;

import com.assaabloy.shared.dsr.exception.ChangeSerialNumberException;
import com.assaabloy.shared.dsr.exception.DoorCommunicationException;
import com.assaabloy.shared.dsr.exception.DoorMaxLimitMisMatchException;
import com.assaabloy.shared.dsr.exception.DpacFirmwareUpgradeException;
import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.exception.IntegrityCheckFailureException;
import com.assaabloy.shared.dsr.model.dto.AccessPointDeviceSpecificCommandsDto;
import com.assaabloy.shared.dsr.model.dto.DpacRadioFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.dto.NetworkConfigurationDetailDto;
import com.assaabloy.shared.dsr.model.dto.RadioCertificateUpdateDetail;
import com.assaabloy.shared.dsr.model.dto.ReaderFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.dto.ResetFirmwareTemperedDto;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareUpgradeExecution;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumberBitStatus;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.FirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.NetworkProfile;
import com.assaabloy.shared.dsr.model.internal.RadioFirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointAlarm;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointFilters;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.model.internal.radiocertupdate.RadioCertificateUpdateStatus;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.modules.DoorAgent;
import com.assaabloy.shared.dsr.modules.DoorRestState;
import com.assaabloy.stg.commons.collections.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Most commands first resolve the lock through SimulatedDoorModule.reachable and then change or
 * read its state, and whatever a lock would send back is pushed through module.report or the
 * module's DoorEventInterface. grant and deny consume the credential last presented to the lock
 * and log the decision. killSession and sendCallbackLaterAndKillSession use the lock field
 * directly and return quietly when it is null. Firmware uploads need an image file under DSR_HOME,
 * and the DPAC upgrade always ends in a DpacFirmwareUpgradeException. The integrity check compares
 * a limit or value only where both the lock and the stored config hold one.
 */
public class SimulatedDoorAgent implements DoorAgent {

    private static final Logger LOGGER = LogManager.getLogger(SimulatedDoorAgent.class);

    private final SimulatedDoorModule module;
    private final SimulatedLock lock;
    private final String accessPointId;

    SimulatedDoorAgent(SimulatedDoorModule module, SimulatedLock lock, String accessPointId) {
        this.module = module;
        this.lock = lock;
        this.accessPointId = accessPointId;
    }

    private SimulatedLock reachable() {
        return SimulatedDoorModule.reachable(lock, accessPointId);
    }

    // Door control and session

    @Override
    public void grant(Long milliseconds) {
        long duration = milliseconds == null ? 0L : milliseconds;
        SimulatedLock target = reachable();
        Map<String, String> data = new LinkedHashMap<>();
        data.put("duration", String.valueOf(duration));
        LogCode code = LogCode.ACCESS_GRANTED;
        Credential credential = target.takePresentedCredential();
        if (credential == null) {
            data.put("source", "REMOTE");
        } else {
            String userId = describe(target, credential, data);
            if (userId != null && target.isLimitedUse(userId)) {
                code = LogCode.ACCESS_GRANTED_ONE_TIME_USER;
            }
        }
        target.open(duration);
        target.setLastDecisionGranted(true);
        target.addLog(LogFamily.GENERAL, code, data);
        LOGGER.info("Simulated lock {} opened for {} ms", target.getSerialNumber(), duration);
    }

    @Override
    public void deny() {
        SimulatedLock target = reachable();
        Map<String, String> data = new LinkedHashMap<>();
        Credential credential = target.takePresentedCredential();
        if (credential != null) {
            describe(target, credential, data);
        }
        target.setLastDecisionGranted(false);
        target.addLog(LogFamily.GENERAL, LogCode.ACCESS_DENIED, data);
        LOGGER.info("Simulated lock {} denied access", target.getSerialNumber());
    }

    /**
     * Puts the credential (and its holder, when the lock knows one) into the log data; returns the
     * holder's user id or null.
     */
    private static String describe(SimulatedLock target, Credential credential, Map<String, String> data) {
        data.put("credentialFormat", String.valueOf(credential.getFormat()));
        data.put("credentialValue", credential.getCredentialValueAsString());
        String userId = target.findUserId(credential);
        if (userId != null) {
            data.put("userId", userId);
        }
        return userId;
    }

    @Override
    public void setDoorRestState(DoorRestState doorRestState) {
        SimulatedLock target = reachable();
        target.setDoorRestState(doorRestState);
        module.report(target, AccessPointAttribute.LOCK_STATE);
    }

    @Override
    public void reset() {
        SimulatedLock target = reachable();
        target.setRebootPending();
        module.endSession(target, module.getReconnectDelayMs());
    }

    @Override
    public void killSession() {
        if (lock == null) {
            return;
        }
        boolean sleeps = lock.isBatteryPowered() && !lock.isRebootPending();
        module.endSession(lock, sleeps ? module.getBatteryWakeUpMs() : module.getReconnectDelayMs());
    }

    @Override
    public void sendCallbackLaterAndKillSession() {
        if (lock != null) {
            module.endSession(lock, module.getReconnectDelayMs());
        }
    }

    // Clock

    @Override
    public Date getDateTime() {
        return reachable().getDateTime();
    }

    @Override
    public void setDateTime(Date date) {
        reachable().setDateTime(date);
    }

    @Override
    public void setDayLightSavingConfiguration() {
        reachable().setDaylightSavingSet();
    }

    // Reads

    @Override
    public List<LogEntry> getLogs(Date from, Date to) {
        return reachable().getLogs(from, to);
    }

    @Override
    public Map<AccessPointAttribute, String> readAccessPointAttributes(List<AccessPointAttribute> attributes) {
        return reachable().readAttributes(attributes);
    }

    @Override
    public Map<Integer, Pair<String, String>> readAccessPointInfo() {
        return reachable().getSystemConfigLimits();
    }

    // Configuration

    @Override
    public void deviceSpecificCommand(DeviceSpecificCommand deviceSpecificCommand) {
        reachable().putDeviceSpecificCommand(deviceSpecificCommand);
    }

    @Override
    public void setLockConfiguration(AccessPointDeviceSpecificCommandsDto commandsDto) {
        SimulatedLock target = reachable();
        for (AccessPointConfigItem item : orEmpty(commandsDto.getAccessPointConfigItems())) {
            target.putConfigItem(item.getConfigItem().getCode(), item.getValue());
        }
        for (AccessPointFilters filter : orEmpty(commandsDto.getAccessPointFilterConfig())) {
            target.putFilter(filter.getTarget(), filter.getFiltersBitString());
        }
        for (AccessPointAlarm alarm : orEmpty(commandsDto.getAccessPointAlarmConfig())) {
            target.putAlarm(alarm.getAlarm().getAlarmCode(), alarm.getAlarmMode());
        }
        for (AccessPointSystemConfig config : orEmpty(commandsDto.getAccessPointSystemConfig())) {
            String limit = target.getSystemConfigLimit(config.getCode());
            target.putSystemConfig(config.getCode(), config.getSystemConfigValue(), limit != null ? limit : config.getSysConfigMaxValue());
        }
    }

    private static <T> Iterable<T> orEmpty(Iterable<T> items) {
        return items == null ? Collections.<T>emptyList() : items;
    }

    @Override
    public void resetFirmwareTampered(ResetFirmwareTemperedDto resetFirmwareTemperedDto) {
        SimulatedLock target = reachable();
        // The DTO holds the value the flag is reset with: false clears it, true (OTA) sets the dirty bit.
        target.putAttribute(AccessPointAttribute.FIRMWARE_TAMPERED, resetFirmwareTemperedDto.isResetFirmwareTampered() ? "TRUE" : "FALSE");
        module.report(target, AccessPointAttribute.FIRMWARE_TAMPERED);
    }

    @Override
    public void performIntegrityCheck(Map<Integer, AccessPointSystemConfig> doorSystemConfig) {
        SimulatedLock target = reachable();
        Map<Integer, String> held = target.getSystemConfig();
        for (Map.Entry<Integer, AccessPointSystemConfig> entry : doorSystemConfig.entrySet()) {
            AccessPointSystemConfig expected = entry.getValue();
            String limit = target.getSystemConfigLimit(entry.getKey());
            if (limit != null && expected.getSysConfigMaxValue() != null && !limit.equals(expected.getSysConfigMaxValue())) {
                throw new DoorMaxLimitMisMatchException("System config " + entry.getKey() + ": lock limit " + limit
                        + ", stored limit " + expected.getSysConfigMaxValue());
            }
            String value = held.get(entry.getKey());
            if (value != null && expected.getSystemConfigValue() != null && !value.equals(expected.getSystemConfigValue())) {
                throw new IntegrityCheckFailureException("System config " + entry.getKey() + ": lock value " + value
                        + ", stored value " + expected.getSystemConfigValue());
            }
        }
    }

    @Override
    public void modifySerialNumber(BoardSerialNumber boardSerialNumber, String internalSerialNumber,
            List<BoardSerialNumberBitStatus> actionsToBePerformed) {
        SimulatedLock target = reachable();
        String newSerialNumber = boardSerialNumber.getNewSerialNumber();
        if (newSerialNumber == null || newSerialNumber.length() != 16) {
            throw new ChangeSerialNumberException("Lock " + target.getSerialNumber() + " cannot take serial number " + newSerialNumber);
        }
        LOGGER.info("Simulated lock {} takes serial number {} ({})", target.getSerialNumber(), newSerialNumber, actionsToBePerformed);
        target.setSerialNumber(newSerialNumber);
    }

    @Override
    public void extractAndSaveNvramImageForAccessPoint(String nvramImageFilePath, String nvramImageFileName) {
        SimulatedLock target = reachable();
        File file = new File(nvramImageFilePath, nvramImageFileName != null ? nvramImageFileName : target.getSerialNumber() + ".nvram");
        // The saved file holds four lines of summary text, not the lock's memory, so it cannot be
        // loaded back into a lock.
        List<String> image = Arrays.asList("serial=" + target.getSerialNumber(), "firmware=" + target.getFirmwareVersion(),
                "users=" + target.getUsers().size(), "schedules=" + target.getSchedules().size());
        try {
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            Files.write(file.toPath(), image, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DoorCommunicationException("NVRAM image of lock " + target.getSerialNumber() + " not saved", e);
        }
        target.addNvramBackup(file.getPath());
    }

    // Keys

    @Override
    public void updateEndpointParams(EndpointParam endpointParam) {
        reachable().setEndpointParam(endpointParam);
    }

    @Override
    public void applyAESOnRadio(EndpointParam currentEndpointParam, boolean enable, EndpointParam previousEndpointParam) {
        // The previous endpoint parameters are ignored here; only the flag and the current
        // parameters are kept.
        reachable().setRadioAes(enable, currentEndpointParam);
    }

    // Reader

    @Override
    public ReaderProxDescriptor getProxDescriptorTable(String lockFirmwareVersion) {
        // The firmware version argument is not used; the same stored table, or a new empty one, is
        // returned whatever version is passed.
        SimulatedLock target = reachable();
        if (target.getProxDescriptor() == null) {
            target.setProxDescriptor(new ReaderProxDescriptor());
        }
        return target.getProxDescriptor();
    }

    @Override
    public void setProxDescriptorTable(ReaderProxDescriptor readerProxDescriptor) {
        reachable().setProxDescriptor(readerProxDescriptor);
    }

    @Override
    public void openExternalReaderTunnel(int mode) {
        reachable().setReaderTunnelOpen(true);
    }

    @Override
    public void closeExternalReaderTunnel(int mode) {
        reachable().setReaderTunnelOpen(false);
    }

    @Override
    public void upgradeDescKeys(List<String[]> descriptors, boolean nistPiv) {
        reachable().setReaderDescriptors(descriptors, nistPiv);
    }

    @Override
    public void upgradeReaderFirmwareFiles(ReaderFirmwareUpgradeDto readerFirmwareUpgradeDto) {
        SimulatedLock target = reachable();
        target.setReaderTunnelOpen(true);
        for (ReaderFirmwareUpgradeExecution execution : readerFirmwareUpgradeDto.getReaderFirmwareUpgradeConfig()
                .getReaderFirmwareUpgradeExecutions().getReaderFirmwareUpgradeExecution()) {
            target.addReaderFirmwareFile(execution.getFileName());
            target.putAttribute(AccessPointAttribute.READER_CORE_FIRMWARE_ID, execution.getFileName());
        }
    }

    @Override
    public Map<AccessPointAttribute, String> getReaderFirmwareInfo(List<AccessPointAttribute> attributes) {
        return reachable().readAttributes(attributes);
    }

    // Lock and credential controller firmware

    /**
     * The image is taken now and runs after the restart that follows (the router ends the session
     * on UPLOAD_SUCCESS); the lock then reports its new version and SUCCESS when it connects.
     */
    @Override
    public void upgradeAccessPointFirmware(String firmwareVersion) {
        SimulatedLock target = reachable();
        requireImage(firmwareVersion, "image.bin");
        target.uploadFirmware(firmwareVersion);
        module.getDoorEventInterface().updateFirmwareUpgradeStatusForAccessPoint(accessPointId, FirmwareUpgradeStatus.UPLOAD_SUCCESS);
    }

    @Override
    public void upgradeAccessPointCredentialFirmware(String firmwareVersion, String ccFirmwareVersion) {
        SimulatedLock target = reachable();
        requireImage(firmwareVersion, "dpimage_v" + ccFirmwareVersion + ".bin");
        target.putAttribute(AccessPointAttribute.CC_FIRMWARE_VERSION, "v00.01.00." + ccFirmwareVersion);
        module.report(target, AccessPointAttribute.CC_FIRMWARE_VERSION);
        module.getDoorEventInterface().updateCCFirmwareUpgradeStatusForAccessPoint(accessPointId, FirmwareUpgradeStatus.SUCCESS);
    }

    /**
     * The lock is sent the image from $DSR_HOME/Firmware/IN120/<controller version>/<file> (the
     * layout the router's OTA housekeeping reads); FirmwareException when there is no such file.
     */
    private static void requireImage(String firmwareVersion, String fileName) {
        File image = new File(new File(new File(System.getenv("DSR_HOME"), "Firmware"), "IN120"), firmwareVersion + File.separator + fileName);
        if (!image.isFile()) {
            throw new FirmwareException("No firmware image " + image);
        }
    }

    // Radio

    @Override
    public void upgradeAccessPointRadioFirmwareGs2011(String radioFirmwareVersion, String networkSsid) {
        takeRadioFirmware(reachable(), radioFirmwareVersion, networkSsid);
    }

    @Override
    public void upgradeAccessPointRadioFirmwareGs1500(String radioFirmwareVersion, String networkSsid, NetworkProfile networkProfile) {
        SimulatedLock target = reachable();
        if (networkProfile != null) {
            target.setNetworkProfile(networkProfile);
        }
        takeRadioFirmware(target, radioFirmwareVersion, networkSsid);
    }

    @Override
    public void upgradeAccessPointRadioFirmwareRedpine(String radioFirmwareVersion, String networkSsid) {
        takeRadioFirmware(reachable(), radioFirmwareVersion, networkSsid);
    }

    private void takeRadioFirmware(SimulatedLock target, String radioFirmwareVersion, String networkSsid) {
        target.putAttribute(AccessPointAttribute.RADIO_FIRMWARE_VERSION, radioFirmwareVersion);
        if (networkSsid != null) {
            target.putAttribute(AccessPointAttribute.NETWORK_SSID, networkSsid);
        }
        module.report(target, AccessPointAttribute.RADIO_FIRMWARE_VERSION, AccessPointAttribute.NETWORK_SSID);
        module.getDoorEventInterface().updateRadioFirmwareUpgradeStatusForAccessPoint(accessPointId, RadioFirmwareUpgradeStatus.SUCCESS);
    }

    /**
     * Takes the radio image and the controller image; completion is signalled as the router
     * expects it, by a DpacFirmwareUpgradeException saying both were sent and matched, after which
     * the router ends the session and the lock restarts on the new controller firmware.
     */
    @Override
    public void upgradeAccessPointRadioFirmwareUpgradeDpac(DpacRadioFirmwareUpgradeDto dpacRadioFirmwareUpgradeDto, String accessPointId) {
        // The accessPointId argument is not used; status reports go out under the field this agent
        // was built with.
        SimulatedLock target = reachable();
        takeRadioFirmware(target, dpacRadioFirmwareUpgradeDto.getDpacFirmwareDetails().getRadioFirmwareVersion(), null);
        String controllerFirmware = dpacRadioFirmwareUpgradeDto.getTargetControllerFirmware() != null
                ? dpacRadioFirmwareUpgradeDto.getTargetControllerFirmware() : dpacRadioFirmwareUpgradeDto.getDpacControllerFirmware();
        if (controllerFirmware != null) {
            target.uploadFirmware(controllerFirmware);
        }
        throw new DpacFirmwareUpgradeException("DPAC upgrade of lock " + target.getSerialNumber() + " complete", true, true, true);
    }

    @Override
    public void updateRadioCertificate(List<RadioCertificateUpdateDetail> radioCertificateUpdateList) {
        SimulatedLock target = reachable();
        for (RadioCertificateUpdateDetail detail : radioCertificateUpdateList) {
            target.putRadioCertificate(detail.getAliasInRadio(), detail.getCertificateFile());
            module.getDoorEventInterface().updateRadioCertificateStatus(accessPointId, detail.getAliasInRadio(), RadioCertificateUpdateStatus.SUCCESS);
        }
    }

    @Override
    public void fetchRadioFirmwareLog(AccessPointCommand<?> command) {
        // Called only for its reachability check; no log is fetched or reported.
        reachable();
        LOGGER.debug("Simulated lock of {} has no radio log for {}", accessPointId, command.getCommandType());
    }

    @Override
    public void fetchRadioFirmwareVersion() {
        reportRadioFirmwareVersion(reachable());
    }

    @Override
    public void fetchRadioFirmwareVersionRedpine() {
        reportRadioFirmwareVersion(reachable());
    }

    private void reportRadioFirmwareVersion(SimulatedLock target) {
        String version = target.getAttribute(AccessPointAttribute.RADIO_FIRMWARE_VERSION);
        if (version != null) {
            module.getDoorEventInterface().updateRadioFirmwareUpgradeFirmwareVersionForAccessPoint(accessPointId, version);
        }
    }

    @Override
    public void setGainSpanRadioConfiguration(NetworkConfigurationDetailDto networkConfigurationDetailDto) {
        SimulatedLock target = reachable();
        NetworkProfile profile = networkConfigurationDetailDto.getNetworkProfile();
        target.setNetworkProfile(profile);
        if (profile != null && !Objects.equals(profile.getSsid(), target.getAttribute(AccessPointAttribute.NETWORK_SSID))) {
            target.putAttribute(AccessPointAttribute.NETWORK_SSID, profile.getSsid());
            module.report(target, AccessPointAttribute.NETWORK_SSID);
        }
    }
}
