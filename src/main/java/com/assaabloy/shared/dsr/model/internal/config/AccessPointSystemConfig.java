/*
 * Holds one access point's value and optional maximum for a system configuration parameter. The
 * code used as the key is read through the definition, so equality and hash depend on the access
 * point id and the definition's config code. The value and maximum are plain strings with no
 * checking here, so comparing a value against its maximum is left to callers.
 */
package com.assaabloy.shared.dsr.model.internal.config;

import com.assaabloy.shared.dsr.model.internal.PersistenceBase;

import java.util.Objects;

/**
 * The value of one system configuration parameter on one access point, with the highest value the
 * access point allows for it. Two entries are equal when they are for the same access point and
 * parameter code, whatever their values.
 */
public class AccessPointSystemConfig extends PersistenceBase {

    private static final long serialVersionUID = 1L;

    private String accessPointId;
    private SystemConfigDefinition systemConfig;
    private String systemConfigValue;
    private String sysConfigMaxValue;

    protected AccessPointSystemConfig() {
    }

    /**
     * An entry without its own maximum value.
     */
    public AccessPointSystemConfig(String accessPointId, SystemConfigDefinition systemConfig, String systemConfigValue) {
        // The maximum stays null here, so a caller wanting a limit must look at the definition's
        // own maximum.
        this(accessPointId, systemConfig, systemConfigValue, null);
    }

    public AccessPointSystemConfig(String accessPointId, SystemConfigDefinition systemConfig, String systemConfigValue,
            String sysConfigMaxValue) {
        this.accessPointId = accessPointId;
        this.systemConfig = systemConfig;
        this.systemConfigValue = systemConfigValue;
        this.sysConfigMaxValue = sysConfigMaxValue;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public SystemConfigDefinition getSystemConfig() {
        return systemConfig;
    }

    /**
     * The parameter's code.
     */
    public Integer getCode() {
        // Derived on each call rather than stored. A missing definition gives null, and two
        // entries without a definition for the same access point are then equal.
        return systemConfig == null ? null : systemConfig.getConfigCode();
    }

    public String getSystemConfigValue() {
        return systemConfigValue;
    }

    public void setSystemConfigValue(String systemConfigValue) {
        // The value is not checked against sysConfigMaxValue or the definition's maximum.
        this.systemConfigValue = systemConfigValue;
    }

    public String getSysConfigMaxValue() {
        return sysConfigMaxValue;
    }

    public void setSysConfigMaxValue(String sysConfigMaxValue) {
        this.sysConfigMaxValue = sysConfigMaxValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccessPointSystemConfig)) {
            return false;
        }
        AccessPointSystemConfig other = (AccessPointSystemConfig) o;
        // Code 12 on access points "A1" and "A1" with values "3" and "7" compare equal. Replacing
        // one with the other in a set keeps a single entry.
        return Objects.equals(accessPointId, other.accessPointId) && Objects.equals(getCode(), other.getCode());
    }

    @Override
    public int hashCode() {
        return Objects.hash(accessPointId, getCode());
    }
}
