/*
 * Holds the filter bit string one access point uses for one target. Equality and hash use only the
 * access point id and target, so a set keeps one string per target and setFiltersBitString may
 * change an entry already held in such a set.
 */
package com.assaabloy.shared.dsr.model.internal.config;

import com.assaabloy.shared.dsr.model.internal.PersistenceBase;

import java.util.Objects;

/**
 * The event filter bit string of one access point for one target (0 recording, 1 reporting): one
 * character per event, '1' filtered, '0' not filtered, '2' left at the default. Two entries are
 * equal when they are for the same access point and target, whatever their bit strings.
 */
public class AccessPointFilters extends PersistenceBase {

    private static final long serialVersionUID = 1L;

    private String accessPointId;
    private Integer target;
    private String filtersBitString;

    protected AccessPointFilters() {
    }

    public AccessPointFilters(String accessPointId, Integer target, String filtersBitString) {
        this.accessPointId = accessPointId;
        this.target = target;
        this.filtersBitString = filtersBitString;
    }

    public Integer getTarget() {
        return target;
    }

    public String getFiltersBitString() {
        return filtersBitString;
    }

    public void setFiltersBitString(String filtersBitString) {
        this.filtersBitString = filtersBitString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccessPointFilters)) {
            return false;
        }
        AccessPointFilters other = (AccessPointFilters) o;
        // The target is an Integer compared with Objects.equals, so two entries with a null target
        // and the same access point are equal.
        return Objects.equals(accessPointId, other.accessPointId) && Objects.equals(target, other.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accessPointId, target);
    }
}
