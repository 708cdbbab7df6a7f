/*
 * Describes a radio firmware upgrade: the version, the server port and the SSID are fixed at
 * construction, while the network profile is the one optional part, added afterwards through its
 * setter.
 */
package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.internal.NetworkProfile;

/**
 * A radio firmware upgrade for one access point: the firmware version, the server port the radio
 * fetches it from and the network to use. The network profile is set only for radios that need it.
 */
public class RadioFirmwareUpgradeDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private final String radioFirmwareVersion;
    private final String serverPort;
    private final String networkSSID;
    /**
     * Not final, and null until setNetworkProfile is called, so readers must treat null as no
     * profile.
     */
    private NetworkProfile networkProfile;

    public RadioFirmwareUpgradeDto(String id, String radioFirmwareVersion, String serverPort, String networkSSID) {
        super(id);
        this.radioFirmwareVersion = radioFirmwareVersion;
        this.serverPort = serverPort;
        this.networkSSID = networkSSID;
    }

    public String getRadioFirmwareVersion() {
        return radioFirmwareVersion;
    }

    public String getServerPort() {
        return serverPort;
    }

    public String getNetworkSSID() {
        return networkSSID;
    }

    public NetworkProfile getNetworkProfile() {
        return networkProfile;
    }

    public void setNetworkProfile(NetworkProfile networkProfile) {
        this.networkProfile = networkProfile;
    }
}
