/*
 * Describes one system configuration parameter as read-only reference data.
 * AccessPointSystemConfig uses its code as part of its identity, and the default and maximum
 * values are strings left for callers to interpret.
 */
package com.assaabloy.shared.dsr.model.internal.config;

import java.io.Serializable;

/**
 * Reference data: a lock system configuration parameter with its default and maximum value.
 */
public class SystemConfigDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Integer configCode;
    private String configName;
    private String configValue;
    private String configMaxValue;

    protected SystemConfigDefinition() {
    }

    public Integer getConfigCode() {
        return configCode;
    }

    public String getConfigName() {
        return configName;
    }

    public String getConfigValue() {
        return configValue;
    }

    /**
     * The limit that applies when an AccessPointSystemConfig entry has no maximum of its own.
     */
    public String getConfigMaxValue() {
        return configMaxValue;
    }
}
