/*
 * Holds the alarm mode one access point uses for one alarm definition. Equality ignores the mode,
 * so a set holds at most one mode per access point and alarm.
 */
package com.assaabloy.shared.dsr.model.internal.config;

import com.assaabloy.shared.dsr.model.internal.PersistenceBase;

import java.util.Objects;

/**
 * The alarm mode of one alarm on one access point. Two entries are equal when they are for the
 * same access point and the same alarm (code and door type), whatever their modes.
 */
public class AccessPointAlarm extends PersistenceBase {

    private static final long serialVersionUID = 1L;

    private String accessPointId;
    private AlarmDefinition alarm;
    private int alarmMode;

    protected AccessPointAlarm() {
    }

    public AccessPointAlarm(String accessPointId, AlarmDefinition alarm, int alarmMode) {
        this.accessPointId = accessPointId;
        this.alarm = alarm;
        this.alarmMode = alarmMode;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public AlarmDefinition getAlarm() {
        return alarm;
    }

    public int getAlarmMode() {
        return alarmMode;
    }

    /**
     * A null alarm gives null code and door type, so two entries without an alarm for the same
     * access point are equal.
     */
    private Integer alarmCode() {
        return alarm == null ? null : alarm.getAlarmCode();
    }

    private String doorTypeId() {
        return alarm == null ? null : alarm.getDoorTypeId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccessPointAlarm)) {
            return false;
        }
        AccessPointAlarm other = (AccessPointAlarm) o;
        // Access point ids "A1" and "A1", code 5, door types "X" and "Y" give not equal, since the
        // door type is part of the key.
        return Objects.equals(accessPointId, other.accessPointId) && Objects.equals(alarmCode(), other.alarmCode())
                && Objects.equals(doorTypeId(), other.doorTypeId());
    }

    @Override
    public int hashCode() {
        // The door type is left out of the hash, which is allowed because equal entries share
        // access point and code. In the example above both entries hash alike but stay unequal.
        return Objects.hash(accessPointId, alarmCode());
    }
}
