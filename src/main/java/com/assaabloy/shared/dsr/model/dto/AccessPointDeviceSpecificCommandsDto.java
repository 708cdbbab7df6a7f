/*
 * Holds four optional configuration sets for a lock, each replaced as a whole through its setter.
 * Every setter goes through copy, which keeps null as null and otherwise takes a LinkedHashSet
 * copy in the given set's iteration order. The getters return that held copy itself.
 */
package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.internal.config.AccessPointAlarm;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointFilters;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The lock configuration to write: config items, filters, alarms and system config. A part left
 * null is not written. Each setter keeps its own copy of the set, in the given order, so editing it
 * never touches the door's stored settings.
 */
public class AccessPointDeviceSpecificCommandsDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private Set<AccessPointConfigItem> accessPointConfigItems;
    private Set<AccessPointFilters> accessPointFilterConfig;
    private Set<AccessPointAlarm> accessPointAlarmConfig;
    private Set<AccessPointSystemConfig> accessPointSystemConfig;

    /**
     * The id stays null through BaseDto's no-argument constructor, and every set stays null, so
     * nothing is written until a setter is called.
     */
    public AccessPointDeviceSpecificCommandsDto() {
    }

    /**
     * Returns the held copy; changing it changes this DTO, not the set that was passed to the
     * setter.
     */
    public Set<AccessPointConfigItem> getAccessPointConfigItems() {
        return accessPointConfigItems;
    }

    public void setAccessPointConfigItems(Set<AccessPointConfigItem> accessPointConfigItems) {
        this.accessPointConfigItems = copy(accessPointConfigItems);
    }

    public Set<AccessPointFilters> getAccessPointFilterConfig() {
        return accessPointFilterConfig;
    }

    public void setAccessPointFilterConfig(Set<AccessPointFilters> accessPointFilterConfig) {
        this.accessPointFilterConfig = copy(accessPointFilterConfig);
    }

    public Set<AccessPointAlarm> getAccessPointAlarmConfig() {
        return accessPointAlarmConfig;
    }

    public void setAccessPointAlarmConfig(Set<AccessPointAlarm> accessPointAlarmConfig) {
        this.accessPointAlarmConfig = copy(accessPointAlarmConfig);
    }

    public Set<AccessPointSystemConfig> getAccessPointSystemConfig() {
        return accessPointSystemConfig;
    }

    public void setAccessPointSystemConfig(Set<AccessPointSystemConfig> accessPointSystemConfig) {
        this.accessPointSystemConfig = copy(accessPointSystemConfig);
    }

    /**
     * Keeps null apart from an empty set, since a null part is not written. Example: a set
     * iterating c, a, b is copied as c, a, b, and later changes to the original no longer reach
     * this DTO.
     */
    private static <T> Set<T> copy(Set<T> items) {
        return items == null ? null : new LinkedHashSet<>(items);
    }
}
