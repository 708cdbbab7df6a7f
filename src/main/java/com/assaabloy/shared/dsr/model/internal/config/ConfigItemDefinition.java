/*
 * Describes one lock configuration item as read-only reference data. Its code is what
 * AccessPointConfigItem uses as identity, and valueType says how the stored string value is meant
 * to be read.
 */
package com.assaabloy.shared.dsr.model.internal.config;

import java.io.Serializable;

/**
 * Reference data: a lock configuration item, known by its numeric code, and the type of its value.
 */
public class ConfigItemDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Integer code;
    private String name;
    private ConfigType valueType;

    protected ConfigItemDefinition() {
    }

    public Integer getCode() {
        return code;
    }

    public ConfigType getValueType() {
        return valueType;
    }
}
