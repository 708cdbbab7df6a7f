/*
 * Command interface for one access point, handed out by DoorAgentFactory.getDoorAgent or returned
 * by door id from DoorModuleMapper. The door control, clock, read, configuration, key, reader,
 * firmware and radio calls all act on that one access point. For that reason only
 * upgradeAccessPointRadioFirmwareUpgradeDpac takes an access point id. The read methods return
 * values, and nearly all the others are void, so their failures show up as exceptions, checked
 * ones where declared.
 */
package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.exception.ChangeSerialNumberException;
import com.assaabloy.shared.dsr.exception.DoorMaxLimitMisMatchException;
import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.exception.HidReaderServiceException;
import com.assaabloy.shared.dsr.exception.IntegrityCheckFailureException;
import com.assaabloy.shared.dsr.exception.KeyChangeFailureException;
import com.assaabloy.shared.dsr.exception.RadioConfigurationException;
import com.assaabloy.shared.dsr.exception.RadioFirmwareException;
import com.assaabloy.shared.dsr.model.dto.AccessPointDeviceSpecificCommandsDto;
import com.assaabloy.shared.dsr.model.dto.DpacRadioFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.dto.NetworkConfigurationDetailDto;
import com.assaabloy.shared.dsr.model.dto.RadioCertificateUpdateDetail;
import com.assaabloy.shared.dsr.model.dto.ReaderFirmwareUpgradeDto;
import com.assaabloy.shared.dsr.model.dto.ResetFirmwareTemperedDto;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumberBitStatus;
import com.assaabloy.shared.dsr.model.internal.NetworkProfile;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.stg.commons.collections.Pair;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Talks to one access point: door control, clock, attributes, logs, configuration, keys and
 * firmware. Handed out by a door module's DoorAgentFactory.
 */
public interface DoorAgent {

    // Door control and session

    /**
     * Opens the door for the given number of milliseconds.
     */
    void grant(Long milliseconds);

    /**
     * Unlike grant, deny takes no argument.
     */
    void deny();

    void setDoorRestState(DoorRestState doorRestState);

    void reset();

    void killSession();

    void sendCallbackLaterAndKillSession();

    // Clock

    Date getDateTime();

    /**
     * Date carries no time zone. setDayLightSavingConfiguration takes no arguments, so whatever it
     * writes does not come from its caller.
     */
    void setDateTime(Date date);

    void setDayLightSavingConfiguration();

    // Reads

    /**
     * Returns the log entries of the access point between the two dates; a null bound is open.
     */
    List<LogEntry> getLogs(Date from, Date to);

    /**
     * Returns each requested attribute's value as a String, keyed by the attribute. This is the
     * map shape DoorEventInterface.updateDoorAttributes takes, so a result can be passed on there.
     */
    Map<AccessPointAttribute, String> readAccessPointAttributes(List<AccessPointAttribute> attributes);

    /**
     * Returns the system config limits of the access point by system config code, each as a pair
     * of (hard limit, soft limit).
     */
    Map<Integer, Pair<String, String>> readAccessPointInfo();

    // Configuration

    void deviceSpecificCommand(DeviceSpecificCommand deviceSpecificCommand);

    /**
     * Device-specific settings come in two forms: a single DeviceSpecificCommand above, or this
     * DTO.
     */
    void setLockConfiguration(AccessPointDeviceSpecificCommandsDto commandsDto);

    void resetFirmwareTampered(ResetFirmwareTemperedDto resetFirmwareTemperedDto);

    /**
     * Takes the system config keyed by Integer code, like the map readAccessPointInfo returns. A
     * mismatch or failed check comes back as one of the two declared exceptions, not as a result.
     */
    void performIntegrityCheck(Map<Integer, AccessPointSystemConfig> doorSystemConfig)
            throws DoorMaxLimitMisMatchException, IntegrityCheckFailureException;

    /**
     * actionsToBePerformed lists the BoardSerialNumberBitStatus values to apply; a failure comes
     * back as ChangeSerialNumberException.
     */
    void modifySerialNumber(BoardSerialNumber boardSerialNumber, String internalSerialNumber,
            List<BoardSerialNumberBitStatus> actionsToBePerformed) throws ChangeSerialNumberException;

