/*
 * Reader profile configuration operations: upgrading prox data for a list of access points by
 * product name and listing lock profiles. It also sends access point commands while updating
 * access point status, either one at a time with an optional phase or as a list under a single
 * phase.
 */
package com.assaabloy.shared.dsr.chaosrouter.reader.profile.config;

import com.assaabloy.shared.dsr.model.external.configuration.Profile;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;

import java.util.List;

public interface ReaderProfileConfigurationInterface {

    void upgradeAccessPointProxData(List<String> accessPointIds, String prodcutName);

    List<Profile> getLockProfiles();

    void sendAndUpdateAccessPointStatus(String accessControllerId, AccessPointCommand accessPointCommand);

    void sendAndUpdateAccessPointStatus(String accessControllerId, AccessPointCommand accessPointCommand,
                                        Phase stateUpdate);

    void sendAndUpdateAccessPointStatusList(List<AccessPointCommand> accessPointCommandList, Phase stateUpdate);

}
