/*
 * Pairs a door type with one configuration item definition and the string value that applies when
 * a door has no AccessPointConfigItem of its own.
 */
package com.assaabloy.shared.dsr.model.internal.config;

import com.assaabloy.shared.dsr.model.internal.DoorType;

/**
 * Reference data: the value a configuration item has on a door type unless a door overrides it.
 */
public class DefaultConfigItem {

    private Long id;
    private DoorType doorType;
    private ConfigItemDefinition configItemInfo;
    private String value;

    protected DefaultConfigItem() {
    }

    public ConfigItemDefinition getConfigItemInfo() {
        return configItemInfo;
    }

    public String getValue() {
        return value;
    }
}
