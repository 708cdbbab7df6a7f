/*
 * Holds a router-side setting as read-only reference data, identified by an int code and holding
 * its value as a string, which callers convert as needed.
 */
package com.assaabloy.shared.dsr.model.internal.config;

/**
 * Reference data: a router setting kept with the lock settings, e.g. code 0, the pulse open time
 * of battery powered doors in milliseconds.
 */
public class OtherConfigDefinition {

    private Long id;
    private int configCode;
    private String configName;
    private String configValue;

    protected OtherConfigDefinition() {
    }

    /**
     * A primitive int, so a missing code reads as 0, the code of the pulse open time setting.
     */
    public int getConfigCode() {
        return configCode;
    }

    public String getConfigValue() {
        return configValue;
    }
}