    /**
     * Takes the directory path and the file name separately and returns nothing, so callers locate
     * the image by those same two values.
     */
    void extractAndSaveNvramImageForAccessPoint(String nvramImageFilePath, String nvramImageFileName);

    // Keys

    void updateEndpointParams(EndpointParam endpointParam) throws KeyChangeFailureException;

    /**
     * Takes the current and the previous endpoint parameters, the same pair
     * CommunicationEndpointInterface looks up, together with the enable flag.
     */
    void applyAESOnRadio(EndpointParam currentEndpointParam, boolean enable, EndpointParam previousEndpointParam)
            throws KeyChangeFailureException;

    // Reader (prox descriptor table, external reader tunnel, reader firmware)

    ReaderProxDescriptor getProxDescriptorTable(String lockFirmwareVersion);

    /**
     * Counterpart of getProxDescriptorTable: the getter needs the lock firmware version, while the
     * setter takes only the table.
     */
    void setProxDescriptorTable(ReaderProxDescriptor readerProxDescriptor);

    /**
     * Opening the tunnel declares HidReaderServiceException but closing it does not, so a failure
     * to close can surface only as an unchecked exception.
     */
    void openExternalReaderTunnel(int mode) throws HidReaderServiceException;

    void closeExternalReaderTunnel(int mode);

    /**
     * Each String[] in the list is one descriptor; the nistPiv flag applies to the whole batch.
     */
    void upgradeDescKeys(List<String[]> descriptors, boolean nistPiv) throws HidReaderServiceException;

    void upgradeReaderFirmwareFiles(ReaderFirmwareUpgradeDto readerFirmwareUpgradeDto) throws HidReaderServiceException;

    /**
     * Gives the same result shape as readAccessPointAttributes, but can throw
     * HidReaderServiceException.
     */
    Map<AccessPointAttribute, String> getReaderFirmwareInfo(List<AccessPointAttribute> attributes)
            throws HidReaderServiceException;

    // Lock and credential controller firmware

    void upgradeAccessPointFirmware(String firmwareVersion) throws FirmwareException;

    /**
     * upgradeAccessPointFirmware takes one version; this variant takes the lock firmware version
     * and the credential controller version together.
     */
    void upgradeAccessPointCredentialFirmware(String firmwareVersion, String ccFirmwareVersion) throws FirmwareException;

    // Radio

    void upgradeAccessPointRadioFirmwareGs2011(String radioFirmwareVersion, String networkSsid) throws RadioFirmwareException;

    /**
     * The radio upgrades take different parameters per chip. Gs2011 and Redpine take a version and
     * a network SSID, and Gs1500 also takes a NetworkProfile. The Dpac variant takes a DTO and an
     * access point id and declares no checked exception.
     */
    void upgradeAccessPointRadioFirmwareGs1500(String radioFirmwareVersion, String networkSsid, NetworkProfile networkProfile)
            throws RadioFirmwareException;

    void upgradeAccessPointRadioFirmwareRedpine(String radioFirmwareVersion, String networkSsid) throws RadioFirmwareException;

    void upgradeAccessPointRadioFirmwareUpgradeDpac(DpacRadioFirmwareUpgradeDto dpacRadioFirmwareUpgradeDto, String accessPointId);

    /**
     * Takes a whole list of certificate update details and declares no checked exception.
     */
    void updateRadioCertificate(List<RadioCertificateUpdateDetail> radioCertificateUpdateList);

    /**
     * The only method that takes an AccessPointCommand, with a payload of any type.
     */
    void fetchRadioFirmwareLog(AccessPointCommand<?> command);

    /**
     * Both version fetches return nothing, so the version they find is not handed back to the
     * caller.
     */
    void fetchRadioFirmwareVersion() throws RadioFirmwareException;

    void fetchRadioFirmwareVersionRedpine() throws RadioFirmwareException;

    /**
     * The only radio configuration call; it fails with RadioConfigurationException rather than
     * RadioFirmwareException.
     */
    void setGainSpanRadioConfiguration(NetworkConfigurationDetailDto networkConfigurationDetailDto)
            throws RadioConfigurationException;
}
