/*
 * Looks up config item definitions by their numeric code, one definition at a time.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.config.ConfigItemDefinition;

public interface ConfigItemDefinitionDAO {

    /**
     * The definition with the config item code, or null.
     */
    ConfigItemDefinition getConfigItemDefinitionByCode(Integer code);
}
