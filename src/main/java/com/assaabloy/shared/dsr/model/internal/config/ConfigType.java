/*
 * Names the value types a configuration item can have and looks one up by its exact name.
 */
package com.assaabloy.shared.dsr.model.internal.config;

/**
 * The value type of a lock configuration item.
 */
public enum ConfigType {
    STRING,
    BOOL,
    U8,
    U16,
    U32;

    /**
     * @return the type with exactly this name, or null if there is none
     */
    public static ConfigType contains(String name) {
        // The match is case-sensitive, and null or an unknown name such as "u8" gives null instead
        // of an exception.
        for (ConfigType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
