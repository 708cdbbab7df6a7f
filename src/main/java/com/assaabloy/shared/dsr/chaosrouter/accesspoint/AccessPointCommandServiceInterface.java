package com.assaabloy.shared.dsr.chaosrouter.accesspoint;

import com.assaabloy.shared.dsr.exception.CommandTimeoutException;
import com.assaabloy.shared.dsr.model.dto.NetworkConfigurationDetailDto;
import com.assaabloy.shared.dsr.model.dto.RadioCertificateUpdateDetail;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareInfo;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareUpgradeConfig;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareUpgradeExecution;
import com.assaabloy.shared.dsr.model.internal.DpacFirmwareDetails;
import com.assaabloy.shared.dsr.model.internal.ImportedDoor;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.stg.commons.collections.Pair;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Interface for sending commands to an access point.
 */
public interface AccessPointCommandServiceInterface {

    /**
     * Open the lock on an access point for a specified length of time.
     *
     * @param accessPointId     The id of the access point.
     * @param openTimeInSeconds How long open the lock (in seconds).
     * @param wait              True if wait for response from remote access point; false otherwise.
     */
    void pulseOpen(String accessPointId, Long openTimeInSeconds, boolean wait) throws CommandTimeoutException;

    /**
     * Unlock an access point indefinitely
     *
     * @param accessPointId The id of the access point.
     */
    void unlock(String accessPointId);

    /**
     * Lock an access point indefinitely
     *
     * @param accessPointId The id of the access point.
     */
    void lock(String accessPointId);

    /**
     * Sends a device specific command to the access point with the given id. Unlike pulseOpen, it
     * has no wait flag and declares no CommandTimeoutException.
     */
    void deviceSpecificCommand(String accessPointId, DeviceSpecificCommand deviceCommand);

    /**
     * Synchronize the clock on the access point
     *
     * @param accessPointId The id of the access point.
     * @param date The date to set on the access point
     */
    void setDateTime(String accessPointId, Date date);

    /**
     * Retrieve the current date-time from an access point
     *
     * @param accessPointId The id of the access point.
     * @return Date
     */
    Date getDateTime(String accessPointId) throws CommandTimeoutException;

    /**
     * Reset access point.
     *
     * @param accessPointId The id of the access point.
     */
    void reset(String accessPointId);

    /**
     * Upgrade the firmware of the selected access points.
     *
     * @param selectedAccessPointIdList  accessPointIds
     * @param upgradeFirmwareVersion     firmware version
     * @param upgradeFirmwareFileCheksum firmware file checksum
     */
    void upgradeAccessPointFirmware(List<String> selectedAccessPointIdList, String upgradeFirmwareVersion, String upgradeFirmwareFileCheksum);

    /**
     * Radio firmware counterpart of upgradeAccessPointFirmware for a list of access points. The
     * firmware is named by radio model, version, hash and name instead of a single checksum.
     */
    void upgradeAccessPointRadioFirmware(List<String> selectedAccessPointIdList, String radioModel, String version, String firmwareHash, String firmwareName, String deviceId);

    /**
     * Method to send and update access point  status
     *
     * @param accessPointId   accessPointId
     * @param accessPointCommand accessPointCommand
     */
    void sendAndUpdateAccessPointStatus(String accessPointId, AccessPointCommand accessPointCommand);

    /**
     * Same as the two-argument overload, but the caller states the Phase the command belongs to.
     */
    void sendAndUpdateAccessPointStatus(String accessPointId, AccessPointCommand accessPointCommand, Phase phase);

    /**
     * Method to send radio certificate command
     * @param selectedAccessPointIds The list of selectedAccessPointIds
     * @param radioCertificateUpdateDetails radioCertificateUpdateDetails to be updated for the access point
     */
    void updateAccessPointRadioCertificate(List<String> selectedAccessPointIds,
                                           List<RadioCertificateUpdateDetail> radioCertificateUpdateDetails);

    /**
     * Method to send On or Off Activity indicator
     *
     * @param  selectedAccessPointIdList  selectedAccessPointIdList
     * @param state  state
     */
    void turnOnOffActivityIndicator(List<String> selectedAccessPointIdList, String state);

    /**
     * This method is used to process selected access points with new NVRAM version.
     *
     * @param selectedAccessPointIdList List of selected accesspoints
     * @param nVRamImage Unique Id of new NVRAM
     */
    void processNvramImageOnSelectedAccessPoints(List<String> selectedAccessPointIdList, String nVRamImage);

    /**
     * Sets the network configuration on the selected access points.
     * @param selectedAccessPointIdList accessPointIds
     * @param networkConfigurationDto  contains network configuration details.
     */
    void setNetworkConfigurationForSelectedAccessPoints(List<String> selectedAccessPointIdList,
                                                        NetworkConfigurationDetailDto networkConfigurationDto);

    /**
     * Upgrade the firmware of the access point of an imported door.
     *
     * @param importedDoor the imported door
     * @param firmwareVersion firmware version
     * @param firmwareFileChecksum firmware file checksum
     */
    void upgradeAccessPointFirmware(ImportedDoor importedDoor, Set<AccessPointConfigItem> accessPointConfigItems,
            String firmwareVersion, long firmwareFileLength, String firmwareFileChecksum);

    /**
     * Engineering schedule mode is state held by the implementation and set through the setter
     * below, not passed per call. Every caller sees the last value set.
     */
    boolean isEngineeringScheduleMode();

    /**
     * Changes the mode for all later calls on this service, not only for the current one.
     */
    void setEngineeringScheduleMode(boolean engineeringScheduleMode);

    /**
     * Batch form of sendAndUpdateAccessPointStatus. One phase applies to every command in the
     * list.
     */
    void sendAndUpdateAccessPointStatusList(List<AccessPointCommand> commands, Phase phase);

    /**
     * The default body does nothing. An implementation that does not override it ignores DPAC
     * radio firmware upgrade requests without any error.
     */
    default void upgradeAccessPointDpacRadioFirmware(List<String> accessPointIds, String radioModelDpac, String targetControllerFirmware, String dpacControllerFirmware, DpacFirmwareDetails dpacFirmwareDetails) {}

    /**
     * Each pair joins a reader's firmware info with its upgrade config, so one call can cover
     * several readers.
     */
    void upgradeAccessPointReaderFirmware(List<Pair<ReaderFirmwareInfo, ReaderFirmwareUpgradeConfig>> readerUpgradeDetailList);

    /**
     * Uses the same pairing as upgradeAccessPointReaderFirmware, but carries an execution record
     * instead of a config.
     */
    void upgradeAccessPointReaderFile(List<Pair<ReaderFirmwareInfo, ReaderFirmwareUpgradeExecution>> readerUpgradeDetailList);
    boolean humanInterfaceCredentialControllerCheck(String panelId, String credentialReaderId);

}
