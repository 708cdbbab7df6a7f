/*
 * Pairs a NetworkProfile with the NetworkConfigurationsToBeChanged that says which settings it
 * replaces, under the target id. Both are stored as passed and never replaced afterwards, and both
 * must be serializable for the queued command to serialize.
 */
package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.internal.NetworkConfigurationsToBeChanged;
import com.assaabloy.shared.dsr.model.internal.NetworkProfile;

/**
 * A network profile to write to an access point's radio, and which of its network settings it
 * replaces.
 */
public class NetworkConfigurationDetailDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private final NetworkProfile networkProfile;
    private final NetworkConfigurationsToBeChanged networkConfiguration;

    public NetworkConfigurationDetailDto(String id, NetworkProfile networkProfile,
            NetworkConfigurationsToBeChanged networkConfiguration) {
        super(id);
        this.networkProfile = networkProfile;
        this.networkConfiguration = networkConfiguration;
    }

    public NetworkProfile getNetworkProfile() {
        return networkProfile;
    }

    public NetworkConfigurationsToBeChanged getNetworkConfiguration() {
        return networkConfiguration;
    }
}
