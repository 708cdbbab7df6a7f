/*
 * Reads system config definitions, all at once or one by code, and clears the system config stored
 * for a single access point.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.config.SystemConfigDefinition;

import java.util.List;

/**
 * The system config definitions, and the system config stored per access point.
 */
public interface SystemConfigDefinitionDAO {

    /**
     * Returns every definition as one list.
     */
    List<SystemConfigDefinition> getAllAsList();

    /**
     * The definition with the config code, or null.
     */
    SystemConfigDefinition getSystemConfigDefinitionByCode(Integer configCode);

    /**
     * Removes the system config stored for the access point, so it falls back to the defaults.
     */
    void resetAccessPointSystemConfig(String accessPointId);
}
