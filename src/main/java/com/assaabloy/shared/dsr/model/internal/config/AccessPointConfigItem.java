/*
 * Holds the value of one configuration item on one access point, keyed by access point id and item
 * code. Equality and hash use only that key, so setValue can change an entry held in a hash set
 * without breaking the set, but setAccessPointId cannot.
 */
package com.assaabloy.shared.dsr.model.internal.config;

import com.assaabloy.shared.dsr.model.internal.PersistenceBase;

import java.util.Objects;

/**
 * The value of one configuration item on one access point. A door holds at most one item per
 * code, so two items are equal when they are for the same access point and code, whatever their
 * values.
 */
public class AccessPointConfigItem extends PersistenceBase {

    private static final long serialVersionUID = 1L;

    private String accessPointId;
    private ConfigItemDefinition configItem;
    private String value;

    protected AccessPointConfigItem() {
    }

    public AccessPointConfigItem(String accessPointId, ConfigItemDefinition configItem, String value) {
        this.accessPointId = accessPointId;
        this.configItem = configItem;
        this.value = value;
    }

    /**
     * Changes the hash, so it must not be called while the entry sits in a hash-based collection.
     */
    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public ConfigItemDefinition getConfigItem() {
        return configItem;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    private Integer code() {
        // Both sides with a null definition count as the same code.
        return configItem == null ? null : configItem.getCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccessPointConfigItem)) {
            return false;
        }
        AccessPointConfigItem other = (AccessPointConfigItem) o;
        return Objects.equals(accessPointId, other.accessPointId) && Objects.equals(code(), other.code());
    }

    @Override
    public int hashCode() {
        return Objects.hash(accessPointId, code());
    }
}
