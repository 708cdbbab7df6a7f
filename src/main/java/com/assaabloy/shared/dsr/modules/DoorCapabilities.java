/*
 * Capabilities of a door type; the list of supported credential formats is the only one.
 */
package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.model.internal.CredentialFormat;

import java.util.List;

/**
 * What a door type supports.
 */
public interface DoorCapabilities {

    List<CredentialFormat> getSupportedCredentialTypeClasses();
}
