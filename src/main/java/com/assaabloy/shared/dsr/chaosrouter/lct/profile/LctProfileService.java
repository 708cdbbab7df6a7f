/*
 * Declares the single read of profiles from the LCT profile configuration.
 */
package com.assaabloy.shared.dsr.chaosrouter.lct.profile;

import com.assaabloy.shared.dsr.model.external.configuration.Profile;

import java.util.List;

public interface LctProfileService {

	List<Profile> readProfilesFromLctProfileConfiguration();

}
